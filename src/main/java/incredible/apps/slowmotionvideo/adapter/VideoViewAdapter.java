/*
 * Builds the vertical list of albums, where each row shows the album title, a horizontal
 * RecyclerView of its items backed by an AlbumViewAdapter, and a More button. The button appears
 * only for albums with more than three items. It opens OutputActivity for the album whose id is
 * -1, or FileListActivity with the album's id and title for any other; both use request code 2.
 */
package incredible.apps.slowmotionvideo.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import incredible.apps.slowmotionvideo.FileListActivity;
import incredible.apps.slowmotionvideo.OutputActivity;
import incredible.apps.slowmotionvideo.R;
import incredible.apps.slowmotionvideo.util.MediaLoaderUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoViewAdapter extends RecyclerView.Adapter<VideoViewAdapter.VerticalRecyclerViewHolder> {

    private List<MediaLoaderUtils.AlbumItem> mAlbums = new ArrayList<>();
    private Activity mActivity;

    public VideoViewAdapter(final Activity activity) {
        mActivity = activity;
        mAlbums = new ArrayList<>();
    }

    @Override
    public VerticalRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vertical, parent, false);
        return new VerticalRecyclerViewHolder(view);
    }

    public void setList(List<MediaLoaderUtils.AlbumItem> list) {
        // Copies the entries into the adapter's own list, so later changes to the caller's list do
        // not show here.
        mAlbums.clear();
        mAlbums.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(VerticalRecyclerViewHolder holder, int position) {
        final MediaLoaderUtils.AlbumItem current = mAlbums.get(position);
        holder.tvTitle.setText(current.name);
        // Each bind creates a fresh horizontal adapter over the album's items, so a recycled row
        // never keeps the previous album's items.
        AlbumViewAdapter adapter = new AlbumViewAdapter(mActivity, current.items);
        holder.rvHorizontal.setHasFixedSize(true);
        holder.rvHorizontal.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        holder.rvHorizontal.setAdapter(adapter);
        // Turns off nested scrolling for the inner list within the outer vertical list.
        ViewCompat.setNestedScrollingEnabled(holder.rvHorizontal, false);
        // Four or more items show the button; three or fewer hide it with INVISIBLE, so it still
        // keeps its space in the row.
        holder.btnMore.setVisibility(current.items.size() > 3 ? View.VISIBLE : View.INVISIBLE);
        holder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Album id -1 goes to OutputActivity with no extras; any other id goes to
                // FileListActivity with the id in "_id" and the name in "_title".
                if (current.id == -1) {
                    Intent intent = new Intent(mActivity, OutputActivity.class);
                    mActivity.startActivityForResult(intent, 2);
                } else {
                    Intent intent = new Intent(mActivity, FileListActivity.class);
                    intent.putExtra("_id", current.id);
                    intent.putExtra("_title", current.name);
                    mActivity.startActivityForResult(intent, 2);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mAlbums.size();
    }

    class VerticalRecyclerViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        RecyclerView rvHorizontal;
        Button btnMore;

        public VerticalRecyclerViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            rvHorizontal = (RecyclerView) itemView.findViewById(R.id.rvHorizontal);
            btnMore = (Button) itemView.findViewById(R.id.btnMore);
        }
    }

}
