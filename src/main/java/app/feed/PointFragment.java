/*
 * Shows one card's point balance and history, and lets the user spend or add points by scanning QR
 * codes. History comes from loader id 1, optionally filtered by "G" or "U". onLoadFinished updates
 * the balance, label and list, and the unfiltered balance in currentPoint gates later spend
 * requests. Scans start in requestCameraScan with request code 120; onActivityResult then either
 * runs an AddPointTicketTask or parses a spend code and calls showConfirmUse. Confirming a spend
 * runs loader id 3 with a UsePointCallbacks, which also fetches images through Glide before
 * showUseResult shows and saves a receipt. A QR handed in by the host or the arguments waits in
 * pendingQr/pendingQrCode until a successful balance load.
 */
package app.feed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.PointHistoryAdapter;
import app.cards.AppUtils;
import app.listeners.CardNumberWatcher;
import app.listeners.FieldAdvanceWatcher;
import app.task.AddPointTicketTask;
import app.task.BaseBundleTask;
import app.listener.CardInfoListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.OnlineCardImageActivity;
import com.synera.cards.client.QrScannerActivity;
import com.synera.cards.client.RewardActivity;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.CardImageTransformation;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.yaowarat.R;
import com.santalu.widget.MaskEditText;
import app.config.ApiConfig;
import loaders.BalanceHistoryLoader;
import loaders.RequestLoader;
import loaders.StatusCheckLoader;
import util.DebugLog;
import balance.BalanceResult;
import qrcode.QrCodeGenerator;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.text.NumberFormat;
import java.util.List;

/**
 * Serves as the raw callbacks for loader id 1 (balance history) itself; loader ids 2 and 3 use the
 * inner CheckLoaderCallbacks and UsePointCallbacks instead.
 */
public class PointFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener {

    public static final int defaultIndex = 0;
    String cardId;
    Context context;
    View reloadLayout;
    TextView pointText;
    TextView labelText;
    TextView useButton;
    TextView getButton;
    TextView getRewardButton;
    TextView noHistoryText;
    private PopupMenu filterMenu;
    MyRecyclerView historyList;
    PointHistoryAdapter historyAdapter;
    private View rootView;
    Bitmap cardBitmap;
    private View receiptView;
    private String receiptCode;
    private AlertDialog confirmDialog = null;
    /**
     * False until a balance load succeeds; the reward button's click does nothing while it is
     * false.
     */
    boolean canUse = false;
    /**
     * Set by the get and use buttons just before scanning, and read in onActivityResult to choose
     * between adding points and spending them.
     */
    boolean scanForAdd = false;
    /**
     * tid of the confirm dialog opened from the host's pending bundle in onCreateView;
     * dismissUseDialog closes that dialog only for this tid.
     */
    String pendingTid;
    /**
     * Last unfiltered balance; handleQr rejects a spend whose point value is above it.
     */
    int currentPoint;
    AlertDialog useDialog;
    /**
     * A QR waiting to be handled after the next successful balance load, so that currentPoint is
     * known when handleQr checks the point value.
     */
    boolean pendingQr = false;
    String pendingQrCode = null;

    /**
     * Widgets of dialogView, inflated once in onCreateView and reused by the "addin" dialog in
     * UsePointCallbacks.
     */
    MaskEditText thaiIdInput;
    EditText creditFirst;
    EditText creditSecond;
    EditText creditThird;
    ImageView creditPassIcon;
    View dialogView;

    /**
     * Callbacks for loader id 3, built by showConfirmUse before its dialog appears and handed to
     * initLoader when the user confirms.
     */
    UsePointCallbacks pendingUse;
    private SwipeRefreshLayout refreshLayout;

    CardInfoListener cardInfoListener;

    /**
     * Set only when the host activity is a PointList; otherwise no progress is shown during a
     * spend.
     */
    PointList progressListener = null;

    private String qrParam = null;

    /**
     * null for all entries, "G" for received, "U" for used; passed to the history loader as the
     * "filter" argument.
     */
    private String filterType = null;

