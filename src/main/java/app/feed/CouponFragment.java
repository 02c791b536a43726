/*
 * Lists one card's coupons from the content provider, switching between the valid and invalid
 * coupon URIs with a popup filter. queryCoupons builds one cursor that is given both to the
 * adapter and to couponCursor, and onBindItemView reads availability and live-window columns from
 * couponCursor by position to set labels and badges. Refreshes send a GetCouponsTask carrying the
 * card id, a from/to window and a validity flag, and toTimestamp set to -1 stops further fetches
 * until onRefresh or reloadFromStart resets it to 0. onCreate must read ARG_VALID before
 * onCreateView runs the first query.
 */
package app.feed;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;

import app.adapter.FeedAdapter;
import app.cards.AppUtils;
import app.task.GetCouponsTask;

import com.synera.cards.client.CouponActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import java.util.Calendar;

public class CouponFragment extends FeedFragment2 implements FeedAdapter.ItemCallback, View.OnClickListener {
    private Cursor couponCursor;
    /**
     * Chooses the provider URI, is sent to the task as isvalid 1 (true) or 2 (false), and gates
     * the live label in onBindItemView.
     */
    private boolean validOnly = true;
    private TextView filterView;
    /**
     * Set in onCreateView and used by the item click listener to apply the slide transition.
     */
    public Activity activity;

    public CouponFragment() {
        long currentTimeMillis = System.currentTimeMillis() / 1000;
    }

    /**
     * Besides raw columns, the projection makes SQLite compute flags against the current epoch
     * second: is_new when the row was created under 86400 seconds (one day) ago with status 'A';
     * is_expired once now passes expired; is_expiring when expired falls within the next 604800
     * seconds (seven days), status is 'A' and it has not yet expired, so a coupon expiring in
     * three days gets 1; is_used_or_expired when status is not 'A' or it has expired. Rows match
     * the card id, skip status 'D', keep type coupon, newest received first.
     */
    private Cursor queryCoupons() {
        if (validOnly) {
            couponCursor = context.getContentResolver().query(CardProvider.VALID_COUPON_FEEDS_URI,
                    new String[]{"feed_id", "detail", "received", "image_url", "expired", "status", "limited",
                            "(strftime('%s','now') - created < 86400 AND status LIKE 'A' ) as is_new",
                            "(strftime('%s','now') > expired) as is_expired",
                            "(((strftime('%s','now') + 604800)  > expired) AND (status LIKE 'A') AND (strftime('%s','now') <= expired)) as is_expiring",
                            "( (status <> 'A') + ((strftime('%s','now') > expired)) ) > 0 as is_used_or_expired",
                            "avaiable", "live_begin", "created", "duration",
                            "duration_type"},
                    "card_id like ? and status <> 'D' and type like 'coupon'   ",
                    new String[]{cardId}, "received DESC");
        } else {
            // Same projection, selection and order as the valid branch; only the provider URI
            // differs.
            couponCursor = context.getContentResolver().query(CardProvider.INVALID_COUPON_FEEDS_URI,
                    new String[]{"feed_id", "detail", "received", "image_url", "expired", "status", "limited",
                            "(strftime('%s','now') - created < 86400 AND status LIKE 'A' ) as is_new",
                            "(strftime('%s','now') > expired) as is_expired",
                            "(((strftime('%s','now') + 604800)  > expired) AND (status LIKE 'A') AND (strftime('%s','now') <= expired)) as is_expiring",
                            "( (status <> 'A') + ((strftime('%s','now') > expired)) ) > 0 as is_used_or_expired",
                            "avaiable", "live_begin", "created", "duration",
                            "duration_type"},
                    "card_id like ? and status <> 'D' and type like 'coupon'   ",
                    new String[]{cardId}, "received DESC");
        }
        // The result is also kept in couponCursor because onBindItemView reads rows from it directly.
        return couponCursor;
    }

    @Override
    public void notifyAdapterChanged() {
        // The adapter and couponCursor get the same fresh cursor, so bind positions line up with
        // adapter rows.
        adapter.changeCursor(queryCoupons());
        adapter.notifyDataSetChanged();
    }

