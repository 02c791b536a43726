/*
 * Feeds a category spinner: fixed entries for all, online and hidden cards sit at positions 0 to
 * 2, followed by one entry per row of a category cursor, so cursor row equals position minus 3.
 * The cursor and the three card counts load in the constructor and reload together in refresh.
 * getView draws the collapsed spinner with the name only, while getDropDownView draws the open
 * list with counts and marks the entry set by setSelectedPosition. getCategory turns a position
 * back into a key.
 */
package app.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import java.util.Locale;

public class NavigationAdapter extends BaseAdapter {

    /**
     * Category rows with the display name in column 0; stays open for the adapter's life and is
     * closed only by refresh.
     */
    Cursor cursor;
    private final LayoutInflater inflater;
    Context context;
    private int selectedPosition = 0;
    private String title;
    /**
     * Counts shown beside the three fixed entries; filled from card queries in the constructor and
     * in refresh.
     */
    public int allCount=0;
    public int onlineCount=0;
    public int hiddenCount=0;
    public NavigationAdapter(Context context,String title) {
        this.context = context;
        this.title = title;
        ContentResolver resolver = context.getContentResolver();
        cursor = queryCategories();
        // Visible cards have hide and mhide both 0, or mhide 1 whatever hide is; hidden ones have
        // hide 1 with mhide 0, or mhide 2. So mhide 1 forces a card visible and 2 forces it
        // hidden, e.g. hide 1 with mhide 1 counts in all, not hidden.
        Cursor c = resolver.query(CardProvider.CARDS_URI, new String[]{"card_id"}, "(hide = 0 and mhide=0) or mhide=1", null, null);
        allCount = c.getCount();
        c.close();
        // The online count uses the same visibility rule, limited to card ids beginning with OL.
        c = resolver.query(CardProvider.CARDS_URI, new String[]{"card_id"}, "card_id like 'OL%' and ((hide = 0 and mhide =0) or mhide=1)", null, null);
        onlineCount = c.getCount();
        c.close();
        c = resolver.query(CardProvider.CARDS_URI, new String[]{"card_id"}, "(hide = 1 and mhide = 0) or mhide=2", null, null);
        hiddenCount = c.getCount();
        c.close();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    private Cursor queryCategories() {
        ContentResolver resolver = context.getContentResolver();

        // On a Thai locale column 0 is name_th instead of name; callers read the display name from
        // column 0, so both branches must keep it first. Both sort by name and skip categories
        // with no cards.
        Locale locale = context.getResources().getConfiguration().locale;
        if(locale.getISO3Language().contentEquals("tha")) {
            return resolver.query(CardProvider.CATEGORIES_URI,
                    new String[]{"name_th", "numcard", "cat_id"},
                    "numcard > 0", null, "name");
        }else{
            return resolver.query(CardProvider.CATEGORIES_URI,
                    new String[]{"name", "numcard", "cat_id"}, "numcard > 0", null, "name");
        }
    }
    /**
     * Maps a position to a filter key: "all", "online", "hide", or the category's cat_id, e.g.
     * position 5 reads cursor row 2.
     */
    public String getCategory(int position) {
        if (position == 0) {
            return "all";
        }
        else if (position == 1) {
            return "online";
        }
        else if (position == 2) {
            return "hide";
        } else {
            cursor.moveToPosition(position - 3);
            return cursor.getString(cursor.getColumnIndex("cat_id"));
        }
    }

    /**
     * Only stores the index; the highlight changes when drop-down rows are next drawn.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }
    public void refresh() {
        // Does nothing when the first query returned no cursor; otherwise the old cursor is closed
        // before the new one replaces it, and rows redraw with the new counts.
        if (cursor != null) {
            cursor.close();
            ContentResolver resolver = context.getContentResolver();
            cursor = queryCategories();
            Cursor c = resolver.query(CardProvider.CARDS_URI, new String[]{"card_id"}, "(hide = 0 and mhide=0) or mhide=1", null, null);
            allCount = c.getCount();
            c.close();
            c = resolver.query(CardProvider.CARDS_URI, new String[]{"card_id"}, "card_id like 'OL%' and ((hide = 0 and mhide =0) or mhide=1)", null, null);
            onlineCount = c.getCount();
            c.close();
            c = resolver.query(CardProvider.CARDS_URI, new String[]{"card_id"}, "(hide = 1 and mhide = 0) or mhide=2", null, null);
            hiddenCount = c.getCount();
            c.close();
            notifyDataSetChanged();
        }
    }
    @Override
    public int getCount() {
        // The three fixed entries are always counted, even without a cursor.
        if (cursor == null) return 3;
        return cursor.getCount()+3;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) {
            return context.getResources().getString(R.string.all_cards);
        }
        else if (position == 1) {
            return context.getString(R.string.card_online_cat);
        }
        else if (position == 2) {
            return context.getString(R.string.hidden_cards);
        } else {
            // Positions from 3 read column 0 of cursor row position - 3, the localized category
            // name.
            cursor.moveToPosition(position - 3);
            return cursor.getString(0);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when the category list changes.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        DropDownHolder holder = null;
        // Recycled rows keep their view lookups in a holder on the tag, so findViewById runs once
        // per row view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_navigation_item_layout, parent, false);

            holder = new DropDownHolder();
            holder.headerView = (TextView) convertView.findViewById(R.id.userheader);
            holder.titleView = (TextView) convertView.findViewById(R.id.list_navigation_item_title);
            holder.selectedIconView = (ImageView) convertView.findViewById(R.id.list_navigation_selected);

            convertView.setTag(holder);
        } else {
            holder = (DropDownHolder) convertView.getTag();
        }
        // Each fixed entry shows a count suffix only when the count is not zero, e.g. 12 visible
        // cards give the label followed by " (12)". The header view is hidden on every branch;
        // title only sets its text.
        if (position == 0) {
            if(allCount == 0)
                holder.titleView.setText(R.string.all_cards);
            else
                holder.titleView.setText(context.getResources().getString(R.string.all_cards) + " (" + allCount + ")");

            if (title != null && title.length() > 0) {
                holder.headerView.setVisibility(View.GONE);
                holder.headerView.setText(title);
            } else {
                holder.headerView.setVisibility(View.GONE);
            }
        }
        else if (position == 1) {
            if(onlineCount == 0)
                holder.titleView.setText(context.getString(R.string.card_online_cat));
            else
                holder.titleView.setText(context.getString(R.string.card_online_cat) + " (" + onlineCount + ")");
            holder.headerView.setVisibility(View.GONE);
        }
        else if (position == 2) {
            if(hiddenCount == 0)
                holder.titleView.setText(context.getString(R.string.hidden_cards));
            else
                holder.titleView.setText(context.getString(R.string.hidden_cards) + " (" + hiddenCount + ")");
            holder.headerView.setVisibility(View.GONE);
        }

        else {
            holder.headerView.setVisibility(View.GONE);
            // Category names get their first letter upper-cased, which needs a non-empty name.
            cursor.moveToPosition(position - 3);
            int numCards = cursor.getInt(cursor.getColumnIndex("numcard"));
            String name = cursor.getString(0);
            if(numCards == 0)
                holder.titleView.setText(Character .toUpperCase(name.charAt(0)) + name.substring(1));
            else
                holder.titleView.setText(Character .toUpperCase(name.charAt(0)) + name.substring(1) + " (" + numCards + ")");
        }
        // The selected row gets a fixed orange text colour and a visible selection icon; others
        // use black with the icon INVISIBLE so it still reserves space.
        if (position == selectedPosition) {
            holder.titleView.setTextColor(Color.argb(255, 244, 100, 37));
            holder.selectedIconView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setTextColor(Color.BLACK);
            holder.selectedIconView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one layout type.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpinnerHeaderHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_header, parent, false);

            holder = new SpinnerHeaderHolder();

            holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);

            convertView.setTag(holder);
        } else {
            holder = (SpinnerHeaderHolder) convertView.getTag();
        }

        // The collapsed spinner shows just the selected entry's name, without counts.
        if(position == 0) {
            holder.subtitleView.setText(R.string.all_cards);
        }
        else if(position == 1) {
            holder.subtitleView.setText(context.getString(R.string.card_online_cat));
        }
        else if (position == 2) {
            holder.subtitleView.setText(context.getString(R.string.hidden_cards));
        }
        else {
            cursor.moveToPosition(position - 3);
            String name = cursor.getString(0);
            name = name.substring(0, 1).toUpperCase() + name.substring(1);
            holder.subtitleView.setText(name);
        }

        return convertView;
    }

    class DropDownHolder {
        TextView headerView;
        TextView titleView;
        ImageView selectedIconView;
    }

    class SpinnerHeaderHolder {
        TextView subtitleView;
    }
}
