/*
 * Backs a category spinner whose rows are read from the card provider's categories table, queried
 * once in the constructor and sorted by name. With showHeader set, position 0 is an extra "all
 * cards" row and every cursor row moves down by one in getView and getDropDownView, while getItem,
 * getCategoryId and findCategoryPosition work with raw cursor row indexes. With showHeader set,
 * rows use app layouts with capitalised names. Without it, rows use the platform spinner layouts,
 * and the text comes from the Thai name column or the upper-cased name, depending on the app's
 * language string.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

public class CategorySpinnerAdapter extends BaseAdapter {

    Context context;
    /**
     * Every method moves this shared cursor before reading, so no method relies on its position
     * from an earlier call.
     */
    Cursor cursor;
    private final LayoutInflater inflater;
    boolean showHeader;


    public CategorySpinnerAdapter(Context context, boolean showHeader) {

        this.context = context;
        // The projection order matters: getView and getDropDownView read column 0, which is
        // "name".
        this.cursor = context.getContentResolver()
                .query(CardProvider.CATEGORIES_URI,
                        new String[] { "name","numcard","cat_id","name_th" }, null, null, "name");

        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.showHeader = showHeader;

    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        // The header adds one row, so a null cursor still gives a one-row spinner with the header
        // and an empty one without it.
        if(this.showHeader){
            return cursor != null ? cursor.getCount() + 1 : 1;
        }else{
            return cursor != null ? cursor.getCount() : 0;
        }

    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        // Position is a raw cursor row index here, with no shift for the header row.
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndex("name"));
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        // One layout type for every row, so any recycled view can be reused at any position.
        return 0;
    }

    /**
     * Like getItem, takes a raw cursor row index, so callers showing the header subtract one
     * first.
     */
    public String getCategoryId(int position){
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndex("cat_id"));
    }

    public int findCategoryPosition(String CategoryId){
        int count = 0;
        // Returns the 0-based row index of the first row whose cat_id equals the parsed id; a
        // non-numeric id makes Integer.valueOf throw NumberFormatException. For example, with
        // cat_ids 3, 5, 9, "5" gives 1.
        boolean hasRow = cursor.moveToFirst();
        while(hasRow && cursor.getInt(cursor.getColumnIndex("cat_id")) !=Integer.valueOf(CategoryId)){
            count++;
            if(cursor.moveToNext()){
                continue;
            }else{
                break;
            }
        }
        // When no row matches, count ends equal to the row count. For example, "4" against 3 rows
        // gives 3, and an empty cursor gives 0, and both return 7.
        if(count>=cursor.getCount()){
            count=7;
        }

        return count;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if(showHeader){
            HeaderViewHolder holder;
            // Inflates and caches the holder only for new views; a recycled view brings its holder
            // in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.spinner_header, parent, false);

                holder = new HeaderViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
                convertView.setTag(holder);
            }else{
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // Populate the text
            if(showHeader){
                if (position == 0) {
                    holder.subtitleView.setText(context.getString(R.string.all_cards));
                } else {
                    cursor.moveToPosition(position - 1);
                    // Capitalises only the first letter, so "food" shows as "Food"; position is
                    // shifted back by one because row 0 is the header.
                    holder.subtitleView.setText(Character.toUpperCase(cursor.getString(0).charAt(0))+cursor.getString(0).substring(1));
                }
            }else{
                cursor.moveToPosition(position);
                holder.subtitleView.setText(Character.toUpperCase(cursor.getString(0).charAt(0))+cursor.getString(0).substring(1));
            }

            // The title line shows the same fixed string on every position; only the subtitle
            // changes with the selection.
            holder.titleView.setText(context.getString(R.string.action_add));
            return convertView;
        }else{
            return createItemView(position, convertView, parent,
                    android.R.layout.simple_spinner_item);
        }

    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(showHeader){
            DropDownViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.list_navigation_item_layout, parent, false);

                holder = new DropDownViewHolder();
                holder.headerView = (TextView) convertView.findViewById(R.id.userheader);
                holder.titleView = (TextView) convertView.findViewById(R.id.list_navigation_item_title);
                holder.selectedIcon = (ImageView) convertView.findViewById(R.id.list_navigation_selected);
                convertView.setTag(holder);
            }else{
                holder = (DropDownViewHolder) convertView.getTag();
            }

            // Populate the text
            if(showHeader){
                if (position == 0) {
                    holder.titleView.setText(context.getString(R.string.all_cards));
                } else {
                    cursor.moveToPosition(position - 1);
                    String categoryName = cursor.getString(0);
                    // Drop-down rows use the same header offset and capitalisation as getView,
                    // with position 0 reading "all cards".
                    holder.titleView.setText(Character.toUpperCase(categoryName.charAt(0))+categoryName.substring(1));
                }
            }else{
                cursor.moveToPosition(position);
                String categoryName = cursor.getString(0);
                holder.titleView.setText(Character.toUpperCase(categoryName.charAt(0))+categoryName.substring(1));
            }

            // The header text is removed from layout, but the selection icon stays INVISIBLE, so
            // it keeps its space and the titles stay aligned.
            holder.headerView.setVisibility(View.GONE);
            holder.selectedIcon.setVisibility(View.INVISIBLE);

            return convertView;
        }else{
            return createItemView(position, convertView, parent,
                    android.R.layout.simple_spinner_dropdown_item);
        }

    }

    /**
     * Create a plain text view for an item.
     * @param position The position of the item in the list.
     * @param convertView The recycled view if one is provided.
     * @param parent Parent ViewGroup for the view hierarchy.
     * @param layoutId Layout to inflate when no view is recycled.
     * @return Newly constructed or recycled View.
     */
    private View createItemView(int position, View convertView, ViewGroup parent, int layoutId) {
        cursor.moveToPosition(position);

        // Get the view
        TextView view;
        // Styling is applied only when a view is inflated; a recycled view already carries it.
        if (convertView == null) {
            view = (TextView) inflater.inflate(layoutId, parent, false);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setTextAppearance(context , android.R.style.TextAppearance_Small);
            view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        } else {
            view = (TextView)convertView;
        }

        String categoryName;
        // Populate the text
        if(context.getResources().getString(R.string.language).contentEquals("TH")){
            categoryName = cursor.getString(cursor.getColumnIndex("name_th"));
        }else{
            categoryName = cursor.getString(cursor.getColumnIndex("name")).toUpperCase();
        }
        view.setText(categoryName);
        return view;
    }

    class HeaderViewHolder {
        TextView titleView;
        TextView subtitleView;
    }

    class DropDownViewHolder {
        TextView headerView;
        TextView titleView;
        ImageView selectedIcon;
    }
}
