/*
 * Runs background requests that take a Bundle of parameters and return their result to a
 * TaskCallback on the UI thread. onPreExecute builds the CardApiClient in api before
 * doInBackground runs, so subclasses that override onPreExecute must call super or set api
 * themselves. Each lifecycle step is forwarded to the listener only when one is set, and a
 * non-null host is told to run its next task after a result or a cancel. detachListener and
 * attachListener let the listener be swapped while the task runs, and onAttatchAgain signals the
 * reattach.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import app.feed.TaskFragment;

public class BaseBundleTask<T> extends AsyncTask<Bundle, Bundle, T> {
    protected TaskCallback listener;
    protected Context context;
    protected TaskHost host;
    protected CardApiClient api;
    /**
     * Kept in step with listener: true after the constructor or attachListener receives a non-null
     * listener, false after detachListener.
     */
    protected Boolean attached = false;

    public BaseBundleTask(Context appCompatActivity, TaskCallback listener) {
        this.context = appCompatActivity;
        this.listener = listener;
        if(listener!=null)attached=true;
        this.host = null;
    }

    // wakes any thread waiting on the attach state
    public void detachListener(){
        this.listener =null;
        attached = false;
        synchronized (attached){
            attached.notify();
        }

    }
    /**
     * Expects a non-null listener, since the method locks on it and calls it directly.
     */
    public void attachListener(TaskCallback listener){
        this.attached=true;
        this.listener = listener;
        synchronized (this.listener){
            this.listener.onAttatchAgain();
            this.listener.notify();
        }
        synchronized (attached){
            attached.notify();
        }
    }
    public void setHost(TaskHost host) {
        this.host = host;
    }

    @Override
    // can use UI thread here
    protected void onPostExecute(T bundle) {
        // A non-null host must be a TaskFragment, and it starts its next task before the listener
        // sees this result.
        if(host!=null)((TaskFragment)host).runNextTask();
        if (this.listener != null)
            this.listener.onPostExecute(bundle);

    }

    @Override
    protected T doInBackground(Bundle... params) { // is called on another Thread
        throw null;
    }

    @Override
    protected void onPreExecute() {
        api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
        if (this.listener != null)
            this.listener.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        // After a cancel, the host moves on whether or not a listener is attached.
        if (this.listener != null) {
            listener.onCancelled();
        }
        if (host != null)
            ((TaskFragment)host).runNextTask();
    }

    @Override
    protected void onProgressUpdate(Bundle... values) {
        // Only the first Bundle passed to publishProgress reaches the listener.
        if (this.listener != null)
            this.listener.onProgressUpdate(values[0]);
    }

    public interface TaskCallback<T> {
        void onPreExecute();

        void onCancelled();

        void onPostExecute(T result);
        void onAllFinished();
        void onProgressUpdate(Bundle values);
        void onAttatchAgain();
    }

    public interface TaskHost {
    }

}
