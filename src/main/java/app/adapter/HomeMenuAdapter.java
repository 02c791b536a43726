/*
 * Builds a card's home menu: the constructor reads the card's menu_config JSON array from the card
 * provider and turns each entry into a MenuItem2, choosing a built-in label and icon by the
 * entry's icon key or keeping a custom label, link and icon URL. Several keys are gated by
 * per-card provider columns read through isFeatureEnabled and isOnlineCard, and some items carry
 * an unread count as a badge. Items are then sorted by their config index, bound into row views by
 * MenuViewHolder, and clicks are handed to the listener, which must be a CardHomeFragment. All
 * provider queries run inside the constructor, on the calling thread.
 */
package app.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import app.feed.CardHomeFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.request.RequestOptions;

public class HomeMenuAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    private final ContentResolver resolver;
    Context context;
    /**
     * Built-in icons; index i here pairs with index i of labelResIds, and the constructor picks
     * both by the same fixed index, so the two arrays must keep the same order and length.
     */
    int[] iconResIds = {
            R.drawable.ic_point_color,
            R.drawable.ic_coupon_color,
            R.drawable.ic_credit_color,
            R.drawable.ic_feed_color,
            R.drawable.ic_order_color,
            R.drawable.ic_helpdesk_color,
            R.drawable.ic_note,
            R.drawable.ic_info_color,
            R.drawable.ic_icon_web,
            R.drawable.ic_facebook,
            R.drawable.ic_line,
            R.drawable.ic_instagram,
            R.drawable.ic_twitter,
            R.drawable.ic_wechat,
            R.drawable.ic_youtube,
            R.drawable.ic_menu,
            R.drawable.ic_icon_booking,
    };

    /**
     * Labels in the same order as iconResIds; index 6 (notes) is only used for the extra item
     * added to cards that are not online, and index 8 (web) doubles as the fallback for unknown
     * keys.
     */
    private int[] labelResIds = {
            R.string.tab_point,
            R.string.tab_coupons,
            R.string.tab_credit,
            R.string.tab_feed,
            R.string.tab_order,
            R.string.tab_helpdesk,
            R.string.tab_notes,
            R.string.tab_info,
            R.string.tab_web,
            R.string.tab_facebook,
            R.string.tab_line,
            R.string.tab_instragram,
            R.string.tab_twitter,
            R.string.tab_wechat,
            R.string.tab_youtube,
            R.string.tab_menu,
            R.string.tab_booking,
    };
    private MenuClickListener listener;
    /**
     * Filled once in the constructor and not changed afterwards; empty when the card has no usable
     * menu config.
     */
    private List<MenuItem2> menuItems;
    private String cardId;

    JSONArray menuConfig;

    public HomeMenuAdapter(String cardId,
                           Context context,
                           MenuClickListener listener) {
        super();
        this.cardId = cardId;
        resolver = context.getContentResolver();
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Reads the card's menu config; the card id is the LIKE pattern and the sort argument
        // carries 'limit 1', so only the first matching row is used.
        Cursor cursor = resolver.query(
                CardProvider.CARDS_URI,
                new String[]{
                        "menu_config",
                },
                "card_id LIKE ?",
                new String[]{
                        cardId,
                },
                "card_id asc limit 1");
        // A missing row, an empty value or text that is not a JSON array leaves menuConfig null,
        // which skips the whole build below and leaves the menu empty, without even the notes
        // item.
        if (cursor != null && cursor.moveToNext()) {
            String menu = cursor.getString(0);
            if (menu != null && !menu.isEmpty()) {
                try {
                    menuConfig = new JSONArray(menu);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (cursor != null) cursor.close();
        menuItems = new ArrayList<>();
        if (menuConfig != null) {
            int menucount = menuConfig.length();
            for (int i = 0; i < menucount; i++) {
                try {
                    // An entry missing 'name', 'icon' or 'uri' throws here and is dropped by the
                    // catch below, while the other entries are still built.
                    JSONObject json = menuConfig.getJSONObject(i);
                    String name = json.getString("name");
                    String cgIcon = json.getString("icon");
                    String iconImg = null;
                    String cgUri = json.getString("uri");
                    if (json.has("icon_img")) {
                        iconImg = json.getString("icon_img");
                    }
                    // Android's org.json returns a JSON null as the text "null", so this turns it
                    // back into no link.
                    if (cgUri.contentEquals("null")) cgUri = null;

                    // Helpdesk is only shown for online cards that have it enabled
                    boolean helpdeskEnabled = false;
                    // The helpdesk flag is worked out before the chain because its branch below
                    // tests only this flag, not the icon key; offline cards never query it, so
                    // their helpdesk entries fall to the fallback.
                    if (cgIcon.contentEquals("helpdesk") && isOnlineCard()) {
                        Cursor c = resolver.query(CardProvider.CARDS_URI,
                                new String[]{"has_helpdesk"},
                                "card_id LIKE ?",
                                new String[]{cardId},
                                "card_id asc limit 1");
                        if (c != null && c.moveToNext()) {
                            helpdeskEnabled = c.getInt(0) == 1;
                        }
                        if (c != null) c.close();
                    }

                    MenuItem2 item;
                    // The first matching branch wins. Gated keys need isFeatureEnabled, which is
                    // true only for online cards with the column set to 1; otherwise the key falls
                    // through, e.g. 'point' on an offline card matches nothing later and ends as
                    // the web fallback item, keeping its config index.
                    if (cgIcon.contentEquals("point") && isFeatureEnabled("has_point")) {
                        item = new MenuItem2(
                                labelResIds[0],
                                iconResIds[0],
                                i,
                                0);
                    } else if (cgIcon.contentEquals("coupon") && isFeatureEnabled("has_coupon")) {
                        item = new MenuItem2(
                                labelResIds[1],
                                iconResIds[1],
                                i,
                                0);
                    } else if (cgIcon.contentEquals("credits") && isFeatureEnabled("has_credits")) {
                        item = new MenuItem2(
                                labelResIds[2],
                                iconResIds[2],
                                i,
                                0
                        );
                    } else if (cgIcon.contentEquals("update")) {
                        int unreadCount = 0;
                        Cursor c = resolver.query(CardProvider.CARDS_URI,
                                new String[]{"unread_app_feeds"},
                                "card_id LIKE ?",
                                new String[]{cardId},
                                "card_id asc limit 1");
                        if (c != null && c.moveToNext()) {
                            unreadCount = c.getInt(0);
                        }
                        if (c != null) c.close();
                        item = new MenuItem2(
                                labelResIds[3],
                                iconResIds[3],
                                i,
                                unreadCount
                        );
                    } else if (cgIcon.contentEquals("shop") && isFeatureEnabled("has_shop")) {
                        item = new MenuItem2(
                                labelResIds[4],
                                iconResIds[4],
                                i,
                                0);
                    } else if (helpdeskEnabled) {
                        int unreadCount = 0;
                        Cursor c = resolver.query(CardProvider.CARDS_URI,
                                new String[]{"unread_app_helpdesk"},
                                "card_id LIKE ?",
                                new String[]{cardId},
                                "card_id asc limit 1");
                        if (c != null && c.moveToNext()) {
                            unreadCount = c.getInt(0);
                        }
                        if (c != null) c.close();
                        item = new MenuItem2(
                                labelResIds[5],
                                iconResIds[5],
                                i,
                                unreadCount);
                    } else if (cgIcon.contentEquals("info") && isOnlineCard()) {
                        item = new MenuItem2(
                                labelResIds[7],
                                iconResIds[7],
                                i,
                                0);
                    } else if (cgIcon.contentEquals("website")) {
                        item = new MenuItem2(
                                labelResIds[8],
                                iconResIds[8],
                                i,
                                0
                        );
                    } else if (cgIcon.contentEquals("facebook")) {
                        item = new MenuItem2(
                                labelResIds[9],
                                iconResIds[9],
                                i,
                                0
                        );
                    } else if (cgIcon.contentEquals("line")) {
                        item = new MenuItem2(
                                labelResIds[10],
                                iconResIds[10],
                                i
                                , 0
                        );
                    } else if (cgIcon.contentEquals("instagram")) {
                        item = new MenuItem2(
                                labelResIds[11],
                                iconResIds[11],
                                i,
                                0
                        );
                    } else if (cgIcon.contentEquals("twitter")) {
                        item = new MenuItem2(
                                labelResIds[12],
                                iconResIds[12],
                                i,
                                0
                        );
                    } else if (cgIcon.contentEquals("wechat")) {
                        item = new MenuItem2(
                                labelResIds[13],
                                iconResIds[13],
                                i,
                                0
                        );
                    } else if (cgIcon.contentEquals("youtube")) {
                        item = new MenuItem2(
                                labelResIds[14],
                                iconResIds[14],
                                i,
                                0
                        );
                    } else if (cgIcon.contentEquals("menu")) {
                        item = new MenuItem2(
                                labelResIds[15],
                                iconResIds[15],
                                i,
                                0
                        );
                    }else if(cgIcon.contentEquals("booking")) {
                        item = new MenuItem2(
                                labelResIds[16],
                                iconResIds[16],
                                i,
                                0);
                    }else if (cgIcon.contentEquals("custom")) {
                        item = new MenuItem2(
                            i,
                            name,
                            cgUri,
                                iconImg
                        );
                    } else {
                        item = new MenuItem2(
                                labelResIds[8],
                                iconResIds[8],
                                i,
                                0
                        );
                    }
                    // A non-empty config link and name override whatever the branch set, so the
                    // built-in label resource only shows when the entry's name is empty.
                    if (cgUri != null && !cgUri.isEmpty()) {
                        item.uri = cgUri;
                    }
                    if (name != null && !name.isEmpty()) {
                        item.label = name;
                    }
                    menuItems.add(item);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Cards that are not online also get a notes item at position 6; Collections.sort is
            // stable, so if config entry 6 exists it stays ahead of notes, e.g. entries 0 to 8
            // sort as 0 to 6, notes, 7, 8.
            if (!isOnlineCard()) {
                menuItems.add(new MenuItem2(
                        labelResIds[6],
                        iconResIds[6],
                        6,
                        0
                ));
            }

            // Entries were added in index order, so the sort mainly moves the notes item into
            // place.
            Collections.sort(menuItems, new MenuItemComparator());
            notifyDataSetChanged();
        }

        this.listener = listener;
    }

    /**
     * Returns true only when the card is online and the named column of its row equals 1; offline
     * cards skip the query. featureName is used as a column name, so it must be one the provider's
     * card table has.
     */
    protected boolean isFeatureEnabled(String featureName) {
        int featureValue = 0;
        if (isOnlineCard()) {
            Cursor c = resolver.query(
                    CardProvider.CARDS_URI,
                    new String[]{featureName},
                    "card_id LIKE ?",
                    new String[]{cardId},
                    "card_id asc limit 1");
            if (c.moveToNext()) {
                featureValue = c.getInt(0);
            }
            c.close();
        }
        return (isOnlineCard() && featureValue == 1);
    }

    protected boolean isOnlineCard() {
        // A card counts as online when its id starts with "OL"; cardId must not be null.
        return cardId.startsWith("OL");
    }

    @Override
    public int getItemCount() {
        return menuItems != null ? menuItems.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        MenuViewHolder holder = (MenuViewHolder) viewHolder;
        // The listener is set on every bind because holders are created in onCreateViewHolder
        // without one.
        holder.bind(menuItems.get(position));
        holder.setListener(listener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Not attached here; RecyclerView adds the row itself.
        View v = inflater.inflate(R.layout.item_home_menu, viewGroup, false);
        return new MenuViewHolder(v);
    }

    /**
     * Declares no methods; clicks are delivered by casting the listener to CardHomeFragment, so
     * any other implementation fails with a ClassCastException on click.
     */
    public interface MenuClickListener {
    }

    /**
     * One menu entry: either a built-in item with label and icon resources, or a custom item with
     * label, link and image URL; position is its index in the menu config and the sort key.
     */
    public class MenuItem2 {
        @StringRes
        public int labelResId;
        @DrawableRes
        public int iconResId;
        public int position;
        public int badgeCount;
        public String uri;
        public String label;

        /**
         * When set, bind loads the icon from this URL instead of a resource.
         */
        public String iconUrl;

        public MenuItem2(@StringRes int labelResId,
                         @DrawableRes int iconResId,
                         int position,
                         int badgeCount) {
            this.labelResId = labelResId;
            this.iconResId = iconResId;
            this.position = position;
            this.badgeCount = badgeCount;
        }

        /**
         * Custom item constructor: leaves both resource ids 0 and no badge.
         */
        public MenuItem2(int position, String label, String uri, String iconUrl){
            this.position = position;
            this.badgeCount = 0;
            this.label = label;
            Log.d("customName",label);
            this.uri = uri;
            this.iconUrl = iconUrl;
        }
    }

    class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private MenuItem2 item;
        private TextView labelView;
        private TextView badgeView;
        private ImageView iconView;
        private MenuClickListener listener;

        public MenuViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.getResources().getString(R.string.default_app_id);
            iconView = itemView.findViewById(R.id.icon);
            labelView = itemView.findViewById(R.id.label);
            badgeView = itemView.findViewById(R.id.badge_menu);
        }

        public void setListener(MenuClickListener listener) {
            this.listener = listener;
        }

        /**
         * Label: the text label wins when non-empty, otherwise the string resource. Badge: hidden
         * at 0 or below and capped in display, so 42 shows "42" and 1200 shows "999+".
         */
        public void bind(MenuItem2 item) {
            this.item = item;

            if(item.label!=null&&!item.label.isEmpty()){
                labelView.setText(item.label);
            }else {
                labelView.setText(item.labelResId);
            }

            if (item.badgeCount <= 0) {
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setVisibility(View.VISIBLE);
                if (item.badgeCount > 999) {
                    badgeView.setText("999+");
                } else {
                    badgeView.setText(String.valueOf(item.badgeCount));
                }
            }

            // A URL icon is loaded asynchronously by Glide, with the accent-tinted web icon shown
            // as placeholder until the image arrives.
            if(item.iconUrl!=null){
                Drawable d = ResourcesCompat.getDrawable(
                        iconView.getResources(),
                        R.drawable.ic_icon_web,
                        null);
                DrawableCompat.setTint(d, iconView.getResources().getColor(R.color.accent));
                DrawableCompat.setTint(d, iconView.getResources().getColor(R.color.accent));

                RequestOptions options = new RequestOptions()
                        .placeholder(d);
                com.bumptech.glide.Glide.with(context)
                        .load(item.iconUrl)
                        .apply(options)
                        .into(iconView);

            }else {
                // Resource icons fall back to the web icon when the id is 0 and are tinted with
                // the accent colour.
                Drawable d = ResourcesCompat.getDrawable(
                        iconView.getResources(),
                        item.iconResId != 0 ? item.iconResId : R.drawable.ic_icon_web,
                        null);
                DrawableCompat.setTint(d, iconView.getResources().getColor(R.color.accent));
                DrawableCompat.setTint(d, iconView.getResources().getColor(R.color.accent));
                iconView.setImageDrawable(d);
            }
        }
        @Override
        public void onClick(View v) {
            // Clicks before a listener is set are ignored; otherwise the last bound item is passed
            // to openTab.
            if (listener == null) return;
            ((CardHomeFragment) listener).openTab(item);
        }
    }
}
