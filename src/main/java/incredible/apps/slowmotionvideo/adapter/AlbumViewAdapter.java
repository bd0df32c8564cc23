/*
 * Adapter for one horizontal row of media items. Each item shows its title, duration and a
 * thumbnail fetched by Picasso through a custom video URI scheme, and a tap opens an OptionDialog
 * for that item. When the list is empty the row shows a single placeholder item whose text comes
 * from a settable string resource.
 */
package incredible.apps.slowmotionvideo.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import incredible.apps.slowmotionvideo.R;
import incredible.apps.slowmotionvideo.util.MediaLoaderUtils;
import incredible.apps.slowmotionvideo.util.OptionDialog;
import incredible.apps.slowmotionvideo.util.VideoRequestHandler;

import java.util.List;

public class AlbumViewAdapter extends RecyclerView.Adapter<AlbumViewAdapter.HorizontalViewHolder> {

    private LayoutInflater mInflater;
    private List<MediaLoaderUtils.MediaItem> mArrayList;
    private Activity mActivity;
    /**
     * String resource shown in the empty placeholder; the default is no_output, and
     * setEmptyMessage replaces it.
     */
    private int message = R.string.no_output;

    public AlbumViewAdapter(final Activity activity, List<MediaLoaderUtils.MediaItem> items) {
        mActivity = activity;
        mInflater = mActivity.getLayoutInflater();
        mArrayList = items;
    }

    @Override
    public HorizontalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 inflates a full media item and any other type inflates the empty layout;
        // getItemViewType only returns 2 or 1.
        if (viewType == 2) {
            View view = mInflater.inflate(R.layout.item_horizontal, parent, false);
            return new HorizontalItemViewHolder(view);
        } else {
            View view = mInflater.inflate(R.layout.item_empty, parent, false);
            return new HorizontalViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty, never on the position, so every row
        // in a list has the same type.
        return mArrayList.size() > 0 ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(HorizontalViewHolder holder, int position) {
        // Placeholder holders get only the empty message, and only if their layout contains
        // empty_text.
        if (holder instanceof HorizontalItemViewHolder) {
            HorizontalItemViewHolder itemHolder = (HorizontalItemViewHolder) holder;
            final MediaLoaderUtils.MediaItem current = mArrayList.get(position);
            itemHolder.txtTitle.setText(current.name);
            itemHolder.txtDuration.setText(current.duration);
            // The URI is the handler's scheme, a colon, then the file path, e.g. path
            // /sdcard/a.mp4 gives scheme:/sdcard/a.mp4; the same drawable serves as placeholder
            // and error image.
            Picasso.with(mActivity.getApplicationContext())
                    .load(VideoRequestHandler.SCHEME_VIDEO + ":" + current.path)
                    .placeholder(R.drawable.video_thumb)
                    .fit()
                    .error(R.drawable.video_thumb)
                    .into(itemHolder.imThumb);
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new OptionDialog(mActivity, current).show();
                }
            });
        } else if (holder.itemView.findViewById(R.id.empty_text) != null) ((TextView) holder.itemView.findViewById(R.id.empty_text)).setText(message);
    }

    public void setEmptyMessage(final int resId) {
        message = resId;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int size = mArrayList.size();
        // An empty list still reports 1, so the placeholder row appears; 5 items report 5.
        return size <= 0 ? 1 : size;
    }

    /**
     * Keeps the given list itself rather than a copy, then redraws all rows.
     */
    public void setList(List<MediaLoaderUtils.MediaItem> listItems) {
        mArrayList = listItems;
        notifyDataSetChanged();
    }

    static class HorizontalViewHolder extends RecyclerView.ViewHolder {

        public HorizontalViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class HorizontalItemViewHolder extends HorizontalViewHolder {

        final TextView txtDuration;
        final ImageView imThumb;
        final TextView txtTitle;

        public HorizontalItemViewHolder(View itemView) {
            super(itemView);
            txtDuration = (TextView) itemView.findViewById(R.id.txtDuration);
            imThumb = (ImageView) itemView.findViewById(R.id.ivThumb);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
        }
    }

}