    /**
     * Processes any returned intent that has data; requestCode and resultCode are only logged. A
     * non-empty "code" extra is handled first, and "result" is used only when there is no code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("zozo qr scaning check", requestCode + ";" + resultCode);

        if (data != null) {

            Bundle extras = data.getExtras();
            String output = null;
            String code = null;

            if (extras != null) {
                output = extras.getString("result");
                code = extras.getString("code");
            }

            if(code != null && !code.isEmpty()){
                // The sixth ':'-separated field becomes mycode only when the code has more than
                // five fields; "a:b:c:d:e:f" gives "f", and a shorter code leaves it empty.
                String[] codearr = code.split(":");

                String mycode = "";

                if(codearr!= null && codearr.length > 5){
                    mycode = codearr[5];
                }

                // When adding, the whole scanned code is sent as the ticket serial, with the
                // fragment's cardId.
                if (scanForAdd) {

                    AddPointTicketTask task = new AddPointTicketTask(getActivity(),
                            (BaseBundleTask.TaskCallback)
                                    getActivity());
                    Bundle arg = new Bundle();
                    arg.putString("serial", code);
                    arg.putString("cardId", cardId);
                    task.execute(arg);

                } else {

                    Log.d("zozo qr scaning check3 member", "yoyo");
                    // Removes every "OL" from cardId, so the check below rebuilds and compares it:
                    // "OL171" gives "171", and "OL171" matches again.
                    String mycardElement = cardId.replace("OL", "");


                    DebugLog.d(new StringBuilder().append("Code").append(";").append(mycardElement).append(";"),
                            cardId, "zozo qr scaning check4 remark");

                    // The spend below always uses the point value -1, so any balance of -1 or more
                    // passes this check.
                    if (-1 <= currentPoint) {

                        if (cardId.contentEquals("OL" + mycardElement)) {
                            String cardNumber = cardId;
                            // Looks up the card name by card_id; the first row's name is used, and
                            // it stays empty when no row matches.
                            Cursor cardCursor = getActivity().getContentResolver().query(CardProvider.CARDS_URI,
                                    new String[]{"name"},
                                    " card_id like ? ",
                                    new String[]{cardNumber},
                                    null
                            );

                            String cardName = "";

                            if(cardCursor!= null && cardCursor.getCount() > 0){
                                cardCursor.moveToFirst();
                                cardName = cardCursor.getString(0);
                            }
                            if (cardCursor != null) {
                                cardCursor.close();
                            }

                            // The whole scanned code travels as the tid, "Code" as the dialog
                            // title, mycode as the remark and the card name as the category.
                            showConfirmUse(-1, code, mycardElement, "Code", mycode, cardName);

                        } else {

                            AppUtils.showErrorDialog("Wrong Card", getActivity());
                        }
                    } else {

                        AppUtils.showErrorDialog(
                                context.getString(R.string.not_enough_point),
                                getActivity());
                    }
                }

            }else if (output != null) {
                if (scanForAdd) {
                    // An add ticket needs the "TK" prefix and at least two ':' fields; "TK:12345"
                    // yields the serial "12345".
                    if (output.startsWith("TK") && output.split(":").length > 1) {
                        String[] arr = output.split(":");
                        String serial = arr[1];

                        AddPointTicketTask task = new AddPointTicketTask(getActivity(),
                                (BaseBundleTask.TaskCallback)
                                        getActivity());
                        Bundle arg = new Bundle();
                        arg.putString("serial", serial);
                        arg.putString("cardId", cardId);
                        task.execute(arg);
                    } else {
                        AppUtils.showErrorDialog("Wrong QR", context);
                    }
                } else {
                    handleQr(output);
                }
            }
        }
    }

    public void dismissUseDialog(String tid) {

        // A null tid, or one that differs from pendingTid, leaves the dialog open.
        if (tid != null && tid.contentEquals(pendingTid)) {
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
        }
    }

    /**
     * The host must implement CardInfoListener, or attaching throws. PointList is optional. The
     * host is also cast to CardHomeActivity to read a QR argument, which becomes the pending QR
     * when it is non-null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;

        try {
            cardInfoListener = (CardInfoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implements CardInformationInterface");
        }

        if (activity instanceof PointList) {
            progressListener = (PointList) activity;
        }
        String qr = ((CardHomeActivity) activity).getQrArg();
        pendingQrCode = qr;
        if (qr != null) {
            Log.d("zozo qr", qr);
            pendingQr = true;
        } else {
            Log.d("zozo qr", "null");
        }
    }

    /**
     * Runs only for loader id 1 and writes to labelText, so labelText must be assigned before
     * initLoader runs in onCreateView. The "filter" argument chooses received or used entries, and
     * null returns all of them.
     */
    @Override
    public Loader<BalanceResult> onCreateLoader(int id, Bundle args) {

        labelText.setText(getString(R.string.loading));
        labelText.setTextColor(Color.parseColor("#aaaaaa"));

        if (args != null) {
            String type = args.getString("filter");
            return new BalanceHistoryLoader(getActivity(), cardId, type);
        }
        return new BalanceHistoryLoader(getActivity(), cardId, null);
    }

    /**
     * Stores the card id and QR parameter as arguments; onCreateView and onViewCreated read them
     * back through cardId and qrParam.
     */
    public static PointFragment newInstance(String cardId, String qrparam) {

        PointFragment fragment = new PointFragment();
        Bundle args = new Bundle();
        args.putString("card_id", cardId);
        args.putString("qrparam", qrparam);
        fragment.setArguments(args);
        return fragment;
    }

