/*
 * Shows a card's feed in a RecyclerView backed by content-provider cursors, binds like, comment
 * and share controls on post rows, and sends taps to web, comment, image or browser screens.
 * loadCursor is the hub. It queries the cursor the adapter shows and, for card ids starting with
 * "OL", a second detail cursor over the same rows in the same order. It passes that detail cursor
 * to FeedItemCallback, and through it to the like, comment and share listeners, which all find
 * rows by adapter position. startRefresh downloads new items with GetAppFeedsTask; a like writes
 * its new state to the provider, runs LikeTask and reloads the cursor. onCreateView must run
 * before any binding or click, since it loads the cursors, builds the callback and sets up the
 * adapter's types, layouts and listeners.
 */
package app.feed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.ImageFullViewActivity;
import com.synera.cards.client.MApplication;
import com.synera.cards.client.OnlineCardImageActivity;
import com.synera.cards.client.PhotoFullActivity;
import com.synera.cards.client.TestCommentActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.GridSpacingDecoration;
import com.synera.cards.client.view.LoadmoreTextView;
import com.synera.cards.client.view.ResizableImageView;
import com.synera.cards.yaowarat.R;
import app.adapter.FeedAdapter;
import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.config.ApiConfig;
import app.task.GetAppFeedsTask;
import app.task.LikeTask;

public class FeedFragment extends FeedFragment2 implements RecyclerView.OnItemTouchListener {
    /**
     * Inflated in onCreateView just before attachAdapter, which does nothing while this is still
     * null.
     */
    View coverView;
    /**
     * Wider query over the same rows, filter and order as the adapter cursor, set only for "OL"
     * card ids. The coupon click reads source_id from it by adapter position, and drawCallback
     * holds the same object.
     */
    Cursor  detailCursor;
    protected FeedItemCallback drawCallback;
    public static final int NO_VALUE = 0;
    // Grayscale matrix used to desaturate expired cards and used or expired coupons
    float[] GRAYSCALE_MATRIX ={   0.3f, .3f, .33f, 0, 0,   0.3f, .3f, .33f, 0, 0,    0.3f, .3f, .33f, 0, 0,    0, 0, 0, 1, 0};
    private ColorFilter grayFilter = new ColorMatrixColorFilter(GRAYSCALE_MATRIX);
    /**
     * Set from Firebase Remote Config in onCreateView and sent as the "location" parameter of the
     * all_show, LikeClick, CommentClick and ShareClick analytics events.
     */
    private boolean shareColor =false;

