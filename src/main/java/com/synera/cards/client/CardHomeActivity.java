/*
 * Shows the home screen of one card. It can also serve as the base for list screens that extend it
 * and turn off the home-only parts through isHomeScreen. The screen holds a tab pager with a
 * bottom navigation bar, a cover and background image, an options menu and a QR scanner. onCreate
 * takes the card id from the intent or the saved state, then either draws the card straight from
 * the CardProvider rows or fetches it with LoadCardTask, whose onCardLoaded callback builds the UI
 * through setupUi. An id starting with "OL" marks an online card; that test in isCardOnline
 * decides which tabs exist, how tab ids map to pager positions and where images come from. Task
 * results in onPostExecute and broadcasts from the receiver registered in onResume are routed to
 * tab fragments found through getFragment.
 */
package com.synera.cards.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.fragments.InformationFragment;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.client.view.HomeScrollingBehavior;
import com.synera.cards.yaowarat.R;

import app.adapter.CardPagerAdapter;
import app.config.ApiConfig;
import app.feed.CardHomeFragment;
import app.feed.CommentFragment;
import app.feed.CouponFragment;
import app.feed.CreditsFragment2;
import app.feed.FeedFragment;
import app.feed.FeedFragment2;
import app.feed.MessageFragment;
import app.feed.PointFragment;
import app.feed.WebFragment;
import app.listener.CardInfoListener;
import app.task.AddPointTicketTask;
import app.task.BaseBundleTask;
import app.task.DeleteCardTask;
import app.task.LoadCardTask;
import app.task.PrivateCardSubscribeTask;
import app.task.SubscribeTask;
import app.task.TicketCardSubscribeTask;
import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.DrawerController;
import app.cards.ImageLoader;
import app.cards.SoftKeyboardPadder;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Objects;

/**
 * Implements the callbacks of the tasks it starts, so LoadCardTask, DeleteCardTask, SubscribeTask
 * and the bundle tasks report straight back into this activity.
 */
public class CardHomeActivity extends BaseAppActivity implements CardInfoListener, InformationFragment.InformationCallback, BaseBundleTask.TaskCallback<Bundle>, DeleteCardTask.DeleteCallback, LoadCardTask.CardListener, SubscribeTask.SubscribeListener {

    /**
     * Tabs in the order of the pager and the bottom bar: a list index is both the pager position
     * and the bottom bar item id. TabItem.tabId is the fixed id (0 home up to 10 QR) that indexes
     * tabIcons and tabTitles. rebuildTabs refills the list while holding a lock on it.
     */
    final ArrayList<TabItem> tabs = new ArrayList<>();
    private Snackbar offlineSnackbar;
    /**
     * Open cursor on the online-card row (subscribed, price, publish). refreshSubscriptionCursor
     * replaces it, onDestroy closes it, and getCardName falls back to it.
     */
    private Cursor subscriptionCursor = null;
    /**
     * Open cursor on the card row with name, category, description and thumbnail. It is left on
     * its first row so getCardName can read it without moving it.
     */
    private Cursor cardInfoCursor = null;
    /**
     * Read only by onCreateOptionsMenu to show or hide the location menu item.
     */
    private boolean locationEnabled = false;
    /**
     * From the "argverify" extra. It makes onCreate open the photo viewer, or start a "verify"
     * load, instead of only showing the card.
     */
    private boolean verifyOnStart = false;
    /**
     * Point amount parsed from the "confirm" extra. getPendingPointArgs hands it out once and then
     * clears it.
     */
    private Integer pendingPoint = null;
    /**
     * From the "onlinestatus" extra or the saved state; getStatus returns it.
     */
    private int onlineStatus = 0;
    public static final int DEFAULT_TAB_ID = 0;

    /**
     * Broadcast action strings read from resources in onCreate. The receiver registered in
     * onResume matches incoming actions against them.
     */
    public String updateAction, logoutAction;

    ContentResolver resolver;
    String[] tabTitles;
    BroadcastReceiver updateReceiver;
    PaymentReceiver paymentReceiver;
    ViewPager viewPager;
    protected CardPagerAdapter cardPagerAdapter;
    private CollapsingToolbarLayout collapsingToolbar;
    private ActionBar actionBar;

    private DrawerController toolbarHelper;

    /**
     * Icons indexed by tab id, parallel to tabTitles built in onCreate. Both arrays have 11
     * entries, so addTab accepts ids 0 to 10.
     */
    int[] tabIcons =
            {
                    R.drawable.ic_home,
                    R.drawable.ic_feed,
                    R.drawable.ic_note,
                    R.drawable.ic_coupon,
                    R.drawable.ic_point,
                    R.drawable.ic_credit,
                    R.drawable.ic_order,
                    R.drawable.ic_info,
                    R.drawable.ic_helpdesk,
                    R.drawable.ic_info,
                    R.drawable.ic_qrscan
            };

    /**
     * pinned holds the card row's "pin" column: 0 when the card is not pinned, otherwise the
     * stored value, which setPinned writes as a Unix time in seconds. tabId is the id of the
     * selected tab, not its position.
     */
    int pinned = 0, tabId = DEFAULT_TAB_ID;
    /**
     * From "notab_flag". When set, setupFragments blocks swiping and hides the bottom bar.
     */
    private boolean noTabs = false;
    /**
     * True for the card home. When false, onCreate, setupUi and onCreateOptionsMenu skip the
     * fullscreen layout, toolbar touch, bottom bar, cover click, drawer and menu.
     */
    protected boolean isHomeScreen = true;

    private CardApiClient apiClient;
    /**
     * Must be non-null once onCreate has read it: isCardOnline calls startsWith on it, and nearly
     * every method goes through that test.
     */
    protected String cardId = null;
    private String qrArg, tid, remark;
    private boolean checkFlag;
    /**
     * Checked by fetchCardData and set by onCardLoaded.
     */
    private boolean resultHandled = false;
    ImageLoader imageLoader;
    private MenuItem locationItem;
    private ImageView coverImage;
    Context context;
    private View badgeView;

    /**
     * Holds the scanned text while the open-it dialog is showing; the dialog's Yes listener reads
     * this field when pressed.
     */
    String pendingQrUrl = "";
    /**
     * Pager positions pushed by pushTabAndGo just before it jumps to another tab.
     */
    Deque<Integer> tabHistory = new ArrayDeque<>();
    private ImageButton dotMenuButton;
    private PopupMenu dotPopupMenu = null;
    boolean qrPending = false;
    public MenuItem starMenuItem;

    /**
     * Id of the card whose home screen is alive, set in onCreate and cleared in onDestroy. It is
     * static, so every instance shares it and the last onCreate wins.
     */
    private static String currentCardId;

    public static void setCurrentHome(String id) {
        currentCardId = null;
    }

    public static String getCurrentCardId() {
        return currentCardId;
    }

