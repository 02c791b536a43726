/*
 * Shows local cards read from a content provider cursor, followed by an optional section of online
 * cards kept in memory under a search key. getItemCount recomputes showingOnline and
 * onlineStartPosition; getItemViewType, the position getters and onBindViewHolder then use them to
 * send positions below onlineStartPosition to cursor rows and the rest to the online list.
 * reloadCards swaps the cursor by category and search text, while setOnlineCards and
 * appendOnlineCards fill the online map. Binding the last online row asks the callback fragment
 * for the next page. Pin taps in a row call togglePin, which writes to the provider and sends a
 * broadcast.
 */
package app.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.CardDatabase;
import app.cards.ImageFileLoader;
import app.cards.ImageLoader;
import app.config.ApiConfig;

import com.synera.cards.client.fragments.CardlistFragment;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.yaowarat.R;

import java.util.HashMap;
import java.util.List;

/**
 * View type 0 is a cursor row bound into CardViewHolder and type 1 is an online card bound into
 * OnlineCardViewHolder; onCreateViewHolder and onBindViewHolder both switch on this value.
 */
public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
        implements MyRecyclerView.CardItemClickHost {

    /**
     * Carries no methods, but onBindViewHolder casts the stored callback to CardlistFragment to
     * request further pages, so setCallback must receive that fragment type for paging to run.
     */
    public interface CardListCallback {

    }

    // Grayscale matrix applied to thumbnails of expired cards
    float[] colorMatrix = {0.3f, 0.3f, 0.33f, 0, 0, 0.3f, 0.3f, 0.33f, 0, 0, 0.3f, 0.3f, 0.33f, 0, 0, 0, 0, 0, 1, 0};
    /**
     * Built once and shared by every row; binding sets setColorFilter(0) on rows that are not
     * expired, so a recycled view does not keep the gray look.
     */
    private ColorFilter filter = new ColorMatrixColorFilter(colorMatrix);

    private final LayoutInflater inflater;
    private final Context context;

    /**
     * Holds "all", "online" or "hide"; reloadCards treats any other value as a cat_id to match,
     * and refresh reuses it.
     */
    private String category = "all";
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Online results stored per search key; only the list under the current onlineKey is counted
     * or bound.
     */
    private HashMap<String, List<OnlineCard>> onlineCardsByKey = new HashMap<>();
    private CardListCallback callback;
    /**
     * Current search text, kept without wildcards; null or empty means no name filter and no
     * online section.
     */
    private String onlineKey = null;
    private float density;
    /**
     * Pixel sizes derived from dp in the constructor: thumbSize is the decode target for local
     * files, imageWidth and imageHeight are the sizes requested from the image loader.
     */
    private int thumbSize;
    private int imageWidth;
    private int imageHeight;
    private final ContentResolver contentResolver;
    /**
     * Current local result set, replaced by reloadCards. Getters read a row by moving this one
     * shared cursor, so any read first calls moveToPosition.
     */
    private Cursor cursor;
    private final Uri cardsUri;
    private final ImageLoader imageLoader;
    /**
     * The device uuid and account token are read once and added as query parameters to server
     * image URLs.
     */
    private final String uuid;
    private final String token;

    /**
     * Projection for every cursor this adapter opens; each column read through getColumnIndex must
     * be listed here, while hide, mhide, cat_id and changed appear only in selections and sort
     * order.
     */
    private final String[] cardColumns = {
            "level_id",
            "img_update",
            "name",
            "status",
            "card_type",
            "thumb_id",
            "unread_feeds",
            "card_id",
            "flag",
            "card_description",
            "pin",
            "created",
            "expire_date",
            "nears"
    };

    /**
     * Opens the same query reloadCards uses for category "all" with no search. Stable ids are
     * turned on, and getItemId returns the position.
     */
    public CardListAdapter(Context context) {
        setHasStableIds(true);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentResolver = context.getContentResolver();
        cardsUri = CardProvider.CARDS_URI;
        imageLoader = ImageLoader.getInstance(context);
        uuid = CardApiClient.getDeviceUuid(context);
        token = CardApiClient.getAccountToken(context);
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        // With density 2.0, thumbSize and imageWidth come to 180 px and imageHeight to 112 px.
        thumbSize = (int) (90 * density);
        imageWidth = (int) (90 * density);
        imageHeight = (int) (56 * density);
        // Rows flagged 'D' are left out. A row shows when neither hide nor mhide is set, or when
        // mhide is 1. Sorting by nears ascending puts negative (nearby) rows first, then pinned
        // rows with the newest pin first, then rows changed most recently; the header logic in
        // onBindViewHolder depends on this order.
        cursor = contentResolver.query(cardsUri, cardColumns,
                "(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1)", null, "nears asc,pin desc,changed desc");
    }

    /**
     * Uses the same projection and sort as the constructor, so every reload keeps the order the
     * section headers rely on.
     */
    private Cursor queryCards(String selection, String[] selectionArgs){
        return contentResolver.query(cardsUri, cardColumns, selection, selectionArgs, "nears asc,pin desc,changed desc");
    }


    /**
     * Finds the card's image row with defaultOrder 1. A path without an http prefix is decoded
     * from file at once, and an http URL is handed to the loader with a placeholder. Returns true
     * whenever a non-null img_url was found, even if the loader threw (that exception is dropped),
     * and false when there is no row or the URL is null, so the caller can fall back to a server
     * URL.
     */
    private boolean loadFirstImage(String cardId, ImageView imageView) {

        Cursor productCursor = contentResolver.query(CardProvider.IMAGES_URI,
                new String[]{"img_url"}, "card_id like ? and defaultOrder = 1", new String[]{cardId}, null);

        boolean hasImage = false;
        if (productCursor != null) {
            if (productCursor.moveToNext()) {
                String imgUrl = productCursor.getString(productCursor.getColumnIndex("img_url"));

                if (imgUrl != null) {
                    if (!imgUrl.startsWith("http")) {

                        imageView.setImageBitmap(ImageFileLoader.decodeSampledFile(imgUrl, thumbSize));

                    } else {

                        try {
                            imageLoader.loadWithDrawable(imgUrl, imageView,
                                    ResourcesCompat.getDrawable(context.getResources(), R.drawable.card_thumbnail_loading, null),
                                    imageWidth, imageHeight);
                        } catch (Exception e) {
                        }

                    }
                    hasImage = true;
                }
            }
            // The image cursor is closed in this method on every path that opened it.
            productCursor.close();
        }
        return hasImage;
    }

    // CardItemClickHost implementation
    @Override
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        // The listener is copied into each holder only while it is bound, so a listener set later
        // reaches visible rows on their next bind.
        this.itemClickListener = listener;
    }

    /**
     * A pinState of 1 unpins the card; any other value pins it. The icon is swapped only when a
     * view is given. The provider row gets pin set to the current Unix seconds (so "pin desc" puts
     * the newest pin first) or 0, plus flag P or U and a new changed time. An update broadcast
     * follows. The returned state is what the holder stores for its next tap.
     */
    public int togglePin(int pinState, String cardId, ImageView pinView) {
        Drawable drawable;
        int newPinState;
        if (pinView != null) {
            if (pinState == 1) {
                drawable = AppCompatResources.getDrawable(context, R.drawable.star_unpin);
                newPinState = 0;
            } else {
                drawable = AppCompatResources.getDrawable(context, R.drawable.star_pin);
                newPinState = 1;
            }
            DrawableCompat.setTint(drawable, pinView.getResources().getColor(R.color.accent));
            DrawableCompat.setTint(drawable, pinView.getResources().getColor(R.color.accent));
            pinView.setImageDrawable(drawable);
        } else {
            newPinState = 0;
        }

        ContentValues cardValues = new ContentValues();
        int date = (int) (System.currentTimeMillis() / 1000);
        if (pinState == 1) {
            cardValues.put("pin", 0);
            cardValues.put("flag", "U");
        } else {
            cardValues.put("pin", date);
            cardValues.put("flag", "P");
        }

        cardValues.put("changed", date);
        // Rows are matched on card_id with LIKE, using the id as the pattern.
        contentResolver.update(CardProvider.CARDS_URI, cardValues,
                "card_id like ?", new String[]{cardId});
        // Action and category come from string resources, so receivers elsewhere in the app can
        // react to the pin change.
        Intent broadcast = new Intent();
        broadcast.setAction(context.getString(R.string.action_update_card));
        broadcast.addCategory(context.getString(R.string.account_authority));
        context.sendBroadcast(broadcast);
        return newPinState;
    }

    /**
     * Relies on showingOnline and onlineStartPosition from the most recent getItemCount; a
     * negative position returns null. For cursor rows this moves the shared cursor.
     */
    public String getCardIdAt(int position) {
        if (showingOnline) {
            if (position >= onlineStartPosition) {
                OnlineCard card = onlineCardsByKey.get(onlineKey).get(position - onlineStartPosition);
                return card.id;
            } else if (position >= 0) {
                cursor.moveToPosition(position);
                return cursor.getString(cursor.getColumnIndex("card_id"));
            }
        } else if (position >= 0) {
            cursor.moveToPosition(position);
            return cursor.getString(cursor.getColumnIndex("card_id"));
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // Besides counting, this resets the online section state. Example: 5 cursor rows and 3
        // online cards give 8 items, with onlineStartPosition 5 and positions 5 to 7 online. With
        // an empty online list, showingOnline stays false and onlineStartPosition keeps its old
        // value.
        int localCount = 0;
        showingOnline = false;
        if (cursor != null) {
            localCount = cursor.getCount();
        }
        if ((onlineKey != null) && !onlineKey.isEmpty()) {
            List<OnlineCard> onlineItems = onlineCardsByKey.get(onlineKey);
            if (onlineItems != null) {
                int onlineCount = onlineItems.size();
                if(onlineCount > 0) {
                    showingOnline = true;
                    onlineStartPosition = localCount;
                }
                localCount += onlineCount;
            }
        }
        return localCount;
    }

    /**
     * Returns 1 only while an online section is present and the position falls inside it.
     */
    @Override
    public int getItemViewType(int position) {
        if (showingOnline) {
            if (position >= onlineStartPosition) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Follows the same position mapping as getCardIdAt, returning the online card's name or the
     * row's name column.
     */
    public String getCardNameAt(int position) {
        if (showingOnline) {
            if (position >= onlineStartPosition) {
                OnlineCard card = onlineCardsByKey.get(onlineKey).get(position - onlineStartPosition);
                return card.name;
            } else if (position >= 0) {
                cursor.moveToPosition(position);
                return cursor.getString(cursor.getColumnIndex("name"));
            }
        } else if (position >= 0) {
            cursor.moveToPosition(position);
            return cursor.getString(cursor.getColumnIndex("name"));
        }
        return null;
    }

    /**
     * Cursor rows always report 0; only online cards carry a status.
     */
    public int getOnlineStatusAt(int position) {
        if (showingOnline) {
            if (position >= onlineStartPosition) {
                OnlineCard card = onlineCardsByKey.get(onlineKey).get(position - onlineStartPosition);
                return card.onlineStatus;
            }
        }
        return 0;
    }

    /**
     * expire_date is in Unix seconds and 0 means no expiry. A row counts as expired only when its
     * date is strictly before now, so with now = 1001, a date of 1000 gives true and 1001 gives
     * false. Online cards always return false.
     */
    public boolean isExpiredAt(int position) {
        if (showingOnline) {
            if (position >= onlineStartPosition) {
                return false;
            } else if (position >= 0) {
                cursor.moveToPosition(position);
                long expiredDate = cursor.getLong(cursor.getColumnIndex("expire_date"));
                long date = System.currentTimeMillis() / 1000;
                return !(expiredDate == 0 || expiredDate >= date);

            }
        } else if (position >= 0) {
            cursor.moveToPosition(position);
            long expiredDate = cursor.getLong(cursor.getColumnIndex("expire_date"));
            long date = System.currentTimeMillis() / 1000;
            return !(expiredDate == 0 || expiredDate >= date);
        }
        return false;
    }

    /**
     * Any position is local unless an online section is showing, and then only those below its
     * start.
     */
    public boolean isLocalAt(int position) {
        if (showingOnline) return position < onlineStartPosition;
        else return true;
    }

    /**
     * Passes the stored category and key; a non-empty stored key is kept by the first branch of
     * reloadCards.
     */
    public void refresh() {
        reloadCards(category, onlineKey);
    }

    /**
     * A non-empty key replaces the stored one. A null or empty key with a non-null category keeps
     * the previous key, and both null clear it. A null category falls back to the stored one.
     * Example: after searching "abc", reloadCards("hide", null) still filters by "abc".
     */
    public void reloadCards(String category, String onlineKey) {
        if (onlineKey != null && !onlineKey.isEmpty()) {
            this.onlineKey = onlineKey;
        } else if (category != null) {
            onlineKey = this.onlineKey;
        } else {
            this.onlineKey = onlineKey = null;
        }
        if (category == null) category = this.category;
        this.category = category;

        // The old cursor is closed before a new one replaces it.
        cursor.close();

        if ((onlineKey != null) && (onlineKey.length() >= 1)) {
            // Only the local copy gets LIKE wildcards ("abc" becomes "%abc%"); this.onlineKey
            // stays unwrapped because it is also the lookup key in onlineCardsByKey.
            onlineKey = '%' + onlineKey + '%';
            // "online" limits rows to card ids starting with OL, "hide" flips the visibility test
            // to hidden rows (hide 1 with mhide 0, or mhide 2), and any other category is matched
            // against cat_id.
            if (category.contentEquals("online")) {
                cursor = queryCards("(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1) and card_id like 'OL%' and " +
                        "(name like ? )", new String[]{onlineKey});
            } else if (category.contentEquals("all")) {
                cursor = queryCards("(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1) and " +
                        "(name like ? )", new String[]{onlineKey});
            } else if (category.contentEquals("hide")) {
                cursor = queryCards("(flag is null or flag <> 'D') and ((hide = 1 and mhide = 0) or mhide = 2) and " +
                        "(name like ? )", new String[]{onlineKey});
            } else {
                cursor = queryCards("(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1) and " +
                        "cat_id = ? and " +
                        "(name like ? )", new String[]{category, onlineKey});
            }
        } else {
            if (category.contentEquals("online")) {
                cursor = queryCards("(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1) and card_id like 'OL%'", null);
            } else if (category.contentEquals("all")) {
                cursor = queryCards("(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1)", null);
            } else if (category.contentEquals("hide")) {
                cursor = queryCards("(flag is null or flag <> 'D') and ((hide = 1 and mhide = 0) or mhide = 2)", null);
            } else {
                cursor = queryCards("(flag is null or flag <> 'D') and ((hide = 0 and mhide = 0) or mhide = 1) and cat_id = ?", new String[]{category});
            }
        }

        // Called after the new cursor is in place, so the redraw calls getItemCount again and
        // recomputes the online section.
        notifyDataSetChanged();
    }

    public void setCallback(CardListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Cursor rows: every value is read from the current position before the cursor moves to
        // the previous row for the header check.
        if (holder.getItemViewType() == 0) {
            CardViewHolder cardViewHolder = ((CardViewHolder) holder);
            Drawable pinDrawable;
            int date = CardDatabase.UNSET;

            cursor.moveToPosition(position);
            cardViewHolder.position = position;
            if(this.itemClickListener != null) cardViewHolder.clickListener = this.itemClickListener;
            long created = cursor.getLong(cursor.getColumnIndex("created"));
            long expiredDate = cursor.getLong(cursor.getColumnIndex("expire_date"));
            long now = System.currentTimeMillis() / 1000;

            // Almost expired means the expiry is in the future and less than 30 days (2,592,000 s)
            // away. With now at 0, an expiry at 2,000,000 qualifies and one at 3,000,000 does not.
            boolean isAlmostExpired = expiredDate != 0 && expiredDate > now && expiredDate - now < 30 * 24 * 3600;
            // An expiry equal to now counts as neither almost expired nor expired, so that row
            // gets no expiry badge.
            boolean isExpired = expiredDate != 0 && expiredDate < now;

            int nears = cursor.getInt(cursor.getColumnIndex("nears"));

            String name = cursor.getString(cursor.getColumnIndex("name"));
            String description = cursor.getString(cursor.getColumnIndex("card_description")).trim();
            String thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumb_id"));
            String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String flag = cursor.getString(cursor.getColumnIndex("flag"));

            boolean isNewCard = false;
            // New means created within the last 24 hours and having a card id that starts with OL.
            if (((now - created) < 24 * 3600) && cardId.startsWith("OL")) {
                isNewCard = true;
            }
            Integer photos = cursor.getInt(cursor.getColumnIndex("unread_feeds"));
            Integer cardType = cursor.getInt(cursor.getColumnIndex("card_type"));
            Integer pin = cursor.getInt(cursor.getColumnIndex("pin"));

            // The previous row's nears value decides whether this row starts the normal section.
            int previousNears = 0;

            if (position > 0) {
                cursor.moveToPosition(position - 1);
                previousNears = cursor.getInt(cursor.getColumnIndex("nears"));
            }

            // The first row gets the nearby header when its nears is negative. The first row with
            // nears 0 that follows a negative one gets the normal header. All others hide the
            // header, which also clears it on recycled views.
            if ((position == 0) && (nears < 0)) {
                cardViewHolder.headerView.setVisibility(View.VISIBLE);
                cardViewHolder.headerView.setText(context.getString(R.string.nearby_cards));
            } else if ((position > 0) && (nears == 0) && (previousNears < 0)) {
                cardViewHolder.headerView.setVisibility(View.VISIBLE);
                cardViewHolder.headerView.setText(context.getString(R.string.normal_cards));
            } else {
                cardViewHolder.headerView.setVisibility(View.GONE);
            }

            // Descriptions of zero or one character are hidden with INVISIBLE, which keeps the
            // row's layout height.
            if (description.length() > 1) {
                cardViewHolder.detailView.setText(description);
                cardViewHolder.detailView.setVisibility(View.VISIBLE);
            } else {
                cardViewHolder.detailView.setVisibility(View.INVISIBLE);
            }

            // A positive pin value (the pin timestamp) means pinned. The holder stores the state
            // and id so its pin tap toggles the right card.
            if (pin == null || pin <= 0) {
                cardViewHolder.setPin(0, cardId);
                pinDrawable = AppCompatResources.getDrawable(context, R.drawable.star_unpin);
            } else {
                cardViewHolder.setPin(1, cardId);
                cardViewHolder.pinView.setTag(cardId);
                pinDrawable = AppCompatResources.getDrawable(context, R.drawable.star_pin);
            }
            DrawableCompat.setTint(pinDrawable, context.getResources().getColor(R.color.accent));
            DrawableCompat.setTint(pinDrawable, context.getResources().getColor(R.color.accent));
            cardViewHolder.pinView.setImageDrawable(pinDrawable);

            cardViewHolder.titleView.setText(name);
            // For card type 0 the badge order is new, then almost expired, then expired. Only
            // expired cards get the gray filter, and the unread count is shown capped at "999+".
            if (cardType == 0) {

                cardViewHolder.photoView.setVisibility(View.GONE);
                cardViewHolder.badgeView.setVisibility(View.VISIBLE);

                if (isNewCard) {
                    cardViewHolder.badgeView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.marker_new_card, null));
                    cardViewHolder.thumbView.setColorFilter(0);
                } else if (isAlmostExpired) {
                    cardViewHolder.badgeView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_marker_expiring_card, null));
                    cardViewHolder.thumbView.setColorFilter(0);
                } else if (isExpired) {
                    cardViewHolder.badgeView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.marker_expired_card, null));
                    cardViewHolder.thumbView.setColorFilter(filter);

                } else {
                    cardViewHolder.badgeView.setVisibility(View.GONE);
                    cardViewHolder.thumbView.setColorFilter(0);
                }

                if ((photos != null) && (photos > 0)) {
                    cardViewHolder.photoCountView.setVisibility(View.VISIBLE);

                    if (photos > 999) cardViewHolder.photoCountView.setText("999+");
                    else cardViewHolder.photoCountView.setText(photos.toString());

                } else {
                    cardViewHolder.photoCountView.setVisibility(View.GONE);
                }
            } else {
                // Other card types always show the photo icon, hide the count and never go gray,
                // with the same badge order.
                cardViewHolder.badgeView.setVisibility(View.VISIBLE);
                cardViewHolder.thumbView.setColorFilter(0);

                if (isNewCard) {
                    cardViewHolder.badgeView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.marker_new_card, null));
                } else if (isAlmostExpired) {
                    cardViewHolder.badgeView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_marker_expiring_card, null));
                } else if (isExpired) {
                    cardViewHolder.badgeView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.marker_expired_card, null));
                } else {
                    cardViewHolder.badgeView.setVisibility(View.GONE);
                }

                cardViewHolder.photoView.setVisibility(View.VISIBLE);

                cardViewHolder.photoCountView.setVisibility(View.GONE);
            }

            // Thumbnail source by type. Type 1 loads a local file unless the path starts with the
            // server's photo-card prefix. Type 2 tries the stored first image and then a tokenized
            // server URL. Other types build a URL from thumb_id, the integer density and
            // img_update.
            if ((thumbnailUrl != null) && (thumbnailUrl.length() > 0)) {
                String url;
                if (cardType == 1) {
                    if (!thumbnailUrl.startsWith("client/getphotocardimg")) {
                        cardViewHolder.thumbView.setImageBitmap(ImageFileLoader.decodeSampledFile(thumbnailUrl, thumbSize));
                    } else {
                        url = ApiConfig.baseUrl + thumbnailUrl + "?token=" + token + "&uuid=" + uuid;
                        imageLoader.loadWithMode(url, cardViewHolder.thumbView, ResourcesCompat.getDrawable(context.getResources(), R.drawable.card_thumbnail_loading, null), imageWidth, imageHeight, 2);
                    }
                } else if (cardType == 2) {
                    if(!loadFirstImage(cardId, cardViewHolder.thumbView)) {
                       url = ApiConfig.baseUrl + thumbnailUrl + "?token=" + token + "&uuid=" + uuid;
                        imageLoader.loadWithMode(url, cardViewHolder.thumbView, ResourcesCompat.getDrawable(context.getResources(), R.drawable.card_thumbnail_loading, null), imageWidth, imageHeight, 2);
                    }
                } else {
                    // The cursor is moved back because the header check may have left it on the
                    // previous row.
                    cursor.moveToPosition(position);
                    String levelId = cursor.getString(cursor.getColumnIndex("level_id"));
                    thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumb_id"));
                    String imgUpdate = cursor.getString(cursor.getColumnIndex("img_update"));
                    // With density 2.75 the path segment is 2, giving base + thumb + "/2/" +
                    // imgUpdate; a level_id such as 3 adds "?level=3", while empty or "0" adds
                    // nothing.
                    url = ApiConfig.baseUrl + thumbnailUrl + "/" + (int) density + "/" + imgUpdate;
                    if ((levelId != null) && (!levelId.isEmpty()) && (!levelId.contentEquals("0"))) {
                        url += "?level=" + levelId;
                    }
                    imageLoader.loadWithMode(url, cardViewHolder.thumbView, ResourcesCompat.getDrawable(context.getResources(), R.drawable.card_thumbnail_loading, null), imageWidth, imageHeight, 2);
                }
            } else if ((cardType == 1) && (!loadFirstImage(cardId, cardViewHolder.thumbView))) {

                String url = ApiConfig.baseUrl + thumbnailUrl + "?token=" + token + "&uuid=" + uuid;
                imageLoader.loadWithMode(url, cardViewHolder.thumbView, ResourcesCompat.getDrawable(context.getResources(), R.drawable.card_thumbnail_loading, null), imageWidth, imageHeight, 2);
            }

        } else {
            // Online rows: the list index is the position minus onlineStartPosition, under the
            // stored unwrapped key.
            OnlineCard card = onlineCardsByKey.get(onlineKey).get(position - onlineStartPosition);
            OnlineCardViewHolder cardViewHolder = (OnlineCardViewHolder) holder;
            cardViewHolder.position = position;
            if(this.itemClickListener != null) {
                cardViewHolder.clickListener = this.itemClickListener;
            }
            cardViewHolder.titleView.setText(card.name);
            cardViewHolder.detailView.setText(card.description);
            cardViewHolder.renewButton.setTag(card);
            // Only the first online row shows the section title, and the rest hide it.
            if (position == onlineStartPosition) {
                cardViewHolder.sectionTitleView.setVisibility(View.VISIBLE);
                cardViewHolder.sectionTitleView.setText("Add a new card");
            } else {
                cardViewHolder.sectionTitleView.setVisibility(View.GONE);
            }
            // The default background is reset on every bind because the branches below may switch
            // it to gray.
            cardViewHolder.renewButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_default));
            // Status 1 shows the new marker, 2 the hot marker, and 3 hides the badge and prefixes
            // the title with a warning sign.
            switch (card.onlineStatus) {
                case 0: {
                    cardViewHolder.badgeView.setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    cardViewHolder.badgeView.setVisibility(View.VISIBLE);
                    cardViewHolder.badgeView.setImageResource(R.drawable.marker_new_card);
                    break;
                }
                case 2: {
                    cardViewHolder.badgeView.setVisibility(View.VISIBLE);
                    cardViewHolder.badgeView.setImageResource(R.drawable.marker_hot_card);
                    break;
                }
                case 3: {
                    cardViewHolder.badgeView.setVisibility(View.GONE);
                    cardViewHolder.titleView.setText("\u26A0 " + card.name);
                    break;
                }
            }

            long date = System.currentTimeMillis() / 1000;
            // expireStatus is compared as Unix seconds, like expire_date. When it is within 30
            // days, the expiring badge replaces whatever the status switch set.
            long expiredDate = card.expireStatus;
            boolean isAlmostExpired = expiredDate != 0 && expiredDate > date && expiredDate - date < 30 * 24 * 3600;
            if (isAlmostExpired) {
                cardViewHolder.badgeView.setVisibility(View.VISIBLE);
                cardViewHolder.badgeView.setImageResource(R.drawable.ic_marker_expiring_card);
            }

            // Status 1 is a disabled "Waiting". Status 2 offers renewal (a price or the buy label)
            // only when almost expired, and otherwise a gray open-store button. Status 0 lets
            // self-subscribe cards buy unless full, and other cards get a disabled gray at-store
            // button.
            switch (card.subscribeStatus) {
                case 1: {
                    cardViewHolder.renewButton.setText("Waiting");
                    cardViewHolder.renewButton.setEnabled(false);
                    break;
                }
                case 2: {
                    if (isAlmostExpired) {
                        cardViewHolder.renewButton.setEnabled(true);
                        if (card.price == 0) {
                            cardViewHolder.renewButton.setText(R.string.card_info_button_buy);
                        } else {
                            cardViewHolder.renewButton.setText(AppUtils.formatBaht(context, card.price));
                        }
                    } else {
                        cardViewHolder.renewButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_gray));
                        cardViewHolder.renewButton.setEnabled(true);
                        cardViewHolder.renewButton.setText(context.getString(R.string.store_open));
                    }
                    break;
                }
                case 0: {
                    cardViewHolder.renewButton.setEnabled(true);
                    if (card.selfSubscribe) {
                        if (card.isFull) {
                            cardViewHolder.renewButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_gray));
                            cardViewHolder.renewButton.setEnabled(false);
                            cardViewHolder.renewButton.setText("Full");
                        } else {
                            if (card.price == 0) {
                                cardViewHolder.renewButton.setText(R.string.card_info_button_buy);
                            } else {
                                cardViewHolder.renewButton.setText(AppUtils.formatBaht(context, card.price));
                            }
                        }
                    } else {
                        cardViewHolder.renewButton.setEnabled(false);
                        cardViewHolder.renewButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_gray));
                        cardViewHolder.renewButton.setText(R.string.card_info_button_atstore);
                    }
                    break;
                }
            }

            String imageUrl = card.iconurl;
            // The icon path's "/full" segment is swapped for "/crop"; width and height 0 are
            // passed to the loader.
            imageUrl = imageUrl.replace("/full", "/crop");
            String imageAddress = ApiConfig.baseUrl + imageUrl + "?token=" + token + "&uuid=" + uuid;
            imageLoader.loadWithMode(imageAddress, cardViewHolder.thumbView, context.getResources().getDrawable(R.drawable.card_thumbnail_loading), 0, 0, 2);

            // Binding the last row starts the next page with order + 1. appendOnlineCards sets
            // order to -1 on the last card of a page with fewer than 10 items, and that stops
            // further requests.
            if (position == (getItemCount() - 1)) {

                if (card.order != -1 && callback != null)
                    ((CardlistFragment) callback).loadCardsIfNotEmpty(onlineKey, card.order + 1);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        // The view type comes from getItemViewType: 0 inflates the local card row and any other
        // value the online row.
        if (viewType == 0) {
            v = inflater.inflate(R.layout.item_cards, parent, false);
            return new CardViewHolder(v);
        } else {
            v = inflater.inflate(R.layout.item_online_cards, parent, false);
            return new OnlineCardViewHolder(v);
        }
    }

    /**
     * Replaces the whole list for a key; it is shown only while that key equals the stored
     * onlineKey.
     */
    public void setOnlineCards(String key, List<OnlineCard> cards) {
        onlineCardsByKey.put(key, cards);
        notifyDataSetChanged();
    }

    /**
     * New cards are appended only when the requested order is one past the last stored card's
     * order, so a repeated or out-of-sequence page is dropped. Example: last stored order 4
     * accepts order 5, and a second order 5 request is ignored once the new cards have been added.
     */
    public void appendOnlineCards(String key, List<OnlineCard> cards, int order) {
        List<OnlineCard> previousCards = onlineCardsByKey.get(key);

        if ((previousCards.get(previousCards.size() - 1).order + 1) == order) {

            // A short page (fewer than 10 items) is taken as the final one, and its last card is
            // marked -1 so onBindViewHolder stops paging.
            if (cards.size() < 10)
                cards.get(cards.size() - 1).order = -1;
            previousCards.addAll(cards);
        }
        notifyDataSetChanged();
    }


    /**
     * Written by getItemCount and read by the getters, getItemViewType and onBindViewHolder; -1
     * until an online section has appeared.
     */
    int onlineStartPosition = -1;
    boolean showingOnline = false;

    /**
     * The id equals the position, and holders pass the position as the id to the click listener.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * A tap on the row reports its bound position to the listener; a tap on the pin icon toggles
     * the pin instead.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView thumbView;
        TextView titleView;
        TextView detailView;
        ImageView photoView;
        TextView photoCountView;
        ImageView badgeView;
        ImageView pinView;
        TextView headerView;
        AdapterView.OnItemClickListener clickListener;
        int position;
        private String cardId;
        private int pinState;

        public CardViewHolder(View v) {

            super(v);
            titleView = (TextView) v.findViewById(R.id.item_cards_title);

            detailView = (TextView) v.findViewById(R.id.item_cards_detail);
            thumbView = (ImageView) v.findViewById(R.id.item_cards_image);
            photoView = (ImageView) v.findViewById(R.id.item_card_image_photo);
            photoCountView = (TextView) v.findViewById(R.id.item_card_image_count);
            badgeView = (ImageView) v.findViewById(R.id.item_card_image_badge);
            pinView = (ImageView) v.findViewById(R.id.item_card_pin);

            pinView.setOnClickListener(this);
            headerView = (TextView) v.findViewById(R.id.listHeader);

            v.setOnClickListener(this);
        }

        /**
         * Set during bind so the next pin tap starts from the state shown on screen.
         */
        public void setPin(int pinState, String cardId) {
            this.pinState = pinState;
            this.cardId = cardId;
        }

        @Override
        public void onClick(View v) {
            // The pin check comes first and returns, so a pin tap never also fires the item click.
            if(v.getId() == R.id.item_card_pin){
                pinState = togglePin(pinState, cardId, pinView);
                return;
            }
            // The listener gets a null parent and the position as both position and id.
            if (clickListener != null) clickListener.onItemClick(null, v, position, position);
        }
    }

    /**
     * Serves both the online card row and a layout without a title view, which is treated as a
     * "show all" row that only handles clicks.
     */
    public class OnlineCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView titleView;
        public Button renewButton;

        public ImageView thumbView;
        public TextView detailView;
        public ImageView badgeView;
        public TextView sectionTitleView;
        AdapterView.OnItemClickListener clickListener;
        int position;
        public OnlineCardViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.item_cards_title);

            // A title view marks a full online card row, and its renew button starts out
            // INVISIBLE; otherwise only the showall view gets the click handler.
            if(titleView != null) {
                renewButton = (Button) v.findViewById(R.id.item_card_button_renew);
                renewButton.setVisibility(View.INVISIBLE);
                thumbView = v.findViewById(R.id.item_cards_image);
                detailView = v.findViewById(R.id.item_cards_detail);
                badgeView = (ImageView) v.findViewById(R.id.item_card_image_badge);
                sectionTitleView = v.findViewById(R.id.section_title);

                v.setOnClickListener(this);
            }
            else {
                View showAll = v.findViewById(R.id.showall);
                showAll.setOnClickListener(this);


            }
        }

        @Override
        public void onClick(View v) {
            // Reports the bound position the same way as CardViewHolder, with a null parent view.
            if(clickListener != null)clickListener.onItemClick(null, v, position, position);
        }
    }
}
