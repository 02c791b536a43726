/*
 * Adds a navigation drawer around an activity's existing content and handles its three menu
 * entries. install must run first: it inflates the drawer layout, moves the window's current
 * content view into the drawer's container, pads the top bar by the status bar height, attaches
 * the drawer to the window and creates the toggle that handleOptionsItem and syncDrawerState use.
 * Clicks on About and Profile start activities, while Logout asks for confirmation and hands the
 * confirmed case to LogoutClickListener.
 */
package app.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import qrcode.QrCodeGenerator;
import com.synera.cards.client.AboutActivity;
import com.synera.cards.client.ProfileActivity;
import com.synera.cards.yaowarat.R;

public class DrawerController implements View.OnClickListener {
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Package-visible so LogoutClickListener can reach it for dialogs, resources and
     * AccountManager.
     */
    Context context;
    private Activity activity;

    public DrawerController(Activity activity) {
        this.context = activity;
        this.activity = activity;
    }

    /**
     * Shows the username and the first user-info entry as an eight-digit zero-padded number, e.g.
     * "123" becomes "00000123". With null or empty info the field is cleared. A non-numeric first
     * entry makes Integer.valueOf throw NumberFormatException.
     */
    private void bindUserInfo(View view) {

        TextView username = (TextView) view.findViewById(R.id.drawer_item_email);
        username.setText(AppUtils.getUsername(context));
        TextView uid = (TextView) view.findViewById(R.id.drawer_item_uid);
        String[] list = QrCodeGenerator.getUserInfo(context);
        String uidst = "";
        if (list != null && list.length > 0) uidst = String.format("%08d", Integer.valueOf(list[0]));
        uid.setText(uidst);
    }

    /**
     * Valid only after install, which creates drawerToggle.
     */
    public boolean handleOptionsItem(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item);
    }

    public void syncDrawerState() {
        drawerToggle.syncState();
    }

    public void refreshUserInfo() {
        bindUserInfo(drawerLayout);
    }

    public void install(LayoutInflater inflater) {
        DrawerLayout drawerLayout = (DrawerLayout) inflater.inflate(R.layout.deco, null);
        this.drawerLayout = drawerLayout;
        // The decor's first child is the activity's content. It is detached here and re-added
        // inside the drawer container below, because a view cannot have two parents.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        FrameLayout mContainer = (FrameLayout) drawerLayout.findViewById(R.id.container);
        int[] list = new int[]{R.id.drawer_item_about, R.id.drawer_item_profile, R.id.drawer_item_logout};
        for (int i = 0; i < 3; ++i) {
            View menu = drawerLayout.findViewById(list[i]);
            menu.setOnClickListener(this);
        }
        bindUserInfo(drawerLayout);
        mContainer.addView(content, 0);
        View topbar = drawerLayout.findViewById(R.id.main_top);
        // Looks up the platform's status bar height; if that resource is missing, the top padding
        // stays 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int status = 0;
        if (resourceId > 0) {
            status = activity.getResources().getDimensionPixelSize(resourceId);
        }

        topbar.setPadding(0, status, 0, 0);

        decor.addView(drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.drawer_item_about) {
            Intent intent = new Intent(context, AboutActivity.class);
            context.startActivity(intent);
        } else if (id == R.id.drawer_item_profile) {
            Intent intent = new Intent(context, ProfileActivity.class);
            String[] list = QrCodeGenerator.getUserInfo(context);
            // Passes the raw first user-info entry, not the padded form shown in the drawer. An
            // Activity context starts the screen with request code 100, so the result comes back
            // to that activity.
            intent.putExtra("uid", list[0]);
            if (context instanceof Activity){
                ((Activity) context).startActivityForResult(intent, 100);
            }else {
                context.startActivity(intent);
            }

        } else if (id == R.id.drawer_item_logout) {
            new AlertDialog.Builder(context)
                    .setMessage(AppUtils.getStringById(context, R.string.confirm_signing_out))
                    .setPositiveButton(AppUtils.getStringById(context, R.string.yes), new LogoutClickListener(this))
                    .setNegativeButton(AppUtils.getStringById(context, R.string.no), null)
                    .show();
        }
    }
}