    static {
        // Turns on AppCompat's loading of vector drawables through resource references before any
        // instance inflates views or menus that use them.
        AppCompatDelegate
                .setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Set by a back step through the pages; the page listener then records no history.
     */
    boolean navigatingBack = false;

    void onLeaveCardsTab() {
    }

    public void onPageStart() {
    }

    public void onPageEnd() {
    }

    /**
     * The options menu of the card home; the list screens that extend this class have none (0).
     */
    public int getMenuId(int tabPosition) {
        return R.menu.detailcard;
    }

    static void hideBadge(CardHomeActivity self, int position) {
        // Only setupBottomBar creates the badge, so this is a no-op before the bar exists or when
        // there is a single tab.
        if (self.badgeView != null) {
            self.badgeView.setVisibility(View.GONE);
        }
    }

    // Qr Scanner
    private void openQrScanner() {
        // Request code 13320 matches the scan result in onActivityResult. Code 1223 matches
        // onRequestPermissionsResult, which starts the same scanner once permission is granted. If
        // the user has already declined, a snackbar pointing to the settings appears instead of a
        // new request.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(this, QrScannerActivity.class), 13320);
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                AppUtils.showSettingsSnackbar(findViewById(R.id.home_content_block), "For qr scan please allow camera permission", this);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        1223);
            }
        }
    }

    /**
     * Fills the bottom bar from tabs, then opens the tab named by tabId. Tab ids 3, 4, 5, 6 and 8
     * start their list activity instead, and any other id selects its position or shows a toast
     * when the card has no such tab. Item ids are tab positions, so both listeners pass them
     * straight to the pager.
     */
    private void setupBottomBar() {
        int tabSize = tabs.size();
        BottomNavigationView bottomBar = findViewById(R.id.bottom_bar);

        // Checked items use the accent colour and unchecked ones a fixed grey; the text list below
        // is built the same way.
        ColorStateList iconTint = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_checked}
                },
                new int[]{
                        ResourcesCompat.getColor(getResources(), R.color.accent, null),
                        Color.parseColor("#929292")
                });

        ColorStateList textTint = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_checked}
                },
                new int[]{
                        ResourcesCompat.getColor(getResources(), R.color.accent, null),
                        Color.parseColor("#929292")
                });

        bottomBar.setItemIconTintList(iconTint);
        bottomBar.setItemTextColor(textTint);

        bottomBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The item id is the tab's position in tabs, set when the item was added further
                // down.
                int itemPosition = item.getItemId();
                if (viewPager != null) {
                    int tabId = getTabIdAt(item.getItemId());

                    // Tab id 10 is the QR entry. It opens the scanner and returns false, so the
                    // bar keeps its previous selection and the pager does not move.
                    if (tabId == 10) {
                        openQrScanner();
                        return false;
                    }

                    viewPager.setCurrentItem(itemPosition);
                    // Stores the tab id rather than the position, because findTabPosition and
                    // onSaveInstanceState work with ids.
                    CardHomeActivity.this.tabId = tabId;

                    // Closes a keyboard left open by an input on the page being left.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                }
                return true;
            }
        });

        Menu menu = bottomBar.getMenu();
        // Cleared first because setupUi, and so this method, runs again on each card result;
        // without it items would be added twice.
        menu.clear();

        dotMenuButton = findViewById(R.id.dotmenu);
        dotPopupMenu = new PopupMenu(this, dotMenuButton);
        Menu dotmenu = dotPopupMenu.getMenu();

        // Up to five tabs fit in the bar. With more, four stay in the bar and the rest go to the
        // popup: seven tabs put positions 0 to 3 in the bar and 4 to 6 behind the dot button.
        if (tabSize <= 5) {
            dotMenuButton.setVisibility(View.GONE);
        } else {
            dotmenu.clear();

            dotPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemPosition = item.getItemId();
                    if (viewPager != null) {
                        viewPager.setCurrentItem(itemPosition);

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            dotMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A MenuPopupHelper is used so icons can be forced on, letting popup entries
                    // show their tab icons.
                    MenuPopupHelper helper = new MenuPopupHelper(context, (MenuBuilder) dotPopupMenu.getMenu(), dotMenuButton);
                    helper.setForceShowIcon(true);
                    helper.show();
                }
            });

        }

        for (int i = 0; i < tabSize; ++i) {
            TabItem tabItem = tabs.get(i);
            if ((tabSize <= 5 || i < 4)) {
                MenuItem menuitem = menu.add(0, i, 0, tabItem.title).setIcon(tabItem.iconRes);
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                dotmenu.add(0, i, 0, tabItem.title).setIcon(tabItem.iconRes);
            }
        }

        // The menu view is the bar's first child. Reflection clears its private shifting-mode
        // flag. If the field is missing or inaccessible, the exception is dropped and the per-item
        // loop in the same try is skipped, so the bar keeps its default look.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomBar.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShifting(false);
                // Re-applies each item's checked state after its shifting mode changes, so the
                // selected item is drawn as selected.
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {

        } catch (IllegalAccessException e) {

        }

        // A single tab needs no bar. Otherwise the unread badge is attached to the item at
        // position 1, which for an online card (tabs 0, 1, 9, 10) is the feed tab.
        if (tabs.size() < 2) {
            bottomBar.setVisibility(View.GONE);
        } else {
            BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(1);
            if (itemView != null) {
                badgeView = LayoutInflater.from(context)
                        .inflate(R.layout.notification_badge, bottomBar, false);
                badgeView.setVisibility(View.GONE);
                itemView.addView(badgeView);
            }
        }

        // Runs on every call. For an online card started with tab_id 9, findTabPosition gives 2
        // and that item is selected. With tab_id 4 the PointList activity is started and the bar
        // stays on its default item.
        switch (tabId) {
            case 3: {
                Intent intent = new Intent(CardHomeActivity.this, CouponList.class);
                intent.putExtra("card_id", cardId);
                startActivity(intent);
                break;
            }
            case 4: {
                Intent intent = new Intent(CardHomeActivity.this, PointList.class);
                intent.putExtra("card_id", cardId);
                startActivity(intent);
                break;
            }
            case 5: {
                Intent intent = new Intent(CardHomeActivity.this, CreditList.class);
                intent.putExtra("card_id", cardId);
                startActivity(intent);
                break;
            }
            case 6: {
                Intent intent = new Intent(CardHomeActivity.this, ShopList.class);
                intent.putExtra("card_arg", cardId);
                startActivity(intent);
                break;
            }
            case 8: {
                Intent intent = new Intent(CardHomeActivity.this, HelpdeskList.class);
                intent.putExtra("card_id", cardId);
                startActivity(intent);
                break;
            }
            default: {
                int tabPosition = findTabPosition(tabId);

                if (tabPosition == -1) {
                    AppUtils.showCustomToast("You are not member of this card.", this);
                } else {
                    bottomBar.setSelectedItemId(tabPosition);
                }
            }
        }

        // The badge shows exactly when the card row's unread_feeds count is above zero.
        updateUnreadBadge();
    }

    /**
     * Only online cards can expire. expire_date is in seconds and is compared with the current
     * time in seconds; 0 or a missing row means no expiry. For example, expire_date 5000 at time
     * 6000 is expired, while expire_date 0 never is.
     */
    private boolean isCardExpired() {
        long timeNow = System.currentTimeMillis() / 1000;
        long expire_date = 0;

        if (isCardOnline()) {
            Cursor cursor = resolver.query(CardProvider.CARDS_URI,
                    new String[]{"expire_date"}, "card_id LIKE ?",
                    new String[]{cardId}, "card_id asc limit 1");
            if (cursor.moveToNext()) {
                expire_date = cursor.getLong(0);
                cursor.close();
            }
        }

        return isCardOnline() && expire_date > 0 && expire_date < timeNow;
    }

    private void fetchCardData(boolean content, String task) {
        // Once onCardLoaded has run, resultHandled stays true and no further load is started.
        if (!resultHandled) {
            // content and task go to LoadCardTask. The task string comes back in onCardLoaded or
            // onCardError and selects the branch taken there.
            new LoadCardTask(this, cardId, content, task)
                    .execute(0);
        }
    }

    private void setTabLoading(int tabId, boolean loading) {
        // Only pages next to the current one exist, so a null fragment just means there is no
        // spinner to change.
        FeedFragment2 fragment = getTabFragment(tabId);
        if (fragment != null) {
            fragment.showLoading(loading);
        }
    }

    /**
     * Maps a finished task to the tab whose spinner stops: getfeeds with code 0, 1 or 2 goes to
     * tab 1, 2 or 3; msg and postsmsg go to tab 8; addcomments goes to tab 2. code is unboxed only
     * in the getfeeds branch, so other tasks may pass null, but getfeeds needs a non-null code.
     */
    private void hideTabLoading(String task, Integer code) {
        if (task.contentEquals("getfeeds")) {
            if (code == 1) {
                setTabLoading(2, false);
            } else if (code == 2) {
                setTabLoading(3, false);
            } else if (code == 0) {
                setTabLoading(1, false);
            }
        } else if (task.contentEquals("msg")) {
            setTabLoading(8, false);
        } else if (task.contains("addcomments")) {
            setTabLoading(2, false);
        } else if (task.contains("postsmsg")) {
            setTabLoading(8, false);
        }
    }

    private void openPhotoViewer() {
        // Online cards open OnlineCardImageActivity with a slide animation; offline cards open
        // PhotoFullActivity. Both get the id as "cardid".
        if (isCardOnline()) {
            Intent intent = new Intent(CardHomeActivity.this, OnlineCardImageActivity.class);
            Bundle args = new Bundle();
            args.putString("cardid", cardId);
            intent.putExtras(args);
            startActivity(intent);
            overridePendingTransition(R.anim.right_to_left_re,
                    R.anim.right_to_left);
        } else {
            Intent intent = new Intent(CardHomeActivity.this, PhotoFullActivity.class);
            Bundle args = new Bundle();
            args.putString("cardid", cardId);
            intent.putExtras(args);
            startActivity(intent);
        }
    }

    private void refreshTab(int tabId) {
        FeedFragment2 fragment = getTabFragment(tabId);
        if (fragment != null) {
            fragment.onRefresh();
        }
    }

    private void refreshCardNameCursor() {
        // The old cursor is closed before being replaced. moveToNext puts it on the single row
        // (limit 1). With no row it stays past the end, and the later read in getCardName fails
        // and is caught there.
        if (cardInfoCursor != null) {
            cardInfoCursor.close();
        }

        cardInfoCursor = resolver.query(CardProvider.CARDS_URI,
                new String[]{"name",
                        "cat_id",
                        "card_description",
                        "thumb_id"},
                "card_id LIKE ?",
                new String[]{cardId}, "card_id asc limit 1");
        cardInfoCursor.moveToNext();
    }

    /**
     * Picks the cover source. Online cards use buildImageUrl("cover"). Offline cards use their
     * first stored image, ordered by defaultOrder descending then img_order. If there is none, it
     * falls back to the thumbnail path with "crop" turned into "full", plus the session token and
     * device uuid. Nothing happens while imageLoader is null.
     */
    private void loadCover() {
        String src = null;

        if (imageLoader != null) {
            if (isCardOnline()) {
                src = buildImageUrl("cover");
            } else {
                String finalCardId = cardId;
                Cursor cursor = resolver.query(CardProvider.IMAGES_URI,
                        new String[]{"img_url"},
                        "card_id like ? ",
                        new String[]{finalCardId},
                        "defaultOrder desc, img_order asc");

                if (cursor != null && cursor.moveToNext()) {
                    src = cursor.getString(cursor.getColumnIndex("img_url"));
                }

                if (cursor != null) {
                    cursor.close();
                }

                if (src == null) {
                    try {
                        Cursor cardCursor = resolver.query(CardProvider.CARDS_URI,
                                new String[]{"thumb_id"},
                                "card_id LIKE ?",
                                new String[]{finalCardId}, null);
                        if (cardCursor != null && cardCursor.moveToNext()) {
                            try {
                                String imgId = cardCursor
                                        .getString(cardCursor.getColumnIndex("thumb_id"))
                                        .replace("crop", "full");
                                // Needs apiClient, which setupUi creates just before it calls this
                                // method.
                                src = ApiConfig.baseUrl + imgId
                                        + "?token=" + apiClient.getSessionToken()
                                        + "&uuid=" + apiClient.getDeviceUuid();
                                cardCursor.close();
                            } catch (NullPointerException e) {
                                if (cardId.startsWith("TMP")) {
                                    resolver.delete(CardProvider.IMAGES_URI,
                                            " card_id like ?",
                                            new String[]{finalCardId});

                                    resolver.delete(CardProvider.CARDS_URI,
                                            " card_id like ?",
                                            new String[]{finalCardId});

                                    AppUtils.broadcastAction(context,
                                            AppUtils.getStringById(context, R.string.action_update_card));

                                    finish();
                                }

                                cardCursor.close();
                                src = "error";
                            }
                        } else if (cardCursor != null) {
                            cardCursor.close();
                        }
                    } catch (Exception e) {
                        resolver.delete(CardProvider.CARDS_URI,
                                "card_id like ?",
                                new String[]{finalCardId});

                        resolver.delete(CardProvider.IMAGES_URI,
                                "card_id like ?",
                                new String[]{finalCardId});

                        AppUtils.broadcastAction(context,
                                AppUtils.getStringById(context, R.string.action_update_card));

                        finish();
                    }
                }
            }

            // The waiting placeholder stays visible while the image loads, and whenever src is
            // null or cannot be loaded.
            Drawable placeHolder = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cover_waiting, null);
            imageLoader.loadWithDrawable(src, coverImage, placeHolder, 0, 0);
        }
    }

    private void updateUnreadBadge() {
        Cursor cursor = resolver.query(CardProvider.CARDS_URI,
                new String[]{"unread_feeds"},
                "card_id LIKE ?",
                new String[]{cardId}, "card_id asc limit 1");

        int unread = 0;
        if (cursor != null && cursor.moveToNext()) {
            unread = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        if (this.badgeView != null) {
            this.badgeView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the URL of one image type ("cover", "background" or "icon") at a density factor:
     * above 3 gives 4, above 2 gives 3, above 1 gives 2, and anything else gives 1. A density of
     * 2.625 gives 3.
     */
    private String buildImageUrl(String type) {
        String imgUrl;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        int factor = 1;

        if (density > 3) {
            factor = 4;
        } else if (density > 2) {
            factor = 3;
        } else if (density > 1) {
            factor = 2;
        }

        Cursor cursor = getContentResolver().query(CardProvider.CARDS_ONLINE_URI
                , new String[]{"image", "img_updated", "level", "level_id"}
                , "_id like ?", new String[]{cardId}
                , null);

        // With an online row, "full" or "crop" in the stored path becomes the type, and the factor
        // and update stamp are appended. For example, "img/full/5" with type "cover", factor 3 and
        // img_updated "17" gives baseUrl plus "img/cover/5/3/17". "?level=" and level_id are added
        // when level is non-empty.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            imgUrl = ApiConfig.baseUrl + cursor.getString(0).replace("full", type).replace("crop", type)
                    + "/" + factor + "/" + cursor.getString(1);
            String level = cursor.getString(2);
            String levelId = cursor.getString(3);
            if (level != null && !level.isEmpty()) {
                imgUrl = imgUrl + "?level=" + levelId;
            }
            cursor.close();
        } else {
            // Without an online row the URL is built from the id with every "OL" removed: "OL42",
            // type "icon" and factor 2 give baseUrl plus "client/getcardimg/42/icon/2/".
            imgUrl = ApiConfig.baseUrl + "client/getcardimg/" + cardId.replace("OL", "") + "/" + type + "/"
                    + factor + "/";
        }
        return imgUrl;
    }

    private void refreshSubscriptionCursor() {
        // Same close-then-requery pattern as refreshCardNameCursor; with no row the cursor stays
        // past the end.
        if (subscriptionCursor != null) {
            subscriptionCursor.close();
        }

        subscriptionCursor = resolver.query(CardProvider.CARDS_ONLINE_URI,
                new String[]{"subscribed",
                        "price",
                        "publish"},
                "_id LIKE ?",
                new String[]{cardId}, "_id asc limit 1");
        subscriptionCursor.moveToNext();
    }

    /**
     * One tab: the icon resource and title taken from tabIcons and tabTitles at tabId, plus the
     * fixed id itself.
     */
    class TabItem {
        int iconRes;
        String title;
        int tabId;
    }

    private void showOfflineSnackbar() {
        // Only on the debug-shop home screen. An indefinite snackbar asks the user to complete the
        // profile until AppUtils reports it complete. The update_profile broadcast calls this
        // again, which dismisses the snackbar once the profile is done.
        if (AppUtils.isDebugShop(this) && isHomeScreen) {
            boolean isProfileComplete = AppUtils.isProfileComplete(getApplicationContext());
            if (isProfileComplete) {
                if (offlineSnackbar != null && offlineSnackbar.isShown()) {
                    offlineSnackbar.dismiss();
                }
            } else {

                if (findViewById(R.id.myCoordinatorLayout) != null) {

                    offlineSnackbar = Snackbar.make(findViewById(R.id.myCoordinatorLayout), R.string.prevent, Snackbar.LENGTH_INDEFINITE);

                    offlineSnackbar.setActionTextColor(
                            ResourcesCompat.getColor(getResources(),
                                    R.color.white_opaque, null));

                    offlineSnackbar.setAction(android.R.string.ok, new OpenProfileClickListener(this));
                    View sbView = offlineSnackbar.getView();

                    // Removes the default padding and pins the snackbar to the bottom of the
                    // coordinator layout.
                    sbView.setPadding(0, 0, 0, 0);
                    CoordinatorLayout.LayoutParams params =
                            (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
                    params.gravity = Gravity.BOTTOM;

                    sbView.setLayoutParams(params);
                    offlineSnackbar.show();
                }
            }
        }
    }

    private void updateFeedStatus(String feedId, String status, Uri uri) {
        // Sets the status column of every row whose feed_id matches in the given table;
        // onTaskStatus writes "D".
        ContentValues values = new ContentValues();
        values.put("status", status);
        resolver.update(uri,
                values, "feed_id like ?",
                new String[]{feedId});
    }

    /**
     * Stores the "to" timestamp as the fragment's paging point. A page of fewer than 10 rows also
     * makes the fragment reload: length 4 triggers refreshData, while length 10 only stores the
     * timestamp.
     */
    private void updateTabFromBundle(Bundle bundle, int tabId) {
        int pos = findTabPosition(tabId);
        FeedFragment2 fragment = getFragment(pos, FeedFragment2.class);

        if (pos >= 0 && fragment != null) {
            fragment.toTimestamp = bundle.getLong("to");
            if (bundle.getInt("length") < 10) {
                fragment.refreshData();
            }
        }
    }

    private void refreshOverview() {
        // Before any pager exists a full setupUi is needed; after that only the home fragment (tab
        // 0) reloads its card.
        if (cardPagerAdapter == null) {
            setupUi();
        } else {
            CardHomeFragment fragment = getFragment(findTabPosition(0), CardHomeFragment.class);
            if (fragment != null) {
                fragment.reloadCard();
            }
        }
    }

    final void refreshInformationTab() {
        // Same as refreshOverview for the information tab (id 9), which gets the card id again
        // before redrawing.
        if (cardPagerAdapter == null) {
            setupUi();
        } else {
            InformationFragment fragment = getFragment(findTabPosition(9), InformationFragment.class);
            if (fragment != null) {
                fragment.setCardArgs(cardId, true, false);
                fragment.refreshCardView();
            }
        }
    }

    /**
     * Adds a tab only when cond is true. id selects the icon and title, so it must lie in 0 to 10.
     */
    protected void addTab(boolean cond, int id) {
        if (cond) {
            CardHomeActivity.TabItem tab = new CardHomeActivity.TabItem();
            tab.iconRes = tabIcons[id];
            tab.tabId = id;
            tab.title = tabTitles[id];
            tabs.add(tab);
        }
    }

    /**
     * True only when the card row's has_plastic is 1; false when there is no row.
     */
    public boolean hasPlastic() {
        boolean isPlastic = false;
        ContentResolver resolver = getContentResolver();

        Cursor cursor = resolver.query(CardProvider.CARDS_URI,
                new String[]{"has_plastic"},
                "card_id like ? ",
                new String[]{cardId}, null);

        if (cursor != null && cursor.moveToFirst()) {
            isPlastic = cursor.getInt(0) == 1;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isPlastic;
    }

    public boolean matchesCardQr(String uri) {
        if (uri.startsWith("ldcd://")) {
            String[] components = uri.replace("ybatqbpneq:", "")
                    .split(":");
            if (components.length < 3) {
                return false;
            }

            int cardId = Integer.parseInt(components[2].substring(1));
            return this.cardId.contentEquals("OL" + cardId);
        }
        return false;
    }

    /**
     * Builds or rebuilds the whole card UI. onCreate calls it when the card rows are cached, and
     * onCardLoaded calls it after every load, so each step must tolerate running again. Any
     * exception is printed and swallowed, leaving whatever was built up to that point.
     */
    protected void setupUi() {
        try {
            View progressView = findViewById(R.id.activity_home_progress);
            progressView.setVisibility(View.GONE);
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                Drawable upArrow = ContextCompat.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material);
                upArrow.setColorFilter(ContextCompat.getColor(context, R.color.accent), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }

            // Creates a new client on each run; loadCover's fallback reads its session token and
            // device uuid.
            apiClient = new CardApiClient(this, ApiConfig.baseUrlWithoutSlash);
            // Tabs must be rebuilt before the bottom bar and the pager, since both read the tabs
            // list.
            rebuildTabs();

            // The bottom bar belongs to the card home; the list screens that extend this class
            // have none.
            if (isHomeScreen) {
                setupBottomBar();

                CoordinatorLayout.LayoutParams fabParams = (CoordinatorLayout.LayoutParams)
                        findViewById(R.id.create_bar).getLayoutParams();
                fabParams.setBehavior(new HomeScrollingBehavior());
            }

            setupFragments();

            // Title from the cached card row; null when neither cursor yields a name.
            String title = getCardName();
            actionBar.setTitle(title);

            context = this;
            coverImage = findViewById(R.id.iv_cover);

            if (isHomeScreen) {
                findViewById(R.id.v_cover_click).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openPhotoViewer();
                    }
                });
            }

            loadCover(); // <- Load Cover Image.

            final ImageView bgView = findViewById(R.id.home_background);
            // Loads the background into home_background with the home_bg_android placeholder;
            // skipped when the layout has no such view.
            if (bgView != null && imageLoader != null) {
                Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.home_bg_android, null);
                imageLoader.loadWithDrawable(buildImageUrl("background"), bgView, d, 0, 0);
            }

            progressView.setVisibility(View.GONE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Builds the tab pager. The list screens that extend this class add their own fragment
     * instead.
     */
    protected void setupFragments() {
        viewPager = findViewById(R.id.home_viewpager);
        // setupUi runs again on every card result; the keyboard padder and the listeners are
        // attached with the first pager only.
        boolean firstPager = cardPagerAdapter == null;
        if (firstPager) {
            SoftKeyboardPadder padder = new SoftKeyboardPadder(this, viewPager);
            padder.registerLayoutListener();
        }

        // A new adapter on every run, so the pager recreates its pages for the current tabs and
        // card.
        cardPagerAdapter = new CardPagerAdapter(getSupportFragmentManager(), this, cardId);
        if (isCardOnline()) {
            // For an online card, the last tab rebuildTabs adds is the QR entry (id 10), which
            // opens the scanner instead of a page. That is why the count is one less: tabs 0, 1,
            // 9, 10 give 3 pages. An offline card has its single tab as its single page.
            cardPagerAdapter.setPageCount(tabs.size() - 1);
        } else {
            cardPagerAdapter.setPageCount(tabs.size());
        }

        viewPager.setAdapter(cardPagerAdapter);
        // Only pages next to the current one stay created, so getFragment returns null for
        // the rest.
        viewPager.setOffscreenPageLimit(1);
        // Starts on the tab from the intent or saved state; an offline card always lands on
        // position 0.
        viewPager.setCurrentItem(findTabPosition(tabId));
        if (firstPager) {
            viewPager.addOnPageChangeListener(new CardHomePageChangeListener(this));
        }

        if (noTabs) {
            // Consuming every touch event stops the user from swiping between pages.
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            BottomNavigationView bottomBar = (BottomNavigationView) findViewById(R.id.bottom_bar);
            bottomBar.setVisibility(View.GONE);
        }

        View view = findViewById(R.id.home_content_block);
        if (firstPager) {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Log.d("mymy", "changed1:" + viewPager.getHeight());
                }
            });

            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.d("mymy", "changed2:" + viewPager.getHeight());
                }
            });
        }

        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the live fragment at a pager position by the tag "android:switcher:<pager id>:<item
     * id>", the form FragmentPagerAdapter uses for its fragments. Returns null when the pager is
     * not built, no page exists at that tag, or the fragment is of another class.
     */
    protected <T extends Fragment> T getFragment(int index, Class<T> clazz) {
        if (viewPager != null) {
            String tag = "android:switcher:" + viewPager.getId() + ":" + cardPagerAdapter.getItemId(index);
            try {
                return clazz.cast(getSupportFragmentManager().findFragmentByTag(tag));
            } catch (ClassCastException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Considers only ids 0, 1, 2, 9 and 10, in id order. Online cards get 0, 1, 9 and 10
     * (positions 0 to 3); offline cards get only 2.
     */
    protected void rebuildTabs() {
        synchronized (tabs) {
            tabs.clear();
            for (int i = 0, len = tabTitles.length; i < len; ++i) {
                switch (i) {
                    case 0: {
                        addTab(isCardOnline(), i);
                    }
                    break;
                    case 1: {
                        addTab(isCardOnline(), i);
                    }
                    break;
                    case 2: {
                        addTab(!isCardOnline(), i);
                    }
                    break;
                    case 9: {
                        addTab(isCardOnline(), i);
                    }
                    break;
                    case 10: {
                        addTab(isCardOnline(), i);
                    }
                    break;
                }
            }
        }
    }

    protected FeedFragment2 getTabFragment(int id) {
        // Null when the card lacks the tab or its page is not currently created.
        int pos = findTabPosition(id);
        if (pos >= 0) {
            return getFragment(pos, FeedFragment2.class);
        }
        return null;
    }

    public int getTabId() {
        return tabId;
    }

    public String getQrArg() {
        return qrArg;
    }

    /**
     * For an online card, a linear search returns the position or -1 when the tab is absent. For
     * an offline card, every id maps to position 0, its only page.
     */
    public int findTabPosition(int tabId) {
        if (isCardOnline()) {
            for (int i = 0, count = tabs.size(); i < count; ++i) {
                if (tabs.get(i).tabId == tabId) {
                    return i;
                }
            }
            return -1;
        }

        return 0;
    }

    @Override
    public void onDeleted(String id) {
        finish();
    }

    /**
     * Inverse of findTabPosition. pos must be a valid index into tabs, or get throws
     * IndexOutOfBoundsException.
     */
    public int getTabIdAt(int pos) {
        return tabs.get(pos).tabId;
    }

    /**
     * Handles a finished LoadCardTask. "fragmentrefresh" stops the information tab's spinner and
     * reloads the info and home tabs. "verify" acts only when verification was asked for at launch
     * and the card has not expired. Any other task re-queries the online row, may open another
     * screen, and always ends in setupUi.
     */
    @Override
    public void onCardLoaded(String id, boolean result, boolean compatible, String task, final OnlineCard card) {
        // Set first, so fetchCardData starts no further load from here on.
        resultHandled = true;

        if (task.contentEquals("fragmentrefresh")) {
            InformationFragment fragment = getFragment(findTabPosition(9), InformationFragment.class);
            if (fragment != null) {
                fragment.setRefreshing(false);
                fragment.refreshCardView();
            }
            refreshOverview();
        } else if (task.contentEquals("verify")) {

            boolean isExpired = isCardExpired();

            // In the verify branch, a compatible card opens the photo viewer. Otherwise the
            // information screen opens with the membership flag, a toast appears when the user is
            // not a member, and this screen closes.
            if (verifyOnStart && !isExpired) {
                if (compatible) {
                    refreshSubscriptionCursor();
                    openPhotoViewer();
                } else {
                    Intent intent = new Intent(this, InformationActivity.class);
                    intent.putExtra("cardid", id);
                    intent.putExtra("flag", result);
                    startActivity(intent);

                    if (!result) {
                        AppUtils.showCustomToast("You are not member of this card.", this);
                    }
                    finish();
                }
            }
        } else {
            refreshSubscriptionCursor();

            // A compatible card on the home screen also opens WebActivity. An incompatible online
            // card opens the information screen and finishes this one, yet setupUi below still
            // runs in every case.
            if (compatible) {

                if (isHomeScreen) {
                    Intent intent = new Intent(this, WebActivity.class);
                    intent.putExtra("extra.id", id);
                    startActivity(intent);
                }

            } else {
                if (isCardOnline()) {
                    Intent intent = new Intent(this, InformationActivity.class);
                    intent.putExtra("cardid", id);
                    intent.putExtra("flag", result);
                    startActivity(intent);

                    if (!result) {
                        AppUtils.showCustomToast("You are not member of this card.", this);
                    }
                    finish();
                }
            }

            setupUi();
        }

    }

    protected boolean isCardOnline() {
        // Throws NullPointerException while cardId is null.
        return cardId.startsWith("OL");
    }

    /**
     * Asks the user to confirm an SMS subscription in a dialog whose message contains subs_type.
     * OK sends the confirmation through a new client and reports to this activity, passed via
     * context as a SubscribeListener. Cancel calls dismisProgress, which is empty here.
     */
    @Override
    public void confirmSMS(String card_id, String seller_id, String subs_type, final String operator_id) {
        int successContentRes = R.string.MSG_SMS_CONFIRM_MSG;
        String title = getString(R.string.MSG_SMS_CONFIRM_TITLE);
        String message = getString(successContentRes, subs_type);
        String ok = getString(R.string.ok);
        String cancel = getString(R.string.cancel);
        final EditText passwordInput = new EditText(this);
        final String finalSeller_id = seller_id;
        final String finalSubs_type = subs_type;
        // The password input type keeps typed characters hidden.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setView(passwordInput)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CardApiClient apiClient = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
                        apiClient.sendConfirmSms(((SubscribeTask.SubscribeListener) context), card_id, finalSeller_id, operator_id, finalSubs_type);
                    }
                }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dismisProgress();
            }
        }).show();
    }

    public void goToHomeTab() {
        if (viewPager != null) {
            // Animates to the home tab; for an offline card this is always position 0.
            viewPager.setCurrentItem(findTabPosition(0), true);
        }
    }

    /**
     * Reads the name from the card row and falls back to the subscription cursor. Each failed read
     * is printed, and the method returns null when both fail.
     */
    @Override
    public String getCardName() {
        String title = null;

        try {
            title = cardInfoCursor.getString(cardInfoCursor
                    .getColumnIndex("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (title == null) {
            try {
                title = subscriptionCursor.getString(subscriptionCursor
                        .getColumnIndex("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return title;
    }

    public void pushTabAndGo(int tab) {
        if (viewPager != null) {
            // Saves the current position onto tabHistory before animating to the tab's position.
            tabHistory.push(viewPager.getCurrentItem());
            viewPager.setCurrentItem(findTabPosition(tab), true);
        }
    }

    /**
     * One-shot: the first call after launch returns remark, tid and point and clears pendingPoint,
     * so later calls return null.
     */
    @Override
    public Bundle getPendingPointArgs() {
        Bundle bundle = null;

        if (pendingPoint != null) {
            bundle = new Bundle();
            bundle.putString("remark", remark);
            bundle.putString("tid", tid);
            bundle.putInt("point", pendingPoint);
            pendingPoint = null;
        }

        return bundle;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate(Bundle bundle) {
    }

    /**
     * Opens the point list of the given card when the dialog button is pressed.
     * FLAG_ACTIVITY_NO_HISTORY keeps that list out of the back stack once the user leaves it.
     */
    class PointListClickListener implements DialogInterface.OnClickListener {

        private String cardId;

        PointListClickListener(String cardId) {
            this.cardId = cardId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(context, PointList.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("card_id", this.cardId);
            startActivity(intent);
        }
    }

    /**
     * Handles results of the bundle tasks. Each result carries "task" and "status", and nothing
     * happens once the activity is finishing. On success both card cursors are re-queried first,
     * so the fragments refreshed below read updated rows.
     */
    @Override
    public void onPostExecute(Bundle result) {
        String task = result.getString("task");
        // A result without "status" reads as false and takes the failure branch.
        Boolean status = result.getBoolean("status");

        if (!this.isFinishing()) {
            if (status) {
                refreshCardNameCursor();
                refreshSubscriptionCursor();

                if (task.contentEquals("getfeeds")) {
                    hideTabLoading(task, result.getInt("apps"));
                    // "apps" selects the list that changed: 0 updates the feed tab (1), 1 the
                    // notes tab (2) and then the feed, and 2 the coupon tab (3).
                    switch (result.getInt("apps")) {
                        case 0: {
                            refreshTabs(1);
                            updateTabFromBundle(result, 1);
                        }
                        break;
                        case 1: {
                            refreshTabs(2);
                            refreshTabs(1);
                        }
                        break;
                        case 2: {
                            refreshTabs(3);
                            updateTabFromBundle(result, 3);
                        }
                        break;
                    }
                } else if (task.contentEquals("getcoupons")) {
                    setTabLoading(3, false);
                    refreshTabs(3);
                    updateTabFromBundle(result, 3);
                } else if (task.contentEquals("msg")) {
                    hideTabLoading(task, null);
                    refreshTabs(8);

                    MessageFragment fragment = (MessageFragment) getTabFragment(8);
                    if (fragment != null) {
                        // A toTimestamp of 0 means the first page just loaded, so the list scrolls
                        // to its end once. Checking this before storing the new timestamp keeps
                        // later pages from jumping.
                        if (fragment.toTimestamp == 0) {
                            fragment.scrollToOffsetFromEnd(0);
                        }
                        fragment.toTimestamp = result.getLong("timestamp");
                    }
                } else if (task.contentEquals("fullimage")) {
                    hideTabLoading(task, null);
                    Intent intent = new Intent(CardHomeActivity.this, ImageFullActivity.class);
                    Bundle args = new Bundle();
                    args.putString("card_id", cardId);
                    intent.putExtras(args);
                    startActivity(intent);
                } else if (task.contains("addcomments")) {
                    hideTabLoading(task, null);
                    refreshTab(2);
                    refreshTabs(1);

                    if (!isCardOnline()) {
                        refreshTab(1);
                    }

                    // After a comment is sent, the notes tab re-enables sending and clears its
                    // text and pending image.
                    CommentFragment commentFragment = (CommentFragment) getTabFragment(2);
                    if (commentFragment != null) {
                        commentFragment.enableSend();
                        commentFragment.resetPendingImage();
                        commentFragment.clearComposer();
                        commentFragment.updateComposer();
                    }
                } else if (task.contains("Like")) {
                    // Any task whose name contains "Like" only re-queries the feed tab's cursor.
                    notifyFeedLiked();
                } else if (task.contains("postsmsg")) {
                    hideTabLoading(task, null);
                    refreshTab(8);

                    MessageFragment fragment = (MessageFragment) getTabFragment(8);
                    if (fragment != null) {
                        fragment.enableSend();
                        fragment.resetInput();
                        fragment.updateComposer();
                    }
                } else if (task.contains("onlinedescription")) {
                    hideTabLoading(task, null);
                    refreshInformationTab();
                    refreshOverview();
                } else if (result.getString("task").contentEquals("privatecardsub")) {
                    if (result.getBoolean("status") == true) {
                        AppUtils.showErrorDialog("Subscribe success", this);
                    } else {
                        AppUtils.showErrorDialog(result.getString("msg"), CardHomeActivity.this);
                    }
                } else if (result.getString("task").contentEquals("addpointticket")) {
                    if (result.getBoolean("status") == true) {
                        // The card id from the result, not this screen's, goes to the dialog
                        // listener. The message includes the result's "new" value and the card
                        // name.
                        String cardId = result.getString("card_id");
                        String msg = getString(R.string.add_point_success_alert,
                                result.get("new"), getCardName());
                        refreshData();
                        AppUtils.showDialogWithListener(msg, this, new PointListClickListener(cardId));
                    } else {
                        AppUtils.showErrorDialog(result.getString("msg"), CardHomeActivity.this);
                    }

                } else if (result.getString("task").contentEquals("ticketcardsub")) {
                    if (result.getBoolean("status")) {
                        AppUtils.showErrorDialog("Subscribe success", this);
                    } else {
                        AppUtils.showErrorDialog(result.getString("msg"), CardHomeActivity.this);
                    }
                }
            } else {
                // Failure branch. "postsmsg" is tested before the plain "msg" test because it also
                // contains "msg"; a failed message load only stops the message tab's spinner.
                if (task.contains("addcomments")) {
                    AppUtils.showErrorDialog(result.getString("msg"), CardHomeActivity.this);
                    CommentFragment commentFragment = (CommentFragment) getTabFragment(2);
                    if (commentFragment != null) {
                        commentFragment.enableSend();
                        commentFragment.updateComposer();
                    }
                } else if (task.contains("addpointticket")) {
                    AppUtils.showErrorDialog(result.getString("msg"), CardHomeActivity.this);
                } else if (task.contains("postsmsg")) {
                    MessageFragment fragment = (MessageFragment) getTabFragment(8);
                    if (fragment != null) {
                        fragment.enableSend();
                        fragment.updateComposer();
                    }
                } else if (task.contains("getcoupons")) {
                    setTabLoading(3, false);
                } else if (task.contains("msg")) {
                    setTabLoading(8, false);
                }
            }
        }
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onAllFinished() {
    }

    @Override
    public void onAttatchAgain() {
    }

    @Override
    public void createProgress() {
    }

    @Override
    public void dismisProgress() {
    }

    @Override
    public void showConsent(String url) {
    }

    @Override
    public String getCardIconUrl() {
        // Online cards get a density-scaled icon URL; offline cards get null.
        return isCardOnline() ? buildImageUrl("icon") : null;
    }

    @Override
    public void onCardError(String cardId, String task, ResultResponse result) {
        // A failed "fragmentrefresh" only stops the information tab's spinner. Any other failed
        // load shows a toast and closes the screen.
        if (task.contentEquals("fragmentrefresh")) {
            InformationFragment fragment = getFragment(findTabPosition(9), InformationFragment.class);
            if (fragment != null) {
                fragment.setRefreshing(false);
            }
        } else {
            AppUtils.showCustomToast("Cannot load this card", this);
            finish();
        }
    }

    @Override
    public void loadSubscribeSuccess(String result, String failCause) {
        // Opts in with the returned id, then opens WebActivity for that same id.
        CardApiClient apiClient = new CardApiClient(this, ApiConfig.baseUrlWithoutSlash);
        apiClient.optIn(result);

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("extra.id", result);
        startActivity(intent);
    }

    @Override
    public int getStatus() {
        return onlineStatus;
    }

    protected void refreshTabs(int tabId) {
        // Tells the tab's adapter its data changed; skipped when the tab is absent or its page is
        // not created.
        int pos = findTabPosition(tabId);

        try {
            FeedFragment2 fragment = getFragment(pos, FeedFragment2.class);

            if (pos >= 0 && fragment != null) {
                fragment.notifyAdapterChanged();
            }
        } catch (ClassCastException e) {

        }
    }

    /**
     * Handles three request codes: 10220 from PhotoCardEdit, 100, and 13320 from the QR scanner.
     * super is called last for every code, so other result handlers up the chain still see the
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any return from the edit screen, cancelled or not, reloads the cover.
        if (requestCode == 10220) {
            loadCover();
        }

        if (requestCode == 10220 && resultCode == RESULT_OK) {
            // With RESULT_OK, data must be non-null here.
            Bundle b = data.getExtras();
            if (null != b) {
                if (b.getBoolean("finish")) {
                    finish();
                }
            }
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            Bundle b = data.getExtras();
            if (null != b) {
                String uuid = b.getString("url").split("/")[7];
                AppUtils.setUsername(this, uuid);
                if (toolbarHelper != null) {
                    toolbarHelper.refreshUserInfo();
                }
            }
        } else if (requestCode == 13320 && resultCode == RESULT_OK && data != null) {

            Bundle extras = data.getExtras();

            if (extras != null) {
                // The app's own scheme is rewritten to "ldcd", so every prefix test below needs
                // only one form.
                String result = extras.getString("result")
                        .replace(getString(R.string.default_scheme), "ldcd");

                String code = extras.getString("code");

                // A "code" extra starts a point-ticket task with it as the serial, independently
                // of the result handling below, so one scan can trigger both.
                if (code != null) {
                    AddPointTicketTask pointTicketTask = new AddPointTicketTask(this, this);
                    Bundle bundle = new Bundle();
                    bundle.putString("serial", code);
                    bundle.putString("cardId", cardId);
                    pointTicketTask.execute(bundle);
                }

                // Malformed codes, such as missing pieces or non-numeric card numbers, throw
                // inside this try and are reported as "Wrong QR".
                try {
                    if (result != null && !result.isEmpty()) {

                        if (result.startsWith("ldcd://BP") && hasPlastic()) {
                            String[] split = result.split(":");
                            String cardId = split[2].substring(1);
                            int CardId = Integer.valueOf(cardId);
                            String Pin = split[3];

                            Intent i = new Intent(this, BindPlasticActivity.class);
                            Bundle b = new Bundle();

                            if (this.cardId.contentEquals("OL" + CardId)) {
                                b.putString("card_id", "OL" + CardId);
                                b.putString("code", Pin);
                                i.putExtras(b);
                                startActivity(i);
                            } else {
                                AppUtils.showErrorDialog("Invalid Card", context);
                            }
                        } else if (result.startsWith("ldcd://UP")) {
                            // A use-point code for this card opens the point list with the scanned
                            // code as arg_use_qr.
                            if (matchesCardQr(result)) {
                                findTabPosition(4);
                                Intent i = new Intent(this, PointList.class);
                                i.putExtra("card_id", cardId);
                                i.putExtra("arg_use_qr", result);
                                startActivity(i);
                            } else {
                                AppUtils.showErrorDialog("Invalid Card", context);
                            }
                        } else if (result.startsWith("ldcd://ybatqbpneq:UC")
                                || result.startsWith("ldcd://UC")) {

                            // The short UC form is rewritten into the marker form, so
                            // CouponActivity receives one shape of URI; matchesCardQr strips the
                            // marker again for its own check.
                            if (!result.contains("ybatqbpneq")) {
                                result = result.replace("ldcd://UC", "ldcd://ybatqbpneq:UC");
                            }

                            if (matchesCardQr(result)) {

                                Intent intent = new Intent(this, CouponActivity.class);
                                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.setData(Uri.parse(result));
                                startActivity(intent);
                            } else {
                                AppUtils.showErrorDialog("Invalid Card", context);
                            }

                        } else if (result.startsWith("ldcd://UD")) {
                            if (matchesCardQr(result)) {
                                // UD codes are not rewritten. The card number comes from piece 2
                                // without its first character, and the credit id is piece 3.
                                String[] split = result.split(":");
                                String cardId = "OL" + Integer.valueOf(split[2].substring(1));
                                String cdid = split[3];

                                Intent i = new Intent(context, CreditsActivity.class);
                                i.putExtra("cardid", cardId);
                                i.putExtra("cdid", cdid);
                                i.putExtra("code", result);
                                context.startActivity(i);
                            } else {
                                AppUtils.showErrorDialog("Invalid Card", context);
                            }

                        } else if (result.startsWith("ldcd://ybatqbpneq:MC") || result.startsWith("ldcd://MC")) {
                            if (!result.contains("ybatqbpneq")) {
                                result = result.replace("ldcd://MC", "ldcd://ybatqbpneq:MC");
                            }
                            String final_text = result.replace("ldcd://", "");

                            String[] parts = final_text.split(":");

                            String cardNumber = parts[2].substring(1);
                            int CardId = Integer.valueOf(cardNumber);

                            if (this.cardId.contentEquals("OL" + String.valueOf(CardId))) {
                                openPhotoViewer();
                            } else {
                                AppUtils.showErrorDialog("Invalid Card", context);
                            }

                        } else if (result.startsWith("ldcd://ybatqbpneq:PC") || result.startsWith("ldcd://PC:")) {
                            if (!result.contains("ybatqbpneq")) {
                                result = result.replace("ldcd://PC", "ldcd://ybatqbpneq:PC");
                            }

                            String final_text = result.replace("ldcd://", "");

                            String[] parts = final_text.split(":");

                            String cardNumber = parts[2].substring(1);
                            int CardId = Integer.valueOf(cardNumber);
                            String card_id_raw = "OL" + CardId;
                            if (cardId.contentEquals(card_id_raw)) {
                                String Pin = parts[5];
                                String Level = parts[3];
                                AsyncTask<Bundle, Bundle, Bundle> subscribeTask = new PrivateCardSubscribeTask(this, this);
                                Bundle bundle = new Bundle();
                                bundle.putString("CardID", card_id_raw);
                                bundle.putString("otp", Pin);
                                bundle.putString("level", Level);
                                subscribeTask.execute(bundle);
                            } else {
                                AppUtils.showErrorDialog("Invalid Card", context);
                            }

                        } else if (result.startsWith("ldcd://ybatqbpneq:GO") || result.startsWith("ldcd://GO:")) {
                            // recognised, but nothing is done with these codes here

                        } else if (result.startsWith("MT")) {

                            // MT and TK are raw payloads without the scheme, and the serial is the
                            // piece after the first colon: "TK:AB12" gives "AB12".
                            String[] parts = result.split(":");
                            String serial = parts[1];
                            AsyncTask<Bundle, Bundle, Bundle> eventTicketSubscribeTask = new TicketCardSubscribeTask(this, this);
                            Bundle bundle = new Bundle();
                            bundle.putString("serial", serial);
                            eventTicketSubscribeTask.execute(bundle);
                        } else if (result.startsWith("TK")) {
                            String[] parts = result.split(":");
                            String serial = parts[1];

                            AsyncTask<Bundle, Bundle, Bundle> pointTicketTask = new AddPointTicketTask(this, this);
                            Bundle bundle = new Bundle();
                            bundle.putString("serial", serial);
                            bundle.putString("cardId", cardId);
                            pointTicketTask.execute(bundle);

                        } else if (hasPlastic()) {
                            Intent i = new Intent(this, BindPlasticActivity.class);
                            Bundle b = new Bundle();
                            b.putString("card_id", cardId);
                            b.putString("code", result.trim());
                            i.putExtras(b);
                            startActivity(i);
                        } else {
                            // In the debug shop, the app's own install URL is reported as already
                            // installed, and any other text is offered for opening through a
                            // chooser. Elsewhere it is "Wrong QR".
                            if (AppUtils.isDebugShop(this)) {
                                if (result.equalsIgnoreCase(ApiConfig.appUrl + AppUtils.getDebugAppId(this))) {
                                    AppUtils.showErrorDialog("You have already installed the app!", context);
                                } else {
                                    pendingQrUrl = result;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                    builder.setTitle("QR Code")
                                            .setMessage(result + "\n\nDo you want to open it?")
                                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingQrUrl));
                                                    startActivity(Intent.createChooser(intent, "View"));
                                                    dialog.dismiss();
                                                }
                                            }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    builder.show();
                                }
                            } else {
                                AppUtils.showErrorDialog("Wrong QR", context);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                    AppUtils.showErrorDialog("Wrong QR", context);
                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void watingSMS(String paymentCode, String cardId, String status) {
        // Replaces any earlier PaymentReceiver with a new one for incoming SMS at the highest
        // filter priority. It stays registered until the next call or onDestroy.
        AppUtils.scheduleCancelPayment(this);
        if (paymentReceiver != null) {
            unregisterReceiver(paymentReceiver);
        }
        paymentReceiver = new PaymentReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(paymentReceiver, intentFilter);
    }

    @Override
    public void onBackPressed() {
        // Back from any page except the first returns to the first page instead of leaving. The
        // back animation plays in both cases.
        if (viewPager != null && viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, true);
        } else {
            super.onBackPressed();
        }

        overridePendingTransition(R.anim.left_to_right_re,
                R.anim.left_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long t0 = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        imageLoader = ImageLoader.getInstance(this);
        resolver = getContentResolver();
        // Titles indexed by tab id, parallel to tabIcons, and needed before any rebuildTabs call.
        // Index 7 reuses the coupons title.
        tabTitles = new String[]
                {getResources().getString(R.string.tab_home),
                        getResources().getString(R.string.tab_feed),
                        getResources().getString(R.string.tab_notes),
                        getResources().getString(R.string.tab_coupons),
                        getResources().getString(R.string.tab_point),
                        getResources().getString(R.string.tab_credit),
                        getResources().getString(R.string.tab_order),
                        getResources().getString(R.string.tab_coupons),
                        getResources().getString(R.string.tab_helpdesk),
                        getResources().getString(R.string.tab_info),
                        getResources().getString(R.string.action_qr)
                };

        context = this;
        updateAction = getResources().getString(R.string.action_update_card);
        logoutAction = getResources().getString(R.string.action_logout);

        if (isHomeScreen) {
            // The fullscreen layout flags let content draw behind the status bar, which is why the
            // insets listener below grows the collapsing toolbar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        long t1 = System.currentTimeMillis();

        setContentView(R.layout.activity_testandroidtab);
        long t2 = System.currentTimeMillis();

        Toolbar mToolbar = (Toolbar) findViewById(R.id.mToolbar);
        if (isHomeScreen) {
            // On the home screen, pressing the toolbar opens the photo viewer. Returning true on
            // ACTION_DOWN consumes the rest of that gesture.
            mToolbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        openPhotoViewer();
                        return true;
                    }
                    return false;
                }
            });
        }

        final View rootView = findViewById(R.id.coordinatorlayout);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);

        setSupportActionBar(mToolbar);

        ViewCompat.setOnApplyWindowInsetsListener(rootView,
                new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v,
                                                                  WindowInsetsCompat insets) {
                        // The toolbar becomes the top inset plus 96dp: a 63px inset at density
                        // 2.625 gives 63 + 252 = 315px.
                        int top = insets.getSystemWindowInsetTop();
                        int bottom = insets.getStableInsetBottom();

                        Log.d("MainActivity", String.format("%s %s", top, bottom));
                        // apply the fixed height
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) collapsingToolbar.getLayoutParams();
                        lp.height = top + (int) (96 * collapsingToolbar.getContext().getResources()
                                .getDisplayMetrics().density);
                        collapsingToolbar.setLayoutParams(lp);

                        // let the children see the insets, then hand back the original ones
                        ViewCompat.onApplyWindowInsets(v, insets);
                        return insets;
                    }
                });

        long t3 = System.currentTimeMillis();
        actionBar = getSupportActionBar();

        // A fresh start reads the intent. A recreation reads the keys written by
        // onSaveInstanceState, which omit verifyOnStart, qrArg, remark, tid and pendingPoint, so
        // those stay at their defaults after a recreation.
        boolean firstInstance = savedInstanceState == null;

        if (firstInstance) {
            Intent intent = getIntent();
            cardId = intent.getStringExtra("card_id");
            noTabs = intent.getBooleanExtra("notab_flag", false);
            onlineStatus = intent.getIntExtra("onlinestatus", 0);
            // A missing tab_id defaults to 1 (the feed), not DEFAULT_TAB_ID.
            tabId = intent.getIntExtra("tab_id", 1);
            verifyOnStart = intent.getBooleanExtra("argverify", false);
            qrArg = intent.getStringExtra("qrarg");

            String pointStr = intent.getStringExtra("confirm");

            remark = intent.getStringExtra("remark");
            tid = intent.getStringExtra("tid");

            if (pointStr != null) {
                // A non-numeric "confirm" extra throws NumberFormatException here.
                pendingPoint = Integer.valueOf(pointStr);
            }

        } else {
            checkFlag = savedInstanceState.getBoolean("chcekflagarg", false);
            noTabs = savedInstanceState.getBoolean("notab_flag", false);
            cardId = savedInstanceState.getString("card_id");
            onlineStatus = savedInstanceState.getInt("onlinestatus");
            tabId = savedInstanceState.getInt("tab_id");
        }

        refreshCardNameCursor();
        refreshSubscriptionCursor();

        // True when the card is already cached: an online card needs exactly one row in both
        // tables, an offline card one card row.
        boolean isSubcribeOrHd = false;

        if (isCardOnline()) {
            if (cardInfoCursor != null && cardInfoCursor.getCount() == 1 && subscriptionCursor != null
                    && subscriptionCursor.getCount() == 1) {
                isSubcribeOrHd = true;
            }
        } else {
            if (cardInfoCursor != null && cardInfoCursor.getCount() == 1) {
                isSubcribeOrHd = true;
            }
        }

        currentCardId = cardId;

        Cursor cursor = resolver.query(CardProvider.CARDS_URI,
                new String[]{"pin"},
                "card_id LIKE ?",
                new String[]{currentCardId}, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            // Stores the raw pin column. onCreateOptionsMenu later folds a nonzero value to 1
            // through setPinned.
            pinned = cursor.getInt(cursor.getColumnIndex("pin"));
        }
        if (cursor != null) {
            cursor.close();
        }

        // Decision order: an expired card opens the information screen and closes this one. A
        // cached card builds the UI, and also opens the viewer when verification was asked for.
        // Otherwise a LoadCardTask starts with "verify", "checkflag" (checkFlag false, as on a
        // fresh start) or "loadauto", and its result reaches onCardLoaded.
        boolean isExpired = isCardExpired();
        if (isExpired) {

            Intent intent = new Intent(this, InformationActivity.class);
            intent.putExtra("cardid", cardId);
            startActivity(intent);
            finish();
        } else if (isSubcribeOrHd && verifyOnStart && !isExpired) {
            refreshSubscriptionCursor();
            setupUi();
            openPhotoViewer();
        } else if (isSubcribeOrHd) {
            refreshSubscriptionCursor();
            setupUi();
        } else if (verifyOnStart) {
            fetchCardData(true, "verify");
        } else if (!checkFlag && !isSubcribeOrHd) {
            fetchCardData(true, "checkflag");
        } else if (!isSubcribeOrHd) {
            fetchCardData(true, "loadauto");
        }

        if (AppUtils.isDebugShop(this) && isHomeScreen) {
            // The drawer exists only on the debug-shop home screen. onPostCreate, onResume and the
            // home button use it only when present.
            toolbarHelper = new DrawerController(this);
            toolbarHelper.install(LayoutInflater.from(this));
            showOfflineSnackbar();
        }
    }

    /**
     * Inflates the card menu on the home screen only. The menu must contain action_edit, action_qr
     * and action_star, because those items are used without null checks. setPinned(pinned) here
     * only sets the star icon: a stored pin of 5000 is unchanged, so nothing is written, but
     * pinned becomes 1 and the star turns active.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isHomeScreen) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(getMenuId(tabId), menu);

            starMenuItem = menu.findItem(R.id.action_star);
            setPinned(pinned);

            MenuItem edit = menu.findItem(R.id.action_edit);
            locationItem = menu.findItem(R.id.action_location);
            if (locationItem != null) {
                locationItem.setVisible(locationEnabled);
            }

            // Online cards cannot be edited from this screen.
            if (isCardOnline()) {
                edit.setVisible(false);
            }

            MenuItem scan = menu.findItem(R.id.action_qr);

            MenuItem pin = menu.findItem(R.id.action_star);
            // The scan item is hidden in both cases; the pin item is hidden only in the debug
            // shop.
            if (AppUtils.isDebugShop(this)) {
                pin.setVisible(false);
                scan.setVisible(false);
            } else {
                pin.setVisible(true);
                scan.setVisible(false);
            }

            if (!isHomeScreen) {
                pin.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Unregisters both receivers and closes both cursors, setting each field to null so
        // nothing touches a released object afterwards.
        currentCardId = null;

        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }

        if (paymentReceiver != null) {
            unregisterReceiver(paymentReceiver);
            paymentReceiver = null;
        }

        if (cardInfoCursor != null) {
            cardInfoCursor.close();
            cardInfoCursor = null;
        }

        if (subscriptionCursor != null) {
            subscriptionCursor.close();
            subscriptionCursor = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home goes to the drawer helper when one exists, otherwise it finishes with the back
        // animation. Edit starts PhotoCardEdit under 10220. Star toggles between 0 and 1. Every
        // item except home also reaches super.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (toolbarHelper != null) {
                    toolbarHelper.handleOptionsItem(item);
                } else {
                    finish();
                    overridePendingTransition(R.anim.left_to_right_re,
                            R.anim.left_to_right);
                }
                return true;
            case R.id.action_edit:
                Intent intent = new Intent(CardHomeActivity.this, PhotoCardEdit.class);
                Bundle args = new Bundle();
                args.putString("card_id", cardId);
                intent.putExtras(args);
                CardHomeActivity.this.startActivityForResult(intent, 10220);
                break;
            case R.id.action_star:
                if (pinned == 1) {
                    setPinned(0);
                } else {
                    setPinned(1);
                }
                break;
            case R.id.action_qr:
                openQrScanner();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbarHelper != null) {
            toolbarHelper.syncDrawerState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Empty results mean the request was cancelled; they are ignored without calling super.
        // 1235 starts the point tab's scan, and 1223 is the request made by openQrScanner.
        if (grantResults != null && grantResults.length > 0) {

            switch (requestCode) {
                case 1235: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        int pointPos = findTabPosition(4);
                        if (pointPos >= 0) {
                            PointFragment fragment = getFragment(pointPos, PointFragment.class);
                            if (fragment != null) {
                                fragment.startScan();
                            }
                        }
                    } else {
                        AppUtils.showCustomToast(getString(R.string.ask_qr_permission), this);
                    }
                }
                break;

                case 1223: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startActivityForResult(new Intent(this, QrScannerActivity.class), 13320);
                    } else {
                        AppUtils.showCustomToast(getString(R.string.ask_qr_permission), this);
                    }
                }
                break;

                default: {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        AppEventsLogger.activateApp(getApplication());

        // Invalidating the menu makes onCreateOptionsMenu run again, so the star and location
        // items reflect the current state.
        supportInvalidateOptionsMenu();

        if (toolbarHelper != null) {
            toolbarHelper.refreshUserInfo();
        }

        IntentFilter filter = new IntentFilter();

        filter.addAction("updatehelpdesk");
        filter.addAction("updatecoupon");
        filter.addAction("updatepoint");
        filter.addAction("updatecredit");
        filter.addAction("updateinformation");
        filter.addAction("dismiss_point");
        filter.addAction("confirm_point");
        filter.addAction("update_profile");
        filter.addAction(updateAction);
        filter.addAction(logoutAction);
        filter.addCategory(getString(R.string.account_authority));

        // drop the receiver of an earlier resume so only one stays registered
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }

        // Created afresh on each resume, which is why the previous receiver is dropped above.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The welcome screen is started before this screen finishes.
                if (action.contentEquals(logoutAction)) {
                    Activity self = CardHomeActivity.this;
                    Objects.requireNonNull(self);
                    self.startActivity(new Intent(self, WelcomeActivity.class));
                    AppUtils.logout();
                    self.finish();
                } else if (action.contentEquals("updateinformation")) {
                    refreshInformationTab();
                } else if (action.contentEquals("updatecoupon")) {
                    // A coupon update notifies the coupon tab's adapter, reloads that tab from its
                    // first page, and refreshes the feed tab too.
                    refreshTabs(3);

                    int pos = findTabPosition(3);
                    CouponFragment fragment = getFragment(pos, CouponFragment.class);
                    if (fragment != null) {
                        fragment.reloadFromStart();
                    }

                    refreshFeedTab();
                } else if (action.contentEquals(updateAction)) {
                    try {
                        refreshSubscriptionCursor();
                        refreshCardNameCursor();
                        refreshInformationTab();
                        updateUnreadBadge();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (action.contentEquals("updatehelpdesk")) {
                    refreshTabs(8);
                } else if (action.contentEquals("updatepoint")) {
                    refreshData();
                } else if (action.contentEquals("updatecredit")) {
                    int pos = findTabPosition(5);

                    if (pos >= 0) {
                        CreditsFragment2 fragment = getFragment(pos, CreditsFragment2.class);

                        if (fragment != null) {
                            fragment.onRefresh();
                        }
                    }
                } else if (action.contentEquals("confirm_point")) {
                    finish();
                    overridePendingTransition(R.anim.left_to_right_re,
                            R.anim.left_to_right);
                } else if (action.contentEquals("dismiss_point")) {
                    int pos = findTabPosition(4);
                    // The test is pos > 0, so a point tab at position 0, or an absent one (-1), is
                    // skipped. The broadcast must carry extras. A point fragment shows the
                    // message; otherwise a web page at that position reloads.
                    if (pos > 0) {

                        String message = intent.getExtras().getString("msg");

                        try {
                            PointFragment pointFragment = getFragment(pos, PointFragment.class);
                            if (pointFragment != null) {
                                pointFragment.dismissUseDialog(message);
                            } else {
                                WebFragment fragment = getFragment(pos, WebFragment.class);
                                if (fragment != null) {
                                    fragment.reload();
                                }
                            }
                        } catch (ClassCastException e) {

                            try {
                                WebFragment fragment = getFragment(pos, WebFragment.class);
                                if (fragment != null) {
                                    fragment.reload();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }


                    }
                } else if (action.contentEquals("update_profile")) {
                    showOfflineSnackbar();
                }
            }
        };

        // Not exported, so only this app's own broadcasts reach the receiver.
        ContextCompat.registerReceiver(this, updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved only when a card id is known, under the keys onCreate reads back; "chcekflagarg"
        // must stay spelled the same in both places.
        if (cardId != null) {
            savedInstanceState.putString("card_id", cardId);
            savedInstanceState.putInt("onlinestatus", onlineStatus);
            savedInstanceState.putInt("tab_id", tabId);
            savedInstanceState.putBoolean("chcekflagarg", checkFlag);
            savedInstanceState.putBoolean("notab_flag", noTabs);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onTaskStatus(String id, String task) {
        // TASK_FEED marks the feed row "D" and refreshes the feed tab. TASK_COMMENT marks it in
        // both the feeds and comment tables and refreshes the notes and feed tabs. Other ids are
        // ignored.
        if (id.contentEquals("TASK_FEED")) {
            updateFeedStatus(task, "D", CardProvider.FEEDS_URI);

            refreshTabs(1);
        } else if (id.contentEquals("TASK_COMMENT")) {
            updateFeedStatus(task, "D", CardProvider.FEEDS_URI);
            updateFeedStatus(task, "D", CardProvider.COMMENT_FEEDS_URI);

            refreshTabs(2);
            refreshTabs(1);
        }
    }

    /**
     * Fully reloads the feed tab (id 1), while notifyFeedLiked below only re-queries its cursor.
     */
    public void refreshFeedTab() {
        int pos = findTabPosition(1);

        try {
            FeedFragment fragment = getFragment(pos, FeedFragment.class);

            if (pos >= 0 && fragment != null) {
                fragment.onRefresh();
            }
        } catch (ClassCastException e) {

        }
    }

    public void notifyFeedLiked() {
        int pos = findTabPosition(1);

        try {
            FeedFragment fragment = getFragment(pos, FeedFragment.class);

            if (pos >= 0 && fragment != null) {
                fragment.refreshCursor();
            }
        } catch (ClassCastException e) {

        }
    }

    /**
     * Reloads the point tab's history, or reloads the page instead when that position holds a web
     * page.
     */
    protected void refreshData() {
        int pos = findTabPosition(4);

        try {
            PointFragment fragment = getFragment(pos, PointFragment.class);

            if (pos >= 0 && fragment != null) {
                fragment.reloadHistory();
            }
        } catch (ClassCastException e) {
            WebFragment fragment = getFragment(pos, WebFragment.class);

            if (pos >= 0 && fragment != null) {
                fragment.reload();
            }
        }
    }

    /**
     * Writes only when the value differs from the field. Pinning at now = 5000 stores pin 5000,
     * flag "P" and changed 5000; unpinning stores pin 0 and flag "U". The icon and the field
     * change only when the star item exists. The update-card broadcast lets other screens, and
     * this one's receiver, refresh.
     */
    public void setPinned(int pin) {
        boolean changed = pin != pinned;

        if (starMenuItem != null) {
            if (pin == 0) {
                pinned = 0;
                starMenuItem.setIcon(R.drawable.ic_star_menu);
            } else {
                pinned = 1;
                starMenuItem.setIcon(R.drawable.ic_star_active);
            }
        }

        if (changed) {
            ContentValues values = new ContentValues();
            int now = (int) (System.currentTimeMillis() / 1000);
            values.put("changed", now);

            if (pin == 0) {
                values.put("pin", 0);
                values.put("flag", "U");
            } else {
                values.put("pin", now);
                values.put("flag", "P");
            }

            resolver.update(CardProvider.CARDS_URI,
                    values, "card_id like ?", new String[]{cardId});

            Intent intent = new Intent();
            intent.setAction(getString(R.string.action_update_card));
            intent.addCategory(getString(R.string.account_authority));
            sendBroadcast(intent);
        }

    }

}