    /**
     * Left empty so coupon rows get no long-press remove dialog from the base class.
     */
    @Override
    protected void setupItemLongClick() {
    }

    @Override
    protected void startRefresh() {
        // The base call turns on the swipe spinner only when toTimestamp is not -1, matching the
        // check below.
        super.startRefresh();
        Log.d("mymy setRef to", toTimestamp + ";");
        // Example: after disableLoadMore sets toTimestamp to -1, no task is sent and the spinner
        // is switched off instead.
        if (toTimestamp != -1) {
            Bundle bundle = new Bundle();
            bundle.putString("card_id", cardId);
            bundle.putLong("from", 0);
            bundle.putLong("to", toTimestamp);
            bundle.putInt("isvalid", validOnly ? 1 : 2);
            executeTask(bundle, new GetCouponsTask(context, taskListener));
        } else {
            showLoading(false);
        }
    }

    /**
     * The last page has come: further refreshes stop until reloadFromStart.
     */
    public void disableLoadMore() {
        toTimestamp = -1;
        adapter.setLoadingMore(false);
    }

    /**
     * Resetting toTimestamp to 0 lets a list that hit its last page fetch again from the first
     * window.
     */
    public void reloadFromStart() {
        toTimestamp = 0;
        startRefresh();
        adapter.setLoadingMore(false);
    }

    @Override
    public void onLoadMore() {
        // Uses the current toTimestamp, so once paging is disabled this only hides the loading
        // indicator.
        startRefresh();
    }

