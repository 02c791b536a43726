/*
 * Runs BaseBundleTask jobs one at a time on the AsyncTask thread pool and queues the rest while
 * one runs. runNextTask, which must be called when a task ends, clears the running state, then
 * starts the most recently queued task or reports onAllFinished. The attached activity is the
 * listener, reattached to the current task on attach and removed on detach.
 */
package app.feed;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.task.BaseBundleTask;
import app.task.BaseBundleTask.TaskCallback;
import app.task.BaseBundleTask.TaskHost;

import java.util.Stack;

public class TaskFragment extends BaseFragment implements TaskHost {
    class PendingTask {
        Bundle arguments;
        BaseBundleTask handler;
    }

    protected boolean running = false;
    protected BaseBundleTask<Bundle> taskHandler;
    protected TaskCallback taskListener;
    /**
     * A stack, so queued tasks run newest first: if A and then B are pushed while busy, B runs
     * next.
     */
    protected Stack<PendingTask> pendingTasks = new Stack<>();
    public TaskFragment() {
        Log.d("mymy taskfragment create", "yo");
    }
    public void executeTask(Bundle args, BaseBundleTask<Bundle> taskHandler) {
        if (!running) {
            this.taskHandler = taskHandler;

            taskHandler.setHost(this);

            running = true;
            // AsyncTask throws IllegalStateException for a task that has already run; the queue
            // then moves on instead of staying marked as running.
            try {
                this.taskHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            }catch (IllegalStateException e) {
                e.printStackTrace();
                runNextTask();
            }
        } else {
            PendingTask task = new PendingTask();
            task.arguments = args;
            task.handler = taskHandler;
            pendingTasks.push(task);
            Log.d("push", "yoy");
        }
    }

    public void runNextTask() {
        // Clearing running first lets the executeTask call below start the popped task instead of
        // pushing it back onto the stack.
        running = false;
        taskHandler = null;
        synchronized (pendingTasks) {
            if (!pendingTasks.isEmpty()) {
                PendingTask task = pendingTasks.pop();
                this.executeTask(task.arguments, task.handler);
            } else {
                if(taskListener != null) {
                    taskListener.onAllFinished();
                }
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement TaskCallback, or this cast throws.
        taskListener = (TaskCallback) activity;
        if (this.taskHandler != null) {
            this.taskHandler.attachListener(taskListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        running = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        taskListener = null;
        if (this.taskHandler != null) {
            this.taskHandler.detachListener();
        }
    }

}
