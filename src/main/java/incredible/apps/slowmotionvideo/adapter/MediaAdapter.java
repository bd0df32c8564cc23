/*
 * Generic list adapter backed by its own ArrayList, inflating every row from the single layout
 * resource passed in. Rows are recycled through a holder stored in each view's tag. addAll does
 * not call notifyDataSetChanged, while clear does, so a caller must notify after adding.
 */
package incredible.apps.slowmotionvideo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class MediaAdapter<T> extends BaseAdapter {

    private final List<T> data = new ArrayList<>();
    private final LayoutInflater mInflater;
    private int resId;

    public MediaAdapter(Activity context, int res) {
        resId = res;
        mInflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public void addAll(List<T> list) {
        data.addAll(list);
    }

    @Override
    public T getItem(final int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Returns 0 for every position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new view is inflated only when there is none to reuse, and its holder is tagged on it
        // so recycled views can get it back.
        if (convertView == null) {
            holder = new ViewHolder(mInflater.inflate(resId, parent, false));
            convertView = holder.itemView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        return convertView;
    }

    private static class ViewHolder {
        final View itemView;

        ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }
}