    @Override
    public void onClick(View view) {
        // Each menu choice refreshes only when it actually changes validOnly; picking the mode
        // already in effect returns true without a refresh.
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().
                inflate(R.menu.filter_coupons, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        int itemId = menuItem.getItemId();
                        // Any item other than coupon_all and coupon_valid returns false, leaving
                        // the click unhandled.
                        if (itemId != R.id.coupon_all) {
                            if (itemId != R.id.coupon_valid) {
                                return false;
                            }
                            // The coupon_valid item turns validOnly off and shows the
                            // filter_coupon_valid text, then refetches from timestamp 0.
                            if (validOnly) {
                                validOnly = false;
                                filterView.setText(getString(R.string.filter_coupon_valid));
                                onRefresh();
                            }
                            return true;
                        }
                        // The coupon_all item turns validOnly back on and shows the
                        // filter_coupon_all text.
                        if (!validOnly) {
                            validOnly = true;
                            filterView.setText(getString(R.string.filter_coupon_all));
                            onRefresh();
                        }
                        return true;
                    }
                });
        popupMenu.show();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getBoolean returns false for a missing key, so arguments without ARG_VALID
            // start on the invalid-coupon list.
            validOnly = arguments.getBoolean("ARG_VALID");
        }
        setTaskName("TASK_COUPON");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // These settings and the cursor must be in place before super.onCreateView, which reads
        // them while building the adapter.
        setLayoutRes(R.layout.fragment_mcoupon);
        setItemLayout(R.layout.item_coupon);
        setAutoRefresh(true);
        setCursor(queryCoupons());
        View rootView = super.onCreateView(layoutInflater, viewGroup, bundle);
        // The adapter exists only after super.onCreateView has run.
        adapter.setCardInfo(listener.getCardIconUrl(), R.drawable.app_comment_active);
        TextView textView = new TextView(getActivity());
        textView.setText("Loading");
        recyclerView.setLoadingView(textView);
        adapter.setItemCallback(this);
        recyclerView.setAdapter(adapter);
        activity = getActivity();
        // Opens CouponActivity with the row's feed id and card id; set below, it replaces the
        // image-viewer click listener the base class installed.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String feedId = (String) adapter.getItem(position);
                Intent intent = new Intent(context, CouponActivity.class);
                intent.putExtra("feedid", feedId);
                intent.putExtra("cardid", cardId);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
            }
        };
        recyclerView.setOnItemClickListener(itemClickListener);
        filterView = (TextView) rootView.findViewById(R.id.tvFilter);

        Drawable defaultDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_filter_results_button);
        filterView.setCompoundDrawablesWithIntrinsicBounds(defaultDrawable, null, null,
                null);
        rootView.findViewById(R.id.filter).setOnClickListener(this);
        // The first fetch starts only when a network type is reported, i.e. the value is not -1.
        if (AppUtils.getNetworkType(getActivity()) != -1) {
            startRefresh();
        }
        return rootView;
    }

    @Override
    public void onRefresh() {
        // Unlike the base onRefresh, this does not call showLoading(true), so the empty-view text
        // is left as it is; the spinner comes from startRefresh.
        toTimestamp = 0;
        Log.d("mymy setRef onrefresh", "coupon");
        startRefresh();
        adapter.setLoadingMore(false);
    }

    @Override
    public View onBindItemView(int i, String str, View view) {
        TextView countView = (TextView) view.findViewById(R.id.coupon_count);
        TextView liveLabel = (TextView) view.findViewById(R.id.live_label);
        ImageView expiredImage = (ImageView) view.findViewById(R.id.item_feed_expired);
        ImageView usedImage = (ImageView) view.findViewById(R.id.item_feed_used);
        ImageView feedImage = (ImageView) view.findViewById(R.id.item_feed_image);
        // With no cursor the view is returned untouched.
        if (couponCursor != null) {
            // This relies on couponCursor holding the same rows, in the same order, as the adapter's
            // cursor.
            couponCursor.moveToPosition(i);
            // Column names must match the projection in queryCoupons, including the spelling
            // "avaiable".
            int available = couponCursor.getInt(couponCursor.getColumnIndex("avaiable"));
            int liveBegin = couponCursor.getInt(couponCursor.getColumnIndex("live_begin"));
            long now = System.currentTimeMillis() / 1000;
            String durationType = couponCursor.getString(couponCursor.getColumnIndex("duration_type"));
            int duration = couponCursor.getInt(couponCursor.getColumnIndex("duration"));
            long liveStart = (long) liveBegin;
            long durationSeconds = (long) duration;
            long liveEnd;
            // For type "S", duration counts seconds: liveBegin 1000 with duration 3600 gives
            // liveEnd 4600.
            if (durationType.contentEquals("S")) {
                liveEnd = liveStart + durationSeconds;
            } else {
                // duration in days: live until 23:59 of the last day
                Calendar instance = Calendar.getInstance();
                instance.setTimeInMillis(liveStart * 1000);
                // Calendar fields 5, 11, 12, 13 and 14 are DAY_OF_MONTH, HOUR_OF_DAY, MINUTE,
                // SECOND and MILLISECOND; duration 1 ends at 23:59:00 local time on the start day,
                // and duration 3 ends two days later at that time.
                instance.add(5, duration - 1);
                instance.set(11, 23);
                instance.set(12, 59);
                instance.set(13, 0);
                instance.set(14, 0);
                liveEnd = instance.getTime().getTime() / 1000;
                Log.d("mymy", "yoyo");
            }
            // The live label shows only in the valid list while liveBegin is set and liveStart <
            // now < liveEnd.
            if (liveBegin <= 0 || liveStart >= now || now >= liveEnd || !validOnly) {
                liveLabel.setVisibility(View.GONE);
            } else {
                liveLabel.setVisibility(View.VISIBLE);
                expiredImage.setVisibility(View.GONE);
                usedImage.setVisibility(View.GONE);
                feedImage.setColorFilter(0);
            }
            // In the valid list, any coupon with liveBegin set also has its expired and used
            // overlays hidden and its color filter cleared, even outside its live window.
            if (liveBegin > 0 && validOnly) {
                expiredImage.setVisibility(View.GONE);
                usedImage.setVisibility(View.GONE);
                feedImage.setColorFilter(0);
            }
            // Badge rule: hidden for 0 or 1, the digit for 2 to 9, and "9+" for 10 or more, so 12
            // shows "9+".
            if (available <= 1) {
                countView.setVisibility(View.GONE);
            } else {
                countView.setVisibility(View.VISIBLE);
                if (available < 10) {
                    countView.setText(String.valueOf(available));
                } else {
                    countView.setText(Html.fromHtml("9+"));
                }
            }
        }
        return view;
    }
}