    @Override
    public void notifyAdapterChanged() {
        // Reloads both cursors, gives the new one to the adapter and to the base class, sends the
        // DATA_UPDATED broadcast, and only then redraws every row.
        Cursor queryCursor = loadCursor();
        if(queryCursor != null){
            if(adapter != null){
                adapter.updateCursor(queryCursor);
                setCursor(queryCursor);

                AppUtils.broadcastAction(context,"com.synera.cards.client.DATA_UPDATED");
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    protected void startRefresh() {
        Log.d("mymy update task", toTimestamp+";");
        // When AppUtils.getNetworkType returns -1 the refresh stops before the loading indicator
        // is touched.
        if(AppUtils.getNetworkType(getActivity())==-1)
            return;

        // A toTimestamp of -1 skips the feed download. The spinner is hidden, and only for a debug
        // shop with at least one account of the app's account type is an expedited manual sync
        // requested on the first such account.
        if(toTimestamp==-1){
            showLoading(false);
            if(AppUtils.isDebugShop(getContext())){
                AccountManager am = AccountManager.get(context);
                Account[] accounts = am.getAccountsByType(context
                        .getResources().getString(
                                R.string.account_type));
                if(accounts.length>0){
                    Bundle settingsBundle = new Bundle();
                    settingsBundle.putBoolean(
                            ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    settingsBundle.putBoolean(
                            ContentResolver.SYNC_EXTRAS_MANUAL, true);

                    ContentResolver.requestSync(
                            accounts[0],
                            context.getResources().getString(
                                    R.string.account_authority),
                            settingsBundle);
                }
            }
            return;
        }
        // Past this point a download is always started; onRefresh sets toTimestamp to 0 before
        // calling here, so a pull-to-refresh asks for items from 0 to 0.
        showLoading(true);

        super.startRefresh();
        Log.d("mymy update task", toTimestamp+"");
        // The card_id, from, to and apps keys are what GetAppFeedsTask receives; results go to
        // taskListener.
        Bundle updateData1 = new Bundle();
        updateData1.putString("card_id", cardId);
        updateData1.putLong("from", 0);
        updateData1.putLong("to", toTimestamp);
        updateData1.putInt("apps", 0);
        Log.d("mymy checktask", "update feed task0");
        executeTask(updateData1,new GetAppFeedsTask(context, taskListener));


    }



    /**
     * Returns the cursor the adapter should show and, as a side effect, keeps detailCursor and
     * drawCallback in step with it. drawCallback is created on the first call and re-pointed on
     * later calls, so every listener sees the newest cursor.
     */
    public Cursor loadCursor(){
        Cursor tempCursor ;
        // "OL" ids read FEEDS_URI in pin order; the selection passes cardId as the whole LIKE
        // pattern and leaves out rows whose status is 'D'.
        if (cardId.startsWith("OL")) {
            tempCursor =  context.getContentResolver().query(CardProvider.FEEDS_URI, new String[] {
                            "feed_id", "detail", "created", "image_url" ,"type" }, "card_id like ? and status <> 'D'",
                    new String[] { cardId }, "pin asc");
            // The old detail cursor is closed only after the callback and its three listeners
            // point at the new one, so a click between the two steps never lands on a closed
            // cursor.
            Cursor oldDetailCursor = detailCursor;
            // Same selection and pin order as the query above, so row N here is the item at
            // adapter position N. The extra columns (liked, mliked, counts, link, status, expired,
            // card_id, source_id) feed binding and clicks.
            detailCursor = context.getContentResolver().query(CardProvider.FEEDS_URI, new String[] {"detail", "image_url",
                            "feed_id", "liked", "commented", "like_count", "comment_count","link","mliked","status","expired","card_id","source_id" }, "card_id like ? and status <> 'D'",
                    new String[] { cardId }, "pin asc");
            if(drawCallback!=null){
                drawCallback.setCursor(detailCursor);
            }else{
                drawCallback = new FeedItemCallback(detailCursor);
            }
            if (oldDetailCursor != null) {
                oldDetailCursor.close();
            }
        }else{
            // Other ids read COMMENT_FEEDS_URI newest first and give the callback a null cursor.
            // drawItem then only sets the point, credits and shop icons, and post, point, shop_buy
            // and credits clicks do nothing. detailCursor keeps whatever it held before.
            tempCursor =  context.getContentResolver().query(CardProvider.COMMENT_FEEDS_URI, new String[] {
                            "feed_id", "detail", "created", "image_url" ,"type" }, "card_id like ? and status <> 'D'",
                    new String[] { cardId }, "created desc");
            if(drawCallback!=null){
                drawCallback.setCursor(null);
            }else{
                drawCallback = new FeedItemCallback(null);
            }

        }
        return tempCursor;
    }

    /**
     * Needs coverView from onCreateView. It registers this fragment as the item touch listener
     * before setting the adapter.
     */
    protected void attachAdapter(){
        if(coverView!=null){
            recyclerView.addOnItemTouchListener(this);

            recyclerView.setAdapter(adapter);

        }
    }

    /**
     * Swaps in a freshly loaded cursor through replaceCursor, without the broadcast and full
     * redraw that notifyAdapterChanged adds.
     */
    public void refreshCursor(){
        if(adapter!=null){
            adapter.replaceCursor(loadCursor());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Request 102 is the one the shop_buy click starts. When that screen ends with result 2,
        // checkout opens for this card under request 3478. super is still called for every result.
        if(requestCode == 102 && resultCode == 2){
            Intent openIntent = new Intent(getContext(), CheckoutActivity.class);
            openIntent.putExtra("cardid", cardId);
            openIntent.putExtra("cardname", listener.getCardName());

            startActivityForResult(openIntent,3478);

        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the name is in place before onCreateView can start a refresh.
        setTaskName("TASK_FEED");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The flag is read again on every view creation and copied to analytics as the share_color
        // user property, so events and user property agree.
        if (FirebaseRemoteConfig.getInstance().getBoolean("share_color")) {
            shareColor =true;
            Log.d("myremote", "true");
        } else {
            shareColor =false;
            Log.d("myremote", "false");
        }
        MApplication.analytics.setUserProperty("share_color",String.valueOf(shareColor));
        // Runs before super.onCreateView and before setItemCallback below, so drawCallback already
        // exists when it is given to the adapter.
        setCursor(loadCursor());

        View v = super.onCreateView(inflater, container, savedInstanceState);
        adapter.setFallbackIcon(listener.getCardIconUrl(),R.drawable.app_comment_active);
        coverView = inflater.inflate(R.layout.cover_image,null);
        // Both sides are in seconds. Example: with expire_date 1000 and now 2000 the cover is
        // grayed and not clickable; expire_date 0 counts as no expiry and keeps the click.
        long currentTimestamp = System.currentTimeMillis()/1000;
        long expireDate = 0;
        boolean disablePhoto = false;
        if(cardId.startsWith("OL")) {
            // Only "OL" cards look up an expiry; for any other id disablePhoto stays false and the
            // cover always opens the photo screen.
            Cursor cardCursor = getActivity().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"expire_date"}, "card_id LIKE ?",
                    new String[]{cardId}, "card_id asc limit 1");
            if (cardCursor.moveToNext()) {
                expireDate = cardCursor.getLong(0);
            }
            cardCursor.close();
            disablePhoto = (cardId.startsWith("OL")&&expireDate>0&&expireDate<currentTimestamp);
        }

        if(!disablePhoto){
            recyclerView.setHeaderClickListener(new CoverClickListener());
        }else{
            // Expired online card: show its cover in grayscale
            ResizableImageView cardCoverView = (ResizableImageView)coverView.findViewById(R.id.card_cover);
            cardCoverView.setColorFilter(grayFilter);
        }


        // Eight layouts in the same order as the eight type names below: coupon uses item_coupons,
        // post item_message, message item_feeds, comment item_feeds_comment, and the rest
        // item_feeds.
        Integer[] feedLayouts = new Integer[] { R.layout.item_coupons, R.layout.item_message, R.layout.item_feeds,R.layout.item_feeds_comment,
                R.layout.item_feeds, R.layout.item_feeds, R.layout.item_feeds, R.layout.item_feeds,};



        adapter.setTypes(new String[] { "coupon", "post", "message", "comment", "credits", "point", "shop", "shop_buy", });
        // Only "post" and "message" are passed as true; the other six type names are passed as
        // false.
        adapter.setEnabledTypes(new Boolean[] { false, true, true, false, false, false, false, false });
        adapter.setLayoutIds(feedLayouts);

        // The callback is set and the adapter attached only after types, flags and layouts are
        // configured.
        adapter.setItemCallback(drawCallback);
        attachAdapter();

        Context context = getContext();
        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(context,1, 10, true);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The adapter's type name for the tapped position picks the branch. Each branch
                // that reads a cursor moves it to the same position, which depends on the cursors
                // sharing order with the adapter.
                String type = adapter.getItemType(position);
                if (type.contentEquals("coupon")) {
                    // Starts from the adapter's item value and replaces it with the row's
                    // source_id when the detail cursor has rows. The id is also pushed into an
                    // already open WebActivity through loadCard.
                    String couponID = (String) adapter.getItem(position);
                    if(detailCursor!=null &&detailCursor.getCount()>0) {
                        detailCursor.moveToPosition(position);

                        couponID = detailCursor.getString(detailCursor.getColumnIndex("source_id"));
                    }
                    Intent openIntent = new Intent(getContext(), WebActivity.class);
                    openIntent.putExtra("extra.view", 2);
                    openIntent.putExtra("extra.detail_id", couponID);
                    openIntent.putExtra("extra.id", cardId);
                    if (WebActivity.currentInstance != null) {
                        WebActivity.currentInstance.loadCard(cardId, couponID, 2);
                    }
                    startActivity(openIntent);
                }
                else if (type.contentEquals("point")) {
                    // The row's card_id loses every "OL"; for example "OL123" becomes "123" before
                    // it goes to WebActivity as view 4.
                    Cursor c = drawCallback.getCursor();
                    if(c!=null){
                        c.moveToPosition(position);

                        Intent openIntent = new Intent(getContext(), WebActivity.class);
                        String cardid = c.getString(c.getColumnIndex("card_id")).replace("OL","");
                        openIntent.putExtra("extra.view", 4);
                        openIntent.putExtra("extra.id", cardid);
                        if (WebActivity.currentInstance != null) {
                            WebActivity.currentInstance.loadCard(cardid, null, 4);
                        }
                        startActivity(openIntent);
                    }
                }
                else if (type.contentEquals("shop_buy")) {
                    // Uses this fragment's cardId with "OL" removed, not the row's card_id. It
                    // starts for result 102 so onActivityResult can go on to checkout.
                    Cursor c = drawCallback.getCursor();
                    if(c!=null){
                        c.moveToPosition(position);
                        String orderID = c.getString(c.getColumnIndex("source_id"));
                        String card_id = c.getString(c.getColumnIndex("card_id"));
                        String cardid = cardId.replace("OL","");
                        Intent openIntent = new Intent(getContext(), WebActivity.class);
                        openIntent.putExtra("extra.view", 3);
                        openIntent.putExtra("extra.detail_id", orderID);
                        openIntent.putExtra("extra.id", cardid);
                        if (WebActivity.currentInstance != null) {
                            WebActivity.currentInstance.loadCard(cardid, orderID, 3);
                        }
                        startActivityForResult(openIntent,102);
                    }
                }
                else if (type.contentEquals("credits")) {
                    Cursor c = drawCallback.getCursor();
                    if(c!=null){
                        c.moveToPosition(position);
                        String frag_id = c.getString(c.getColumnIndex("source_id"));
                        String card_id = c.getString(c.getColumnIndex("card_id"));
                        Intent openIntent = new Intent(getContext(), WebActivity.class);
                        // The extra and loadCard both carry the row's card_id as stored.
                        openIntent.putExtra("extra.view", 6);
                        openIntent.putExtra("extra.detail_id", frag_id);
                        openIntent.putExtra("extra.id", card_id);
                        if (WebActivity.currentInstance != null) {
                            WebActivity.currentInstance.loadCard(card_id, frag_id, 6);
                        }
                        startActivity(openIntent);
                    }
                }
                else if (type.contentEquals("post")) {
                    // Passes the hosting card's name from listener, while the comment button looks
                    // the name up by the row's card_id.
                    Cursor c = drawCallback.getCursor();
                    if(c!=null){
                        c.moveToPosition(position);
                        String feedId = c.getString(c.getColumnIndex("feed_id"));
                        String cardid = c.getString(c.getColumnIndex("card_id"));
                        Intent intent = new Intent(FeedFragment.this.context,TestCommentActivity.class);
                        Bundle b = new Bundle();
                        b.putString("pid", feedId);
                        b.putString("cardname", listener.getCardName());
                        b.putString("cardid", cardid);
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                }
                else {
                    // Any other type looks its link up again by feed_id. A link starting with
                    // "http" opens in a browser; any other non-empty link is appended to
                    // ApiConfig.baseUrl and shown full screen; a missing or empty link does
                    // nothing.
                    String feedId = (String) adapter.getItem(position);
                    Cursor cursor = FeedFragment.this.context.getContentResolver().query(CardProvider.FEEDS_URI, new String[] { "link" },
                            "feed_id like ?", new String[] { feedId }, "created desc");
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String link = cursor.getString(0);
                        if(link!=null&&!link.isEmpty()) {
                            if(link.startsWith("http")){
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                startActivity(browserIntent);
                            }else {
                                String cardUrl = ApiConfig.baseUrl+link;
                                if (cardUrl != null) {
                                    Intent intent = new Intent(FeedFragment.this.context,ImageFullViewActivity.class);
                                    Bundle b = new Bundle();
                                    b.putString("cardurl", cardUrl);
                                    intent.putExtras(b);
                                    startActivity(intent);


                                }
                            }
                        }
                    }
                    // Closed on every path, including when the query found no row.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

        // Refreshes at once when the host is CardHomeActivity on tab 1. Any other host throws
        // ClassCastException, which is caught so view creation still returns v.
        try {
            if (((CardHomeActivity)this.context).getTabId() == 1) {
                onRefresh();
            }
        } catch (ClassCastException e) {
        }
        return v;
    }

    /**
     * Set as the header click only for unexpired covers. "OL" cards open OnlineCardImageActivity
     * and others PhotoFullActivity, both with the card id.
     */
    class CoverClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(cardId.startsWith("OL")){
                Intent intent = new Intent(context,OnlineCardImageActivity.class);

                Bundle b = new Bundle();

                b.putString("cardid", cardId);
                intent.putExtras(b);
                startActivity(intent);

            }else{
                Intent intent = new Intent(context,PhotoFullActivity.class);

                Bundle b = new Bundle();

                b.putString("cardid", cardId);
                intent.putExtras(b);
                startActivity(intent);
            }
        }

    }


    /**
     * Binds each row by type. It owns the detail cursor reference and the three shared click
     * listeners, and the like, comment and share views only receive a position or LikeTag so the
     * listeners can find their row.
     */
    class FeedItemCallback implements FeedAdapter.ItemCallback {
        /**
         * Captured once, in seconds, when the callback is built. Coupon expiry is compared with
         * this fixed time rather than the clock at bind time, and loadCursor reuses the callback
         * instead of rebuilding it.
         */
        private final long startTime = System.currentTimeMillis()/1000;
        private Cursor cursor;
        private LikeClickListener likeListener;
        private CommentClickListener commentListener;
        private ShareClickListener shareListener;
        /**
         * Selected state uses main_color and unselected a fixed gray.
         */
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{-android.R.attr.state_selected},
                },
                new int[] {
                        ResourcesCompat.getColor(getResources(), R.color.main_color, null),
                        Color.parseColor("#929292")
                }
        );

        /**
         * All three listeners start with the same cursor; setCursor below keeps them in step
         * whenever loadCursor swaps it.
         */
        public FeedItemCallback(Cursor c) {
            this.cursor = c;
            likeListener = new LikeClickListener(cursor);
            commentListener = new CommentClickListener(cursor);
            shareListener = new ShareClickListener(cursor,(Activity)context);
        }

        public Cursor getCursor() {
            return cursor;
        }

        public void setCursor(Cursor c) {
            this.cursor = c;
            likeListener.setCursor(cursor);
            commentListener.setCursor(cursor);
            shareListener.setCursor(cursor);

        }

        @Override
        public void onRefresh2() {
            startRefresh();
        }



        @Override
        public View drawItem(int position, String type, View view) {
            Log.d("mymy drawCallback:",position+";"+type);
            if(cursor!=null&&cursor.getCount()>0) {
                cursor.moveToPosition(position);
                String cardIdValue = cursor.getString(cursor.getColumnIndex("card_id"));
                Cursor ccursor = getContext().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"name"},
                        "card_id like ?", new String[]{cardIdValue}, null);
                String cardName  = "";
                if(ccursor!= null && ccursor.getCount() >0){
                    ccursor.moveToFirst();
                    cardName = ccursor.getString(0);
                }
                if(ccursor!= null){
                    ccursor.close();
                }
                TextView titleView = (TextView)view.findViewById(R.id.item_feed_title);
                titleView.setText(cardName);
            }

            if (type.contentEquals("post")) {
                if(cursor!=null&&cursor.getCount()>0) {
                    cursor.moveToPosition(position);
                    // A recycled post view keeps its looked-up views in a tag under
                    // R.id.feed_like_button. A new view has them found once, gets its share icon
                    // tinted and stores the holder.
                    FeedViewHolder holder = (FeedViewHolder)view.getTag(R.id.feed_like_button);
                    Bundle params = new Bundle();
                    params.putString("location",String.valueOf(shareColor));
                    MApplication.analytics.logEvent("all_show",params);

                    Button likeView;
                    Button commentView ;
                    ImageButton shareView ;
                    ImageView imageView;
                    TextView commentCountView;
                    TextView likeCountView;
                    if(holder!=null){
                        likeView = holder.likeButton;
                        commentView = holder.commentButton;
                        shareView =  holder.shareButton;
                        imageView = holder.imageView;
                        commentCountView = holder.commentCountView;
                        likeCountView = holder.likeCountView;
                        holder.detailView.setCollapsedLines(4);
                    }else{
                        likeView = (Button) view.findViewById(R.id.feed_like_button);
                        commentView = (Button) view.findViewById(R.id.feed_comment_button);
                        shareView = (ImageButton) view.findViewById(R.id.feed_share_button);
                        shareView.setImageDrawable(AppUtils.getTintedDrawable(getResources(), R.drawable.ic_share_gbutton));

                        imageView =(ImageView)view.findViewById(R.id.item_feed_image);
                        // The like and comment buttons also show their counts
                        likeCountView = (TextView) view.findViewById(R.id.feed_like_button);
                        commentCountView = (TextView) view.findViewById(R.id.feed_comment_button);

                        LoadmoreTextView detailView = (LoadmoreTextView)view.findViewById(R.id.item_feed_detail);



                        holder = new FeedViewHolder();
                        holder.detailView = detailView;
                        holder.commentButton =  commentView;
                        holder.likeButton = likeView;
                        holder.shareButton = shareView;
                        holder.imageView = imageView;
                        holder.commentCountView = commentCountView ;
                        holder.likeCountView = likeCountView;
                        view.setTag(R.id.feed_like_button, holder);
                    }
                    // Both liked reads use the same column; mliked is the local override described
                    // below.
                    int isLike = cursor.getInt(cursor.getColumnIndex("liked"));
                    boolean liked = cursor.getInt(cursor.getColumnIndex("liked")) == 1;
                    int mliked =   cursor.getInt(cursor.getColumnIndex("mliked"));

                    Log.d("mymy liked0",position+":"+isLike+";"+mliked+";"+liked);
                    // mliked: 0 = follow the server's "liked", 1 = unliked locally, 2 = liked locally
                    final boolean isLiked = (mliked == 0 && liked) || mliked == 2;

                    // Each bind sets icon and selected state both ways, so a recycled view never
                    // keeps the previous row's like state.
                    if (isLiked) {
                        likeView.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getTintedDrawable(getResources(), R.drawable.ic_like_cbutton), null, null, null);
                        likeView.setSelected(true);
                    } else {
                        likeView.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getTintedDrawable(getResources(), R.drawable.ic_like_gbutton), null, null, null);
                        likeView.setSelected(false);
                    }
                    String imageUrl =  cursor.getString(cursor.getColumnIndex("image_url"));
                    String url = cursor.getString(cursor.getColumnIndex("link"));
                    Log.d("mymy Imageurl",imageUrl+"");
                    // A click listener is attached only when image_url is longer than one
                    // character and a link is stored. The target is the row's link column, not image_url.
                    if(imageView!=null&&imageUrl!=null&&imageUrl.length()>1&&url!=null) {
                        Log.d("mymy Imageurl ok", imageUrl);
                        imageView.setOnClickListener(new ImageClickListener(url,getActivity()));

                    }
                    // has_commentpost comes from the row's own card, not the fragment's card; a
                    // missing card counts as no comments.
                    String feedCardId = cursor.getString(cursor.getColumnIndex("card_id"));
                    Cursor cardCursor =getActivity().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"has_commentpost"},
                            "card_id LIKE ?", new String[]{feedCardId}, "card_id asc limit 1");
                    boolean hasComment = false;
                    if(cardCursor != null && cardCursor.getCount() > 0){
                        cardCursor.moveToFirst();
                        hasComment = cardCursor.getInt(0)==1;
                    }
                    if(cardCursor != null){
                        cardCursor.close();
                    }
                    Log.d("mymy name",feedCardId+";"+hasComment);


                    // With comments the button gets its commented icon, the row position as its
                    // tag and the comment count. Without comments it is hidden and its count text
                    // cleared.
                    if(hasComment){
                        commentView.setVisibility(View.VISIBLE);
                        boolean commented = cursor.getInt(cursor.getColumnIndex("commented")) == 1;
                        if (commented) {
                            commentView.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getTintedDrawable(getResources(), R.drawable.ic_comment_cbutton), null, null, null);
                            commentView.setSelected(true);
                        } else {
                            commentView.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getTintedDrawable(getResources(), R.drawable.ic_comment_gbutton), null, null, null);
                            commentView.setSelected(false);
                        }
                        commentView.setTag(position);

                        commentView.setOnClickListener(commentListener);
                        setCommentCount(FeedFragment.this,commentCountView, cursor.getInt(cursor.getColumnIndex("comment_count")));

                    }else{
                        commentView.setVisibility(View.GONE);
                        setCommentCount(FeedFragment.this,commentCountView,0);
                    }



                    // Counts of zero or less clear the text; see setLikeCount.
                    setLikeCount(FeedFragment.this,likeCountView, cursor.getInt(cursor.getColumnIndex("like_count")));

                    // The like listener needs both the row position and the view that shows the
                    // count, so a LikeTag carries both instead of a bare position.
                    LikeTag likeTag = new LikeTag();
                    likeTag.countView = likeCountView;
                    likeTag.position = position;
                    likeView.setTag(likeTag);
                    likeView.setOnClickListener(likeListener);
                    shareView.setOnClickListener(shareListener);
                    // The share listener reads this position tag to find its row.
                    shareView.setTag(position);


                    // Hook called only after a post row with a cursor is fully bound.
                    onItemBound(position, cursor, view);
                }
            } else if (type.contentEquals("point")) {
                ImageView iconView = (ImageView)view.findViewById(R.id.item_feed_icon);
                iconView.setImageDrawable(AppUtils.getTintedDrawable(getResources(), R.drawable.ic_point_hilight));
            }else if (type.contentEquals("credits")) {
                ImageView iconView = (ImageView)view.findViewById(R.id.item_feed_icon);
                iconView.setImageDrawable(AppUtils.getTintedDrawable(getResources(), R.drawable.ic_credit_hilight));

            }
            else if(type.contentEquals("coupon")){
                ImageView iconView = (ImageView)view.findViewById(R.id.item_feed_icon);
                ImageView imageView = (ImageView)view.findViewById(R.id.item_feed_image);
                if(cursor!=null&&cursor.getCount()>0) {
                    cursor.moveToPosition(position);
                    // Status "U" is grayed at once; any other status is grayed only when expired.
                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    iconView.setImageDrawable(AppUtils.getTintedDrawable(getResources(), R.drawable.ic_coupon_hilight));
                    // Used ("U") or expired coupons are shown in grayscale
                    if(status.contentEquals("U")){
                        imageView.setColorFilter(grayFilter);
                    }else{
                        long expired =  cursor.getLong(cursor.getColumnIndex("expired"));

                        // Example: expired 1500 with startTime 2000 is gray; expired 0 never
                        // expires and stays in colour.
                        boolean isExpired = (expired>0&&expired<startTime);
                        if(!isExpired){
                            // Every path sets a filter so a recycled image never keeps a gray
                            // filter from another row.
                            imageView.setColorFilter(0);
                        }else{
                            imageView.setColorFilter(grayFilter);
                        }

                    }
                }

            }else if (type.contentEquals("shop") || type.contentEquals("shop_buy")) {
                ImageView iconView = (ImageView)view.findViewById(R.id.item_feed_icon);
                // Shop and shop_buy rows share the order icon tinted with the accent colour.
                Drawable d = ResourcesCompat.getDrawable(iconView.getResources(), R.drawable.ic_order_color, null);

                DrawableCompat.setTint(d, iconView.getResources().getColor(R.color.accent));
                DrawableCompat.setTint(d, iconView.getResources().getColor(R.color.accent));
                iconView.setImageDrawable(d);

            }else{
                // Remaining types clear any filter left on a recycled image, when the layout has
                // an image.
                ImageView imageView = (ImageView)view.findViewById(R.id.item_feed_image);
                if (imageView != null) imageView.setColorFilter(0);
            }
            Log.d("mymy type",position+";"+type);
            return view;
        }


        /**
         * Holds either an absolute link for the browser or a link made from ApiConfig.baseUrl for
         * the full-screen image viewer.
         */
        class ImageClickListener implements View.OnClickListener{
            private Context context;
            private String fullUrl;
            private String url;

            public ImageClickListener(String url, Context context){
                // A link starting with "http" is kept as is; anything else leaves url empty as the
                // marker for the full-screen path and stores baseUrl plus the link.
                if(url.startsWith("http")){
                    this.url=url;
                }else{
                    this.url = "";
                    this.fullUrl = ApiConfig.baseUrl+url;
                }

                this.context = context;
            }

            @Override
            public void onClick(View v) {
                // The viewer opens with a slide animation that needs context to be an Activity;
                // the browser path uses no animation.
                if(url.isEmpty()) {
                    Intent intent = new Intent(context, ImageFullViewActivity.class);
                    Bundle b = new Bundle();
                    b.putString("cardurl", fullUrl);
                    intent.putExtras(b);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
                }else{
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }

            }
        }
    }





    @Override
    public void onRefresh() {
        // Resets the upper bound to 0 so startRefresh passes its -1 check and always downloads.
        toTimestamp = 0;
        startRefresh();

    }

    @Override
    public void onResume() {
        // Reloads the cursors so likes and comments made on other screens show on return. It uses
        // updateCursor with no broadcast or full redraw.
        Cursor queryCursor = loadCursor();
        if(queryCursor != null){
            if(adapter != null){
                adapter.updateCursor(queryCursor);
            }
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Empty here; subclasses may override it.
     */
    protected void initList() {
    }

    /**
     * Empty here; subclasses may override it to add to a post row after drawItem.
     */
    protected void onItemBound(int position, Cursor cursor, View view) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {

        Log.d("mymy touch0", event.getRawX()+";"+event.getRawY());
        if(event.getAction() == MotionEvent.ACTION_UP ){
            Log.d("mymy touch", event.getRawX()+";"+event.getRawY());
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }


    /**
     * Counts of zero or less clear the text but leave visibility as it is; positive counts use the
     * like plural and force the view visible.
     */
    static void setLikeCount(FeedFragment mainFragment,TextView view, int i) {
        Log.d("mymy setlike",i+";");

        if(i<=0){
            view.setText("");
        }else {
            view.setText(mainFragment.getResources().getQuantityString(R.plurals.like, i, i));
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule as setLikeCount with the comment plural, but visibility is never changed here.
     */
    static void setCommentCount(FeedFragment mainFragment,TextView view, int i) {
        Log.d("mymy setlike",i+";");
        if(i<=0){
            view.setText("");
        }else{

            view.setText(mainFragment.getResources().getQuantityString(R.plurals.comment, i, i));
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if(menuVisible&&AppUtils.getNetworkType(getActivity())!=-1){
            startRefresh();
        }

    }

    /**
     * Fields are filled once per new post view. The count views are the like and comment buttons
     * themselves.
     */
    class FeedViewHolder{
        Button likeButton;
        Button commentButton;
        ImageButton shareButton;
        ImageView imageView;
        TextView likeCountView;
        TextView commentCountView;
        LoadmoreTextView detailView;
    }

    /**
     * Shares a post as plain text: the detail as subject and a link built from ApiConfig.baseUrl,
     * "onlinecard/post/" and the feed_id.
     */
    class ShareClickListener implements View.OnClickListener{
        private Cursor cursor;
        private Activity activity;
        public ShareClickListener(Cursor c, Activity a){
            cursor = c;
            activity = a;
        }
        public void setCursor(Cursor c){
            cursor = c;
        }
        @Override
        public void onClick(View v) {
            Bundle params = new Bundle();
            params.putString("location",String.valueOf(shareColor));
            MApplication.analytics.logEvent("ShareClick",params);
            // The tag is the position set in drawItem.
            Integer position = (Integer) v.getTag();
            // Moves the shared cursor to the tapped row. The feed_id read here is the one
            // reported on another thread.
            cursor.moveToPosition(position);

            String detail =cursor.getString(cursor.getColumnIndex("detail"));
            String feedId =   cursor.getString(cursor.getColumnIndex("feed_id"));
            String encodeStr = ApiConfig.baseUrl+"onlinecard/post/"+feedId;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, detail);

            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, encodeStr );
            // Report the share to the server in the background
            final String sharedFeedId = feedId;
            // The share report runs on its own thread, so the share sheet does not wait for it and
            // its outcome is never checked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CardApiClient apiClient = new CardApiClient(activity,ApiConfig.baseUrlWithoutSlash);
                    apiClient.updateFeed(sharedFeedId,"share");
                }
            }).start();
            // ACTION_SEND is started directly, so the system picks how to show the targets.
            startActivity(shareIntent);

        }
    }

    /**
     * Set on the like button in drawItem; countView is the like button itself.
     */
    class LikeTag{
        int position;
        TextView countView;
    }
    /**
     * Toggles a like locally first, then on the server. It writes the new count and mliked to the
     * provider, redraws the button, runs LikeTask and reloads the cursor.
     */
    class LikeClickListener implements View.OnClickListener{

        private Cursor cursor;
        public LikeClickListener(Cursor c){
            cursor = c;
        }
        public void setCursor(Cursor c){
            cursor = c;
        }
        @Override
        public void onClick(View v) {
            Bundle params = new Bundle();
            params.putString("location",String.valueOf(shareColor));
            MApplication.analytics.logEvent("LikeClick",params);
            LikeTag likeTag = (LikeTag)v.getTag();
            int position = likeTag.position;
            Button b = (Button)v;
            TextView countView = likeTag.countView;

            if(cursor!=null) {
                cursor.moveToPosition(position);
                int isLike = cursor.getInt(cursor.getColumnIndex("liked"));
                boolean liked = cursor.getInt(cursor.getColumnIndex("liked")) == 1;
                int mliked =   cursor.getInt(cursor.getColumnIndex("mliked"));
                // Same rule as in drawItem, so the toggle starts from what the user currently
                // sees.
                boolean isLiked = (mliked == 0 && liked) || mliked == 2;

                // stars is like_count plus one. Unliking stores stars-2 (one less than before) and
                // liking stores stars (one more).
                int stars = cursor.getInt(cursor.getColumnIndex("like_count"))+1;
                String feedId =   cursor.getString(cursor.getColumnIndex("feed_id"));
                ContentValues values = new ContentValues();
                Log.d("mymy isLiked",mliked+","+isLiked+";"+isLike+";"+stars);

                if (isLiked) {
                    values.put("like_count", stars-2);
                    // Unliking stores liked as mliked. Example: liked 1, mliked 0 gives mliked 1
                    // (unliked locally); liked 0, mliked 2 gives mliked 0, which follows the
                    // server's 0.
                    values.put("mliked",isLike);
                    setLikeCount(FeedFragment.this,countView, stars-2);
                    b.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getTintedDrawable(getResources(), R.drawable.ic_like_gbutton), null, null, null);
                    b.setSelected(false);
                } else {
                    values.put("like_count", stars);
                    // Liking stores (liked+2)%3. Example: liked 0 gives 2 (liked locally); liked 1
                    // gives 0, which follows the server's 1.
                    values.put("mliked",(isLike+2)%3);
                    setLikeCount(FeedFragment.this,countView, stars);
                    b.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getTintedDrawable(getResources(), R.drawable.ic_like_cbutton), null, null, null);
                    b.setSelected(true);
                }
                // Updates every row whose feed_id matches, before the task is sent, so the reload
                // below already shows the new state.
                context.getContentResolver().update(CardProvider.FEEDS_URI,  values, "feed_id like ? ",
                        new String[] { feedId });
                Bundle taskArgs = new Bundle();
                taskArgs.putString("card_id", cardId);
                taskArgs.putString("feed_id", feedId);
                // Sends the new state, the opposite of what was shown, with this fragment's
                // cardId.
                taskArgs.putBoolean("like", !isLiked);
                Log.d("mymy checktask", "update feed task");
                executeTask(taskArgs,new LikeTask(context, taskListener));
                // loadCursor swaps this listener's cursor too, so the next click reads the updated
                // row.
                adapter.replaceCursor(loadCursor());
            }
        }

    }

    /**
     * Opens the comment screen with the keyboard flag set, using the row's feed_id and card_id and
     * that card's name from the cards table.
     */
    class CommentClickListener implements View.OnClickListener{

        private Cursor cursor;
        public CommentClickListener(Cursor c){
            cursor = c;
        }
        public void setCursor(Cursor c){
            cursor = c;
        }
        @Override
        public void onClick(View v) {
            Bundle params = new Bundle();
            params.putString("location",String.valueOf(shareColor));
            MApplication.analytics.logEvent("CommentClick",params);
            Integer position = (Integer) v.getTag();
            if(cursor!=null) {
                cursor.moveToPosition(position);

                String feedId =   cursor.getString(cursor.getColumnIndex("feed_id"));

                Intent intent = new Intent(context,TestCommentActivity.class);

                String cardid = cursor.getString(cursor.getColumnIndex("card_id"));
                Log.d("mymy name id",cardid);
                Bundle b = new Bundle();
                b.putString("pid", feedId);
                // This local shadows the field from here on; only the local is closed, while the
                // shared cursor stays open for later clicks.
                Cursor cursor =getActivity().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"name"},
                        "card_id LIKE ?", new String[]{cardid}, "card_id asc limit 1");
                // Stays empty when no card row matches; the screen still opens.
                String cardName = "";
                if(cursor != null && cursor.getCount() > 0){
                    cursor.moveToFirst();
                   cardName = cursor.getString(0);
                }
                if(cursor != null){
                    cursor.close();
                }
                Log.d("mymy name",cardid+";"+cardName);
                b.putString("cardname", cardName);
                b.putBoolean("showkeyarg",true);
                b.putString("cardid", cardid);
                intent.putExtras(b);
                startActivity(intent);
            }
        }

    }

}
