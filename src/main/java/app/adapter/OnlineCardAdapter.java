/*
 * RecyclerView adapter that lists online cards from one flat list or from per-category lists,
 * chosen by the current category string. Binding a row fills in title, description, badges,
 * thumbnail and an action button whose label and click behavior follow the card's subscription and
 * expiry state. Binding the last loaded row asks the LoadMoreListener for the next page, and
 * results come back through addCards and setEndReached. Purchases run through a PaymentProcess
 * whose callbacks end in updateSubscription, which rewrites the matching cards and refreshes the
 * list. The context must be an AppCompatActivity for purchases and for result-based navigation.
 */
package app.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.ForgotPasswordActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.utils.PaymentProcess;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.ImageLoader;
import app.config.ApiConfig;
import app.task.SubscribeTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OnlineCardAdapter extends RecyclerView.Adapter implements PaymentProcess.PaymentListener, MyRecyclerView.CardItemClickHost {

    /**
     * When true, getItemCount counts only the flat list plus one footer row, and the first section
     * header reads Featured.
     */
    boolean showAll = false;
    /**
     * End-of-data flag for the flat list; categories keep theirs in categoryEndReached.
     */
    private boolean reachedEnd = false;
    ImageLoader imageLoader;
    private AdapterView.OnItemClickListener itemClickListener;
    public Context context;
    private SubscribeTask.SubscribeListener callback;
    LoadMoreListener loadListener;
    PaymentProcess paymentProcess;
    /**
     * Always this adapter; handed to each PaymentProcess so its results reach onPurchaseStarted,
     * onPaymentSucceeded and onPaymentFailed.
     */
    PaymentProcess.PaymentListener paymentCallback;


    public OnlineCardAdapter(Context context, ArrayList<OnlineCard> _cards, LoadMoreListener loadListener, SubscribeTask.SubscribeListener callback, boolean showAll) {
        this.context = context;
        this.loadListener = loadListener;
        this.showAll = showAll;
        paymentCallback = this;
        mInflater = LayoutInflater.from(this.context);

        // Device id and account token are read once here and appended to each thumbnail URL built
        // in bindCard.
        this.uuid = CardApiClient.getDeviceUuid(context);
        this.token = CardApiClient.getAccountToken(context);
        this.cards = _cards;

        imageLoader = ImageLoader.getInstance(context);
        this.callback = callback;
    }

    /**
     * Pages loaded per category key, extended by addCards; only the current category's entry
     * survives updateSubscription.
     */
    private HashMap<String, ArrayList<OnlineCard>> cardsByCategory = new HashMap<>();
    /**
     * Whether a category has no more pages; bindCard unboxes the entry for the current category.
     */
    private HashMap<String, Boolean> categoryEndReached = new HashMap<>();

    private String uuid;

    private String token;
    private LayoutInflater mInflater;
    ArrayList<OnlineCard> cards;
    /**
     * Flat-list index where nearby cards begin, set by appendNearbyCards; zero means no nearby
     * section header is shown.
     */
    private int nearbyIndex = 0;

    /**
     * Each of the red, green and blue outputs is the same weighted sum of the input channels, and
     * alpha passes through unchanged, so filtered images render in gray.
     */
    float[] colorMatrix = {
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0, 0, 0, 1, 0};

    private ColorFilter grayFilter = new ColorMatrixColorFilter(colorMatrix);

    /**
     * One holder type serves both layouts: card rows, recognized by their title view, and the
     * show-all footer, whose showall view takes the click instead.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public TextView detailView;
        public Button actionButton;
        public ImageView imageView;
        public ImageView badgeView;
        public TextView sectionTitle;

        /**
         * Set in bindCard for card rows and reported as both position and id on click; footer
         * holders never have it assigned.
         */
        int position;
        AdapterView.OnItemClickListener clickListener;

        public CardViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.item_cards_title);

            if (titleView != null) {
                actionButton = itemView.findViewById(R.id.item_card_button_renew);
                imageView = itemView.findViewById(R.id.item_cards_image);
                detailView = itemView.findViewById(R.id.item_cards_detail);
                badgeView = itemView.findViewById(R.id.item_card_image_badge);
                sectionTitle = itemView.findViewById(R.id.section_title);
                itemView.setOnClickListener(this);
            } else {
                itemView.findViewById(R.id.showall).setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(null, v, position, position);
            }
        }
    }

    /**
     * Implemented by the code that fetches pages: load is the offset of the next item wanted and
     * key the category, or null for the flat list; the adapter takes results through addCards and
     * setEndReached.
     */
    public interface LoadMoreListener {
        void loadMore(int load, String key);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with showAll and five cards: the count is six, positions zero to four give type
        // 0 and position five gives type 1, which onCreateViewHolder inflates as the footer.
        if (showAll) {
            if (position < getItemCount() - 1) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Does nothing until a purchase button has created a PaymentProcess; otherwise forwards to the
     * most recent one.
     */
    public void cancelPayment() {
        if (paymentProcess != null) {
            paymentProcess.sendPurchaseSms();
        }
    }

    /**
     * A null key appends to the flat list; a new key stores the given list itself as that
     * category's first page, so later pages for that key are added into that same list object.
     */
    public void addCards(ArrayList<OnlineCard> _cards, String key) {

        if (key == null) {
            cards.addAll(_cards);
        } else {
            if (cardsByCategory.containsKey(key)) {
                cardsByCategory.get(key).addAll(_cards);
            } else {
                cardsByCategory.put(key, _cards);
            }
        }

        // The list is refreshed in every case except when both a key and a current category are
        // set and differ, so a page arriving for a category not on screen is stored without a
        // redraw.
        if (key == null && category == null) {
            this.notifyDataSetChanged();
        } else if (key != null && category == null) {
            this.notifyDataSetChanged();
        } else if (key == null && category != null) {
            this.notifyDataSetChanged();
        } else if (category.contentEquals(key)) {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void onSubscribeClick() {
        // Starts ForgotPasswordActivity with request code 200; the cast requires the context to be
        // an Activity.
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        ((Activity) context).startActivityForResult(intent, 200);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        OnlineCard card;
        CardViewHolder cardView = (CardViewHolder) holder;
        // The footer row binds no card, only the item click listener.
        if (showAll && position == getItemCount() - 1) {
            cardView.clickListener = itemClickListener;
        } else {
            if (category == null || category.isEmpty()) {
                card = cards.get(position);
                bindCard(cardView, card, position);
            } else {
                // Positions beyond the loaded category list are left unbound instead of being
                // indexed.
                if (cardsByCategory.get(category) != null && cardsByCategory.get(category).size() > position) {
                    card = cardsByCategory.get(category).get(position);
                    bindCard(cardView, card, position);
                }
            }
        }
    }

    /**
     * Records the flat-list size before appending, so the first appended card gets the nearby
     * header. Example: with eight cards loaded, nearbyIndex becomes 8 and row 8 shows the header.
     */
    public void appendNearbyCards(ArrayList<OnlineCard> moreCards) {
        nearbyIndex = cards.size();
        this.addCards(moreCards, null);
    }

    public void bindCard(final CardViewHolder cardView, final OnlineCard card, final int position) {
        cardView.position = position;
        if (itemClickListener != null) {
            cardView.clickListener = itemClickListener;
        }
        if (category == null || category.isEmpty()) {
            // Binding the last loaded row requests the next page at its offset. Example: twenty
            // cards loaded, binding position 19 calls loadMore(20, null) unless reachedEnd is set.
            if (position == cards.size() - 1 && loadListener != null && !reachedEnd) {
                loadListener.loadMore(position + 1, null);
            }
        } else {
            // The unboxed flag needs an entry for the current category, which setCategory or
            // setEndReached stores.
            if (position == cardsByCategory.get(category).size() - 1 && loadListener != null && !categoryEndReached.get(category)) {
                loadListener.loadMore(position + 1, category);
            }
        }

        // Recycled holders may still carry a header, so every path sets the header's visibility
        // explicitly.
        if (position == 0) {
            cardView.sectionTitle.setVisibility(View.VISIBLE);
            if (showAll) {
                cardView.sectionTitle.setText("Featured");
            } else {
                cardView.sectionTitle.setText("Results");
            }
        } else {
            if (nearbyIndex > 0 && position == nearbyIndex) {
                cardView.sectionTitle.setVisibility(View.VISIBLE);
                cardView.sectionTitle.setText(R.string.nearby_cards);
            } else {
                cardView.sectionTitle.setVisibility(View.GONE);
            }
        }

        // The title is reset on each bind before the status switch, so the warning prefix added
        // for status 3 does not pile up on reused views.
        cardView.titleView.setText(card.name);
        cardView.detailView.setText(card.description);
        cardView.actionButton.setTag(card);
        // Restores the default background because a recycled holder may still show the gray one
        // set further down.
        cardView.actionButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_default));

        // Status picks the badge: none for 0 and 3, new for 1, hot for 2; status 3 also prefixes a
        // warning sign to the title.
        switch (card.onlineStatus) {
            case 0:
                cardView.badgeView.setVisibility(View.GONE);
                break;
            case 1:
                cardView.badgeView.setVisibility(View.VISIBLE);
                cardView.badgeView.setImageResource(R.drawable.marker_new_card);
                break;
            case 2:
                cardView.badgeView.setVisibility(View.VISIBLE);
                cardView.badgeView.setImageResource(R.drawable.marker_hot_card);
                break;
            case 3:
                cardView.badgeView.setVisibility(View.GONE);
                cardView.titleView.setText("\u26A0 " + card.name);
                break;
        }

        // expireStatus is a unix time in seconds; "expiring" means within the next 30 days
        long now = System.currentTimeMillis() / 1000;
        // Example: now 1,000,000 and expireStatus 2,000,000 leave 1,000,000 seconds, under 86400 *
        // 30 = 2,592,000, so the card is expiring; a zero expireStatus is neither expiring nor
        // expired.
        boolean expiring = card.expireStatus != 0 && card.expireStatus > now && (card.expireStatus - now) < 86400 * 30;
        boolean expired = card.expireStatus != 0 && card.expireStatus < now;

        // Expiry badges are set after the status badge, so they replace it.
        if (expiring) {
            cardView.badgeView.setVisibility(View.VISIBLE);
            cardView.badgeView.setImageResource(R.drawable.ic_marker_expiring_card);
        } else if (expired) {
            cardView.badgeView.setVisibility(View.VISIBLE);
            cardView.badgeView.setImageResource(R.drawable.marker_expired_card);
        }

        if (expired) {
            cardView.imageView.setColorFilter(grayFilter);
        } else {
            // Clearing the filter matters on recycled image views that last showed an expired
            // card.
            cardView.imageView.setColorFilter(0);
        }

        // The three statuses match the payment callbacks: 0 is set by onPaymentFailed, 1 by
        // onPurchaseStarted and 2 by onPaymentSucceeded.
        switch (card.subscribeStatus) {
            case 0:
                cardView.actionButton.setEnabled(true);
                // Cards that cannot be bought in the app get a disabled gray store-only button;
                // full cards get a disabled quota label.
                if (card.selfSubscribe) {
                    if (card.isFull) {
                        cardView.actionButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_gray));
                        cardView.actionButton.setEnabled(false);
                        cardView.actionButton.setText(context.getResources().getString(R.string.card_full_quata));
                    } else {
                        if (card.price == 0) {
                            cardView.actionButton.setText(R.string.card_info_button_buy);
                        } else {
                            cardView.actionButton.setText(AppUtils.formatBaht(context, card.price));
                        }
                        // The handler reads the card from the button tag, which each bind resets,
                        // so a recycled button buys the card it currently shows; the new
                        // PaymentProcess replaces the one cancelPayment would use.
                        cardView.actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                OnlineCard card = (OnlineCard) v.getTag();

                                paymentProcess = new PaymentProcess((AppCompatActivity) context, card, paymentCallback);
                                paymentProcess.confirmSubscribe();
                            }
                        });
                    }
                } else {
                    cardView.actionButton.setEnabled(false);
                    cardView.actionButton.setBackground(context.getResources().getDrawable(R.drawable.btn_item_gray));
                    cardView.actionButton.setText(R.string.card_info_button_atstore);
                }
                break;
            case 1:
                cardView.actionButton.setText("Waiting");
                cardView.actionButton.setEnabled(false);
                break;
            case 2:
                // A subscribed card close to expiry offers the purchase flow again for renewal;
                // otherwise the button opens the card's store page.
                if (expiring) {
                    cardView.actionButton.setEnabled(true);
                    if (card.price == 0) {
                        cardView.actionButton.setText(R.string.card_info_button_buy);
                    } else {
                        cardView.actionButton.setText(AppUtils.formatBaht(context, card.price));
                    }
                    cardView.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OnlineCard card = (OnlineCard) v.getTag();
                            paymentProcess = new PaymentProcess((AppCompatActivity) context, card, paymentCallback);
                            paymentProcess.confirmSubscribe();
                        }
                    });
                } else {
                    Drawable background = context.getResources().getDrawable(R.drawable.btn_item_gray);
                    cardView.actionButton.setBackground(background);
                    cardView.actionButton.setEnabled(true);
                    cardView.actionButton.setText(context.getString(R.string.store_open));

                    cardView.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OnlineCard card = (OnlineCard) v.getTag();
                            // Writes the card into the local online-card provider as subscribed:
                            // update by id first, and insert only when no row matched, so a card
                            // already stored is not added twice.
                            ContentValues values = new ContentValues();
                            values.put("_id", card.id);
                            values.put("name", card.name);
                            values.put("subscribed", "Y");
                            values.put("description", card.description);
                            values.put("price", card.price);
                            values.put("image", card.iconurl);
                            values.put("statusonline", card.onlineStatus);
                            values.put("publish", "Y");
                            values.put("has_helpdesk", 0);
                            int updated = context.getContentResolver().update(CardProvider.CARDS_ONLINE_URI, values, "_id LIKE ?", new String[]{card.id});
                            if (updated < 1) {
                                context.getContentResolver().insert(CardProvider.CARDS_ONLINE_URI, values);
                            }

                            // WebActivity receives only the card id, under extra.id.
                            Intent intent = new Intent(context, WebActivity.class);
                            intent.putExtra("extra.id", card.id);
                            context.startActivity(intent);
                        }
                    });
                }
                break;
        }

        // Thumbnails request the crop variant of the icon path, with the token and uuid as query
        // parameters.
        String iconUrl = card.iconurl.replace("/full", "/crop");
        String imageUrl = ApiConfig.baseUrl + iconUrl + "?token=" + token + "&uuid=" + uuid;
        imageLoader.loadWithMode(imageUrl, cardView.imageView,
                context.getResources().getDrawable(R.drawable.card_thumbnail_loading), 0, 0, 2);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Type 1 only arises in show-all mode, matching getItemViewType.
        if (showAll && viewType == 1) {
            itemView = mInflater.inflate(R.layout.item_showall, parent, false);
        } else {
            itemView = mInflater.inflate(R.layout.item_online_cards, parent, false);
        }
        return new CardViewHolder(itemView);
    }

    public Object getItem(int position) {
        // Falls back to the flat list when no category is set or its list has not loaded yet.
        if (category == null || category.isEmpty() || cardsByCategory.get(category) == null) {
            return cards.get(position);
        } else {
            return cardsByCategory.get(category).get(position);
        }
    }

    @Override
    public int getItemCount() {
        int count;
        if (showAll) {
            // Show-all counts the flat list plus one footer row, whatever category is set.
            count = cards.size() + 1;
        } else {
            if (category == null || category.isEmpty()) {
                count = cards.size();
            } else {
                if (cardsByCategory.containsKey(category)) {
                    count = cardsByCategory.get(category).size();
                } else {
                    // An unknown category counts as empty until its first page arrives.
                    count = 0;
                }
            }
        }
        return count;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    private String category = null;

    /**
     * A null category sets the flat-list flag; any other is stored per category, which bindCard
     * reads when deciding whether to ask for more.
     */
    public void setEndReached(boolean endReached, String category) {
        if (category == null) {
            reachedEnd = endReached;
        } else {
            categoryEndReached.put(category, endReached);
        }
    }

    /**
     * Switching to a category with no pages yet asks for its first page from offset 0 and stores a
     * false end flag for it; a known category or null just redraws from what is stored.
     */
    public void setCategory(String category) {
        this.category = category;
        if (category == null) {
            this.notifyDataSetChanged();
        } else if (!cardsByCategory.containsKey(category)) {

            if (loadListener != null) {
                loadListener.loadMore(0, category);
            } else {
                this.notifyDataSetChanged();
            }
            categoryEndReached.put(category, false);
        } else {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void onPurchaseStarted(String cardId) {
        updateSubscription(cardId, false, 1);
    }

    /**
     * Each matching card gets expireStatus cleared to 0, which removes expiry badges and the gray
     * filter on the next bind.
     */
    public void updateSubscription(String cardId, boolean subscribed, int subscribeStatus) {
        for (OnlineCard card : cards) {
            if (card.id.contentEquals(cardId)) {
                card.isSubscribed = subscribed;
                card.subscribeStatus = subscribeStatus;
                card.expireStatus = 0;
            }
        }

        try {
            // Category lists other than the current one are dropped with their end flags, so
            // setCategory reloads them from offset 0 when selected again; with no current category
            // every list is dropped.
            for (Iterator<Map.Entry<String, ArrayList<OnlineCard>>> iterator = cardsByCategory.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, ArrayList<OnlineCard>> entry = iterator.next();
                String key = entry.getKey();
                if (key.equals(category)) {
                    for (OnlineCard card : cardsByCategory.get(category)) {
                        if (card.id.contentEquals(cardId)) {
                            card.isSubscribed = subscribed;
                            card.subscribeStatus = subscribeStatus;
                            card.expireStatus = 0;
                        }
                    }
                } else {
                    iterator.remove();
                    categoryEndReached.remove(key);
                }
            }

            this.notifyDataSetChanged();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Success marks the card subscribed with status 2; failure returns it to status 0 so it can be
     * bought again.
     */
    @Override
    public void onPaymentSucceeded(String cardId) {
        updateSubscription(cardId, true, 2);
    }

    @Override
    public void onPaymentFailed(String cardId) {
        updateSubscription(cardId, false, 0);
    }
}