    public PointFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_mpoint, container, false);

        // The code dialog is inflated once here and kept in dialogView for the whole life of the
        // view, so later dialogs reuse the same widgets and their typed text.
        dialogView = inflater.inflate(R.layout.dialog_code, null);

        thaiIdInput = (MaskEditText) dialogView.findViewById(R.id.thaiid);

        creditFirst = (EditText) dialogView.findViewById(R.id.credit_first);
        creditSecond = (EditText) dialogView.findViewById(R.id.credit_second);
        creditThird = (EditText) dialogView.findViewById(R.id.credit_third);

        thaiIdInput.addTextChangedListener(new CardNumberWatcher(thaiIdInput));
        creditPassIcon = (ImageView) dialogView.findViewById(R.id.ic_credit_pass);
        creditPassIcon.setVisibility(View.INVISIBLE);

        // Each of the three credit fields gets its own watcher, and every watcher receives all
        // three fields and the pass icon.
        creditSecond.addTextChangedListener(new FieldAdvanceWatcher(creditSecond, getActivity(), 2, false, creditFirst,
                creditSecond, creditThird, creditPassIcon));
        creditFirst.addTextChangedListener(new FieldAdvanceWatcher(creditFirst, getActivity(), 4, true, creditFirst,
                creditSecond, creditThird, creditPassIcon));
        creditThird.addTextChangedListener(new FieldAdvanceWatcher(creditThird, getActivity(), 4, false, creditFirst,
                creditSecond, creditThird, creditPassIcon));

        rootView = view;
        ImageButton filterbutton = (ImageButton) view.findViewById(R.id.filter);

        noHistoryText = (TextView) view.findViewById(R.id.nohistory);

        filterMenu = new PopupMenu(context, filterbutton);
        filterMenu.getMenuInflater().inflate(R.menu.filter_points, filterMenu.getMenu());
        // Every item turns on the refresh spinner, sets filterType and restarts loader id 1;
        // onLoadFinished turns the spinner off again.
        filterMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();
                setRefreshing(true);

                if (id == R.id.point_all) {
                    filterType = null;
                    reloadHistory();
                } else if (id == R.id.point_received) {
                    filterType = "G";
                    reloadHistory();
                } else if (id == R.id.point_used) {
                    filterType = "U";
                    reloadHistory();
                }
                return true;
            }
        });

        filterbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterMenu.show();
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        refreshLayout.setColorSchemeResources(
                R.color.accent,
                R.color.accent,
                R.color.accent,
                android.R.color.white
        );
        refreshLayout.setOnRefreshListener(this);

        // cardId must be set before initLoader below, because the history loader is built with it.
        cardId = getArguments().getString("card_id");
        qrParam = getArguments().getString("qrparam");

        reloadLayout = view.findViewById(R.id.reload_layout);
        pointText = (TextView) view.findViewById(R.id.point_point);

        labelText = (TextView) view.findViewById(R.id.point_label);

        pointText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OnlineCardImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("cardid", cardId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        historyList = (MyRecyclerView) view.findViewById(R.id.point_history);

        // initLoader reuses an existing loader id 1 and its data if there is one, so a recreated
        // view can show the last result without a new request.
        getLoaderManager().initLoader(1, null, this);

        // A pending spend from the host opens a non-cancelable confirm dialog at once; its buttons
        // use listener classes that receive this fragment.
        Bundle inputBundle = cardInfoListener.getPendingPointArgs();

        historyList.setNestedScrollingEnabled(true);

        useButton = view.findViewById(R.id.point_use_buttonn);
        getRewardButton = view.findViewById(R.id.point_get_rewardn);

        getRewardButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_reward_point), null, null, null);

        // Stays disabled until the first successful balance load enables it in onLoadFinished.
        getRewardButton.setEnabled(false);
        getRewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canUse) {
                    Intent intent0 = new Intent(getActivity(), RewardActivity.class);
                    intent0.putExtra("item_id", cardId);
                    intent0.putExtra("item_point", currentPoint);
                    startActivity(intent0);
                }
            }
        });

        getButton = view.findViewById(R.id.point_get_buttonn);
        getButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_add_point), null, null, null);
        useButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_use_point), null, null, null);

        // The use and get buttons share one scan flow and differ only in the scanForAdd flag they
        // set first.
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanForAdd = false;
                requestCameraScan(PointFragment.this);
            }
        });

        getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanForAdd = true;
                requestCameraScan(PointFragment.this);
            }
        });

        Log.d("zozo try to use point", pointText + ";");

        if (inputBundle != null) {

            int point = inputBundle.getInt("point");
            String tid = inputBundle.getString("tid");
            String title = inputBundle.getString("remark");
            Log.d("zozo try to use point show", point + ";");
            pendingTid = tid;
            String msg = context.getString(R.string.confirm_use_point_alert, point, title);
            confirmDialog = new AlertDialog.Builder(context).setMessage(msg).setCancelable(false)
                    .setPositiveButton(getString(android.R.string.yes), new PositiveLoaderClickListener(this))
                    .setNegativeButton(getString(android.R.string.no), new NegativeLoaderClickListener(this)).show();
        }

        return view;
    }

    /**
     * The UsePointCallbacks is built before the dialog is shown, so its image requests, including
     * a one-second pause, run even if the user then declines. On confirm, loader id 3 is destroyed
     * before initLoader, so a new request loader is always created instead of reusing an earlier
     * spend's result.
     */
    public void showConfirmUse(int point, String tid, String cardNumber, String title, String remark, String category) {
        Log.d("zozo try to use point show", point + ";");

        // The constructor parameters are ordered differently: remark is stored as the callbacks'
        // category, and category is stored as its label.
        pendingUse = new UsePointCallbacks(point, tid, cardNumber, getContext(), remark, category, title);

        String msg = context.getString(R.string.confirm_use_point_alert, point, title);
        confirmDialog = new AlertDialog.Builder(context).setMessage(msg).setCancelable(false)
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("zozo try to use point show 2", "back;");

                        if (progressListener != null) {
                            progressListener.createProgress();
                        }

                        LoaderManager manager = getLoaderManager();
                        manager.destroyLoader(3);
                        manager.initLoader(3, null, pendingUse);
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

    }

    // Expects "ldcd://UP" followed by fields separated by ':' (card element, tid, point, remark).
    public void handleQr(String output) {
        if (output.length() > 9) {

            String codeprefix = output.substring(0, 9);
            if ("ldcd://UP".equalsIgnoreCase(codeprefix)) {
                Log.d("zozo qr scaning check3 member", "yoyo");
                output = output.substring(10);
                String[] o = output.split(":");
                // The first character of the card field is dropped and the rest parsed as an
                // integer, which strips leading zeros: "A0171" gives "171", matched against cardId
                // "OL171". A non-numeric field or fewer than four fields is reported as a wrong
                // QR.
                String mycardElement;
                String tid;
                String category;
                int point;
                try {
                    String cardField = o[0].substring(1);
                    mycardElement = String.valueOf(Integer.valueOf(cardField));
                    tid = o[1];
                    category = o[3];
                    point = Integer.valueOf(o[2]);
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    AppUtils.showErrorDialog("Wrong QR", context);
                    return;
                }
                // The dialog title and the remark both come from the fourth field. The host's card
                // name goes in as the category, and it ends up as the receipt's description.
                String title = cardInfoListener.getCardName();

                String mytitle = o[3];


                DebugLog.d(new StringBuilder().append(title).append(";").append(mytitle).append(";")
                        .append(mycardElement).append(";"), cardId, "zozo qr scaning check4 remark");

                // The point value must not exceed the last unfiltered balance: 50 against a
                // balance of 40 shows the not-enough-point error.
                if (point <= currentPoint) {

                    if (cardId.contentEquals("OL" + mycardElement)) {
                        showConfirmUse(point, tid, mycardElement, mytitle, category, title);

                    } else {

                        AppUtils.showErrorDialog("Wrong Card", getActivity());
                    }
                } else {

                    AppUtils.showErrorDialog(context.getString(R.string.not_enough_point), getActivity());
                }

            } else {

                AppUtils.showErrorDialog("Wrong QR", context);
            }

        } else {
            AppUtils.showErrorDialog("Wrong QR", context);
        }
    }

    /**
     * Reloads history each time the page becomes visible. This can be called before onCreateView;
     * cardId is still null then, so reloadHistory does nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            reloadHistory();
        }
    }

    /**
     * restartLoader drops loader id 1's previous data and builds a new loader with the current
     * filter, so a filter change takes effect at once.
     */
    public void reloadHistory() {

        if (cardId != null) {
            LoaderManager manager = getLoaderManager();
            if (filterType == null) {
                manager.restartLoader(1, null, this);
            } else {
                Bundle args = new Bundle();
                args.putString("filter", filterType);
                manager.restartLoader(1, args, this);
            }
        }
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Handles loader id 1 only. Hides the reload layout and stops the spinner whatever the
     * outcome.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {

        BalanceResult result = (BalanceResult) data;
        List history;

        reloadLayout.setVisibility(View.GONE);
        setRefreshing(false);
        if (result.success) {
            history = result.entries;
            // result.now is the balance when unfiltered, and the total for the filter otherwise;
            // NumberFormat groups digits by locale, for example 1250 as "1,250".
            pointText.setText(NumberFormat.getInstance().format(result.now));

            pointText.setTextColor(Color.parseColor("#000000"));

            int expirePoint = result.expiring;
            String point_label = getString(R.string.current_point_label);

            // One card id gets its own label string in place of the standard current-point label.
            if(cardId.contentEquals("OL171")){
                point_label = getString(R.string.aurora_point_show);
            }
            int g_color = ResourcesCompat.getColor(getResources(), R.color.color_filter_add, null);
            int u_color = ResourcesCompat.getColor(getResources(), R.color.color_filter_use, null);

            if (filterType == null) {

                // With no filter and expiring 120, the label shows the expire text with "120" in
                // the use colour; with 0 it shows the plain label in black.
                if (expirePoint == 0) {
                    labelText.setText(point_label);
                    labelText.setTextColor(Color.parseColor("#000000"));
                } else {
                    labelText.setText(getResources().getString(R.string.expire_point_label,
                            NumberFormat.getInstance().format(expirePoint)));
                    labelText.setTextColor(u_color);
                }
            } else if (filterType.contentEquals("G")) {
                // For received points with nothing expiring, both the label and the total take the
                // add colour and the total gets a "+" prefix, for example "+1,250".
                if (expirePoint == 0) {
                    labelText.setText(R.string.received_point_label);
                    labelText.setTextColor(g_color);

                    pointText.setText("+" + NumberFormat.getInstance().format(result.now));
                    pointText.setTextColor(g_color);
                } else {
                    labelText.setText(getResources().getString(R.string.expire_point_label,
                            NumberFormat.getInstance().format(expirePoint)));
                    labelText.setTextColor(u_color);
                }
            } else if (filterType.contentEquals("U")) {
                pointText.setTextColor(u_color);

                // For used points a positive total gets a "-" prefix, so 300 shows "-300" and 0
                // shows "0".
                if (result.now > 0) {
                    pointText.setText("-" + NumberFormat.getInstance().format(result.now));
                } else {
                    pointText.setText(NumberFormat.getInstance().format(result.now));
                }
                labelText.setText(R.string.used_point_label);
                labelText.setTextColor(u_color);
            }

            Log.d("zozo qr scaning check point", currentPoint + ";");
            // The log above prints the value from before this load. A filtered load's total is
            // the sum of that filter's entries, not the balance, so only an unfiltered one sets it.
            if (filterType == null) {
                currentPoint = result.now;
            }
            canUse = true;
            getRewardButton.setEnabled(true);


            // Handles a waiting QR after the first successful load only. Its flag and code are
            // cleared around the handleQr call, so later loads do not repeat it.
            if (pendingQr) {
                if (pendingQrCode != null) {
                    pendingQr = false;
                    handleQr(pendingQrCode);
                    pendingQrCode = null;

                }
            }


            // A null history list leaves the list and the empty text as they were; an empty one
            // hides the list and shows the no-history text.
            if (history != null && history.size() > 0) {
                Log.d("zozo onloadfinished", "yoyo0");

                Log.d("zozo onloadfinished", "yoyo1" + history.size());
                historyAdapter = new PointHistoryAdapter(context, history);
                historyList.setVisibility(View.VISIBLE);
                historyList.setAdapter(historyAdapter);
                historyAdapter.notifyDataSetChanged();
                noHistoryText.setVisibility(View.GONE);
            } else if (history != null && history.size() == 0) {
                historyList.setVisibility(View.GONE);
                noHistoryText.setVisibility(View.VISIBLE);
            }
        } else {
            // On failure the label shows a red network error, and currentPoint, canUse and the
            // list keep their earlier values.
            labelText.setTextColor(Color.parseColor("#ff0000"));
            labelText.setText(getString(R.string.MSG_NETWORK_ERROR));
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onRefresh() {
        setRefreshing(true);
        reloadHistory();
    }

    /**
     * Drops any status-check (id 2) or spend (id 3) loader on resume, so neither one delivers to
     * its callbacks again after the fragment comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        LoaderManager manager = getLoaderManager();
        manager.destroyLoader(2);
        manager.destroyLoader(3);
    }

    /**
     * Runs after onAttach, so a non-empty qrparam argument replaces any QR taken from the host
     * activity.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (qrParam != null) {
            if (!qrParam.isEmpty()) {
                pendingQr = true;
                pendingQrCode = qrParam;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_QR = 1247;
    private static final int PERMISSION_REQUEST_CAMERA = 1235;

    /**
     * Only the storage request code is handled. Once granted, it saves the receipt view and code
     * that showUseResult stashed before asking for permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_QR:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.captureViewToGallery(getContext(), rootView, receiptView,
                            getString(R.string.savereceipt), cardId,
                            "Saved an image for transaction " + receiptCode + "(used points)");
                } else
                    // Permission request was denied.
                    AppUtils.showCustomToast("For save image please enable storage permission", context);
                break;
        }

    }

    /**
     * Does the same as the granted branch of requestCameraScan, without checking the camera
     * permission.
     */
    public void startScan() {
        LoaderManager manager = getLoaderManager();
        manager.destroyLoader(2);
        manager.destroyLoader(3);
        Intent intent = new Intent(context, QrScannerActivity.class);
        intent.putExtra("arg_title", getString(R.string.scan_qr_ticket));
        startActivityForResult(intent, 120);
    }

    /**
     * On success, builds a receipt view from the icon, the card bitmap, a QR of the code, the user
     * name and the current time. The receipt is saved at once if storage permission is held; if
     * not, the user is pointed to settings, or the view is stashed and permission is requested.
     * Both outcomes then show a dialog with a transparent background and a Done button.
     */
    void showUseResult(int point, boolean success, String code, Drawable icon, String category, String mycardCategory, String title) {

        String titleText = "";
        String msg = "";
        String dismiss = "";

        // Seconds since the epoch, narrowed to int and formatted in the current locale for the
        // receipt date.
        int currentTime = (int) (System.currentTimeMillis() / 1000L);

        if (success) {
            titleText = getResources().getString(R.string.activity_coupon_alert_use_point_successful_title);
            msg = getResources().getString(R.string.activity_coupon_alert_use_point_successful_msg);
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View receipt = layoutInflater.inflate(R.layout.reward_used, null);

            ImageView rewardImage = (ImageView) receipt.findViewById(R.id.img_reward);
            rewardImage.setImageDrawable(icon);

            ImageView logoImage = (ImageView) receipt.findViewById(R.id.img_card);

            TextView buyName = (TextView) receipt.findViewById(R.id.reward_name);

            TextView cardLabel = (TextView) receipt.findViewById(R.id.card_name);

            TextView codeText = (TextView) receipt.findViewById(R.id.reward_code);

            TextView userName = (TextView) receipt.findViewById(R.id.reward_username);

            TextView descriptionText = (TextView) receipt.findViewById(R.id.tv_description_detail);

            TextView useSucsessTitle = (TextView) receipt.findViewById(R.id.tv_use_coupon_success);

            descriptionText.setText(mycardCategory);

            useSucsessTitle.setText(String.format(getString(R.string.used_reward_successfully), point));

            TextView receivedDate = (TextView) receipt.findViewById(R.id.coupon_date);

            ImageView qrImage = (ImageView) receipt.findViewById(R.id.img_qrcode);

            // Concatenating with "" turns a null code into the text "null", so the receipt QR
            // always gets a string.
            Bitmap qrBitmap = QrCodeGenerator.generate("" + code, 800);
            qrImage.setImageBitmap(qrBitmap);
            descriptionText.setText(mycardCategory);

            // cardBitmap is filled by CardImageTarget when the card image arrives. If it has not
            // arrived, the logo keeps its layout default, or the bitmap from an earlier spend.
            if (cardBitmap != null) {
                logoImage.setImageBitmap(cardBitmap);
                Log.d("cardimage ", logoImage.getWidth() + ";" + logoImage.getHeight());
            }
            buyName.setText(category);
            cardLabel.setText(title);
            codeText.setText(code);
            userName.setText(AppUtils.getUsername(context));
            receivedDate.setText(AppUtils.formatDateTime(currentTime, getResources().getConfiguration().locale));

            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                AppUtils.captureViewToGallery(getContext(), rootView,
                        receipt, getString(R.string.savereceipt), cardId,
                        "Saved an image for transaction " + code + "(used points)");
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppUtils.showSettingsSnackbar(getView(), "For save image please enable storage permission", context);

            } else {
                // Kept in fields so onRequestPermissionsResult can save this receipt once
                // permission is granted.
                receiptView = receipt;
                receiptCode = code;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_QR);
            }

            if (code != null) {
                msg = String.format(msg, "<br>\n" + "<p><b>Code :</b>" + code + "</p>");
            } else {
                msg = String.format(msg, " ");
            }
            dismiss = getResources().getString(R.string.done);
        } else {

            titleText = getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_title);
            msg = getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_msg);
            dismiss = getResources().getString(R.string.cancel);

        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(titleText);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_custom_alert_layout, null);
        ImageView imageView = layout.findViewById(R.id.image_alert_qrcode);

        alertDialog.setView(layout);

        // The dialog's QR image is filled only when there is a code.
        if (code != null) {
            Bitmap qrBitmap = QrCodeGenerator.generate(code, 800);
            imageView.setImageBitmap(qrBitmap);
        }

        useDialog = alertDialog.create();
        useDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        useDialog.show();
        // These views come from the custom layout and are looked up after show(), when the
        // dialog's content is in place.
        TextView usedPoint = useDialog.findViewById(R.id.tv_were_success);
        usedPoint.setText(String.format(getText(R.string.used_point_successfully).toString(), point));
        TextView couponCode = useDialog.findViewById(R.id.tv_coupon_code_use);
        couponCode.setText("Code: " + code);

        Button doneBtn = useDialog.findViewById(R.id.bt_done);
        doneBtn.setOnClickListener(new DismissClickListener(this));
    }

    /**
     * Static helper that takes the fragment. With camera permission it drops loaders 2 and 3 and
     * opens the scanner with request code 120. Otherwise it shows a settings snackbar when a
     * rationale is due, or asks for the permission through the host activity; context is the
     * activity stored in onAttach.
     */
    static void requestCameraScan(PointFragment fragment) {

        if (fragment.context.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            LoaderManager manager = fragment.getLoaderManager();
            manager.destroyLoader(2);
            manager.destroyLoader(3);

            Intent intent = new Intent(fragment.context, QrScannerActivity.class);
            intent.putExtra("arg_title", fragment.getString(R.string.scan_qr_ticket));
            fragment.startActivityForResult(intent, 120);

        } else if (((Activity) fragment.context).shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            AppUtils.showSettingsSnackbar(fragment.getView(), "For qr scan please allow camera permission", fragment.context);
        } else {
            ((Activity) fragment.context).requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CAMERA);
        }
    }

    /**
     * Callbacks for loader id 2: checks a serial's status for a card and reloads history when the
     * check returns true.
     */
    class CheckLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        String serial;
        /**
         * Shadows the fragment's cardId with the one passed in.
         */
        String cardId;

        public CheckLoaderCallbacks(String serial, String cardId) {
            this.serial = serial;
            this.cardId = cardId;
        }

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            return new StatusCheckLoader(getActivity(), serial, cardId);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            Boolean result = (Boolean) data;
            if (result != null && result) {
                reloadHistory();
            }
            // Destroyed after every result, whether true, false or null, so the next check gets a
            // new loader instead of a cached answer.
            getLoaderManager().destroyLoader(2);
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    }

    /**
     * Waits for two separate async events: the reward icon from Glide, with this object as the
     * target, and the spend result from loader id 3. Whichever finishes second shows the result.
     * The constructor also starts the card-image request that fills cardBitmap through
     * CardImageTarget.
     */
    class UsePointCallbacks extends SimpleTarget implements LoaderManager.LoaderCallbacks {
        Drawable icon;

        int point;
        String label;
        String title;

        /**
         * Both start out null. onCreateLoader sends them to the request loader only when both are
         * non-empty, and a successful spend clears them.
         */
        String token;
        String secret;
        String tid;
        Context context;
        /**
         * Set once the spend succeeds; the icon callbacks show the result only after this is true.
         */
        boolean ready = false;
        boolean success = true;
        String message = "";
        boolean imageFailed = false;

        String category;
        String cardNumber;
        AlertDialog detailsDialog = null;
        final PointFragment fragment = PointFragment.this;

        public UsePointCallbacks(int point, String tid, String cardNumber, Context context, String category, String mycardCategory, String title) {
            this.tid = tid;
            this.cardNumber = cardNumber;
            this.point = point;
            this.context = context;
            this.category = category;
            this.title = title;
            this.label = mycardCategory;
            StringBuilder imageUrl = new StringBuilder();
            // For cardNumber "171" and tid "T9" this gives the base URL followed by
            // "client/getappimg/171/pointproduct/T9/".
            imageUrl.append(ApiConfig.baseUrl).append("client/getappimg/").append(cardNumber).append("/").append("pointproduct/").append(tid).append("/");

            // The remote config image_version is put in the cache signature, so a new value makes
            // Glide fetch new images instead of reusing cached ones.
            Long versionCode = FirebaseRemoteConfig.getInstance().getLong("image_version");

            RequestOptions requestOptions = new RequestOptions();
            requestOptions = requestOptions.signature(new MediaStoreSignature("image", versionCode, 0));
            requestOptions = requestOptions.transform(new CardImageTransformation(PointFragment.this.context));

            RequestBuilder<Bitmap> requestBuilder;

            requestBuilder = Glide.with(PointFragment.this.context).asBitmap().apply(requestOptions);

            float density = PointFragment.this.getResources().getDisplayMetrics().density;

            // Looks up the card by the fragment's full cardId, not by cardNumber, and reads only
            // level_id, thumb_id and img_update from the first row.
            Cursor cardCursor = PointFragment.this.getContext().getContentResolver().query(CardProvider.CARDS_URI,
                    new String[]{"level_id", "img_update", "name", "status", "card_type", "thumb_id",
                            "unread_feeds", "card_id", "card_description", "pin", "created", "expire_date", "nears"},
                    "card_id like ?",
                    new String[]{cardId},
                    null
            );

            cardCursor.moveToFirst();
            String levelId = cardCursor.getString(cardCursor.getColumnIndex("level_id"));

            String thumbId = cardCursor.getString(cardCursor.getColumnIndex("thumb_id"));

            String imageUpdate = cardCursor.getString(cardCursor.getColumnIndex("img_update"));
            cardCursor.close();

            StringBuilder imgUrlBuilder = new StringBuilder();
            // The screen density is truncated, so 2.75 adds "/2/". A level is appended as a query
            // only when level_id is non-empty and not "0".
            imgUrlBuilder.append(ApiConfig.baseUrl).append(thumbId).append("/").append((int) density).append("/").append(imageUpdate);

            String cardfullUrl = imgUrlBuilder.toString();

            if (levelId != null && !levelId.isEmpty() && !levelId.contentEquals("0")) {
                cardfullUrl += "?level=" + levelId;
            }

            requestBuilder.load(cardfullUrl).into(new CardImageTarget());

            try {
                // Pauses the constructing thread for one second before the icon request. Because
                // showConfirmUse builds this object first, its dialog appears only after the
                // pause.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Glide.with(PointFragment.this.context).asBitmap().load(imageUrl.toString()).into(this);
        }

        @Override
        public void onResourceReady(Object resource, Transition transition) {
            Bitmap bitmap = (Bitmap) resource;
            icon = new BitmapDrawable(PointFragment.this.getResources(), bitmap);  //converting bitmap to drawable
            showStashedResult();
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            imageFailed = true;
            showStashedResult();
        }

        /**
         * If the use result already arrived, this is the second event and shows the stashed
         * result. Otherwise the icon, or its failure, is kept for onLoadFinished.
         */
        private void showStashedResult() {
            if (ready) {
                if (progressListener != null) {
                    progressListener.dismisProgress();
                }
                showUseResult(point, success, message, icon, this.category, label, this.title);
                reloadHistory();
            }
        }

        @Override
        public Loader<Bundle> onCreateLoader(int id, Bundle args) {
            if ((token == null || token.isEmpty()) || (secret == null || secret.isEmpty())) {
                return new RequestLoader(context, tid, cardNumber, null, null);
            }
            return new RequestLoader(context, tid, cardNumber, token, secret);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {

            // Destroyed as soon as the result arrives, so it is not delivered again and the next
            // spend starts a new request.
            PointFragment.this.getLoaderManager().destroyLoader(3);

            if (progressListener != null) {
                progressListener.dismisProgress();
            }
            Bundle bundle = (Bundle) data;
            // On success with the icon already loaded or failed, the result is shown here.
            // Otherwise the id and status are stashed, and showStashedResult shows them when the
            // icon event comes.
            if (bundle != null && bundle.getBoolean("status")) {
                ready = true;
                token = null;
                secret = null;
                if (icon != null || imageFailed) {
                    showUseResult(point, bundle.getBoolean("status"), bundle.getString("id"),
                            icon, this.category, label, this.title);
                    reloadHistory();
                } else {
                    message = bundle.getString("id");
                    success = bundle.getBoolean("status");
                }
            } else if (data != null && bundle.getBoolean("addin")) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(PointFragment.this.getContext());

                if (dialogView.getParent() != null) {
                    ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                }
                dialog.setView(dialogView);
                detailsDialog = dialog.setPositiveButton(
                        "OK", new NoopClickListener(this)).setNegativeButton("Cancel", null).
                        show();
                // The positive button's listener is replaced after show(), so pressing OK runs
                // CardSubmitListener without the default automatic dismiss.
                detailsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CardSubmitListener(this));
            } else {
                // Any other reply shows the server's "msg", or the network error when there is no
                // bundle at all.
                AppUtils.showErrorDialog(bundle != null ? bundle.getString("msg") : getString(R.string.MSG_NETWORK_ERROR),
                        PointFragment.this.getActivity());
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    }

    /**
     * Stores the loaded card image in the fragment's cardBitmap for the next receipt; it is
     * replaced only when a new image finishes loading.
     */
    class CardImageTarget extends SimpleTarget {

        @Override
        public void onResourceReady(Object resource, Transition transition) {
            cardBitmap = (Bitmap) resource;
        }
    }
}
