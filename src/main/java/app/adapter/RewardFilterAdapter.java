/*
 * Supplies the two reward filter labels to a spinner. getView builds the collapsed header and
 * getDropDownView builds the rows of the open list, each with its own layout and holder stored in
 * the view's tag. Items are the string resource ids themselves, so position 0 is "all" and
 * position 1 is "eligible".
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synera.cards.yaowarat.R;

public class RewardFilterAdapter extends BaseAdapter {
    /**
     * Order here fixes each filter's position; getCount follows the array length.
     */
    int[] labels = new int[]{R.string.reward_filter_all, R.string.reward_filter_eligible};
    private final LayoutInflater inflater;

    class DropDownHolder {
        TextView titleView;
    }

    class SpinnerHeaderHolder {
        TextView subtitleView;
    }

    public RewardFilterAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override
    public int getCount() {
        return this.labels.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the string resource id, not the resolved text.
        return Integer.valueOf(this.labels[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type for every position, so a recycled view always carries the holder type its
        // method created.
        return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        DropDownHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_navigation_reward, parent, false);
            holder = new DropDownHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.list_navigation_item_title);
            convertView.setTag(holder);
        } else {
            // The tag set on inflation is reused, avoiding another findViewById on each call.
            holder = (DropDownHolder) convertView.getTag();
        }
        holder.titleView.setText(this.labels[position]);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpinnerHeaderHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.spinner_header, parent, false);
            holder = new SpinnerHeaderHolder();
            holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
            convertView.setTag(holder);
        } else {
            holder = (SpinnerHeaderHolder) convertView.getTag();
        }
        // Header text follows the selected position, so the collapsed spinner shows the current
        // filter's label.
        holder.subtitleView.setText(this.labels[position]);
        return convertView;
    }
}
