/*
 * Hosts a MapFragment for a card id and an optional ooi_arg string, both read from the intent. The
 * location menu action centres the map after checking both location permissions, asking for them
 * with code 1236 when needed, and the result handler then centres the map or shows a toast.
 */
package com.synera.cards.client;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import app.feed.MapFragment;

public class MapActivity extends ToolAppActivity {

    private String cardId;
    private String ooiArg;
    private MapFragment mapFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cardId = intent.getStringExtra("cardid");
        ooiArg = intent.getStringExtra("ooi_arg");
        setContentView(R.layout.activity_map);

        // A new fragment is added only on first creation; after recreation the restored fragment
        // is looked up instead, so the container never gets a second map.
        if (savedInstanceState == null) {

            if (ooiArg != null) {
                mapFragment = MapFragment.newInstance(cardId, ooiArg);
            } else {
                mapFragment = MapFragment.newInstance(cardId, null);
            }

            getSupportFragmentManager().beginTransaction().add(R.id.mapcontainer, mapFragment).commit();
        } else {
            mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.mapcontainer);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.information, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Applied right after finish() so the closing screen uses these animations.
                overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
                return true;
            case R.id.action_location:

                // Both permissions must already be granted; the settings snackbar is shown only
                // when a rationale applies to both.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mapFragment.requestCenter();

                } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    AppUtils.showSettingsSnackbar(mapFragment.getView(), "For your convenion please enable location permission", this);
                } else {
                    // 1236 is matched in onRequestPermissionsResult, which centres the map once
                    // access is granted.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1236);
                }

                // The location action returns the base result rather than true.
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1236) {

            // Only the first result, for fine location, is checked, since it is first in the
            // requested array.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                mapFragment.requestCenter();

            } else {
                AppUtils.showCustomToast("Cannot get locations permission", this);
            }
        }

    }
}
