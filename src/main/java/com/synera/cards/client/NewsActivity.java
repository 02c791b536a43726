/*
 * Shows a news list fetched by a GetNewsTask that runs through a fragment kept under the tag
 * "task" and reports back to this activity. onPreExecute shows the spinner. onPostExecute either
 * attaches a NewsAdapter or shows the error text with a reconnect button that starts the same task
 * again. While the screen is resumed, a receiver for the logout action finishes it.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.yaowarat.R;

import adapter.NewsAdapter;
import app.feed.TaskFragment;
import app.task.BaseBundleTask;
import app.task.GetNewsTask;

public class NewsActivity extends BaseAppActivity implements BaseBundleTask.TaskCallback {

  ListView listView;
  TextView messageView;
  View progressView;
  Button reconnectButton;
  Context context;
  private TaskFragment taskFragment;
  /**
   * Set only by a successful result and carried through saved state; onResume reads it to choose
   * between fetching and rebuilding the adapter directly.
   */
  Boolean loadSuccess = false;
  /**
   * A new instance is made on every onResume and unregistered in the next onPause.
   */
  BroadcastReceiver receiver;
  String logoutAction;

  @Override
  public void onBackPressed(){
    super.onBackPressed();
    overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
  }
    @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_news);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    listView = (ListView) findViewById(R.id.activity_news_listview);
    progressView = (View) findViewById(R.id.activity_news_progress);
    messageView = (TextView) findViewById(R.id.activity_news_msg);
    context = this;
    reconnectButton = (Button) findViewById(R.id.activity_news_reconnect);
    reconnectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // context is this activity, so the task reports to the same callbacks as the one started
        // in onResume.
        GetNewsTask getNewsTask = new GetNewsTask(context, (BaseBundleTask.TaskCallback) context);
        if (taskFragment != null)
          taskFragment.executeTask(null, getNewsTask);
      }
    });

    FragmentManager fm = getSupportFragmentManager();
    // After recreation the fragment already added under "task" is reused instead of a second one
    // being added.
    taskFragment = (TaskFragment) fm.findFragmentByTag("task");
    if (taskFragment == null) {
      taskFragment = new TaskFragment();
      fm.beginTransaction().add(taskFragment, "task").commit();
    }
    logoutAction = getString(R.string.action_logout);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
      return true;
    }
      return super.onOptionsItemSelected(item);
    }
  @Override
  public void onPause() {
    // Null only when no onResume has created a receiver yet.
    if (receiver != null) {
      unregisterReceiver(receiver);
    }
    super.onPause();

  }

  @Override
  public void onPostExecute(Object result) {
    Bundle resultBundle = (Bundle) result;
    // On failure loadSuccess stays false, so the next onResume fetches again.
    if(resultBundle.getBoolean("status") == true) {
      NewsAdapter adapter = new NewsAdapter(this);
      listView.setAdapter(adapter);
      progressView.setVisibility(View.GONE);
      messageView.setVisibility(View.GONE);
      reconnectButton.setVisibility(View.GONE);
      loadSuccess = true;
    } else {
      progressView.setVisibility(View.GONE);
      String errMsg = resultBundle.getString("msg");
      messageView.setVisibility(View.VISIBLE);
      messageView.setText(errMsg);
      reconnectButton.setVisibility(View.VISIBLE);
    }

  }

  @Override
  public void onPreExecute() {
    // Hides the error views so that a retry shows only the spinner.
    progressView.setVisibility(View.VISIBLE);
    messageView.setVisibility(View.GONE);
    reconnectButton.setVisibility(View.GONE);
  }

  @Override
  public void onCancelled() {

  }

  @Override
  public void onProgressUpdate(Bundle results) {

  }

  @Override
  public void onAttatchAgain() {

  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Runs before onResume, so a restored true makes onResume rebuild the list without a request;
    // a missing key keeps false.
    if (savedInstanceState.containsKey("loadSuccess"))
      loadSuccess = savedInstanceState.getBoolean("loadSuccess");
  }

   @Override
  protected void onResume() {
    super.onResume();

    // Logs 'install' and 'app activate' App Events.
    AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
    supportInvalidateOptionsMenu();
    IntentFilter filter = new IntentFilter();
    filter.addAction(logoutAction);
    filter.addCategory(getString(R.string.account_authority));
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // RECEIVER_NOT_EXPORTED on the registration keeps other apps' broadcasts out, so a logout
        // broadcast from this app is what finishes the screen.
        if (intent.getAction().contains(logoutAction))
          finish();
      }
    };

    ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    // The result arrives later through onPostExecute, which switches the views.
    if (loadSuccess == false) {
      GetNewsTask getNewsTask = new GetNewsTask(this, this);

      if (taskFragment != null)
        taskFragment.executeTask(null, getNewsTask);
    } else {
      NewsAdapter adapter = new NewsAdapter(this);
      listView.setAdapter(adapter);
      progressView.setVisibility(View.GONE);
      messageView.setVisibility(View.GONE);
      reconnectButton.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saved so a recreated activity shows the list without fetching again.
    outState.putBoolean("loadSuccess", loadSuccess);
    super.onSaveInstanceState(outState);
  }

  /**
   * called once all tasks have finished
   */
  @Override
  public void onAllFinished() {

  }

}
