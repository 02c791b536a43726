package app.task;

import android.content.Context;

/**
 * The Bundle tasks that TaskFragment runs (executeTask takes a BaseBundleTask).
 */
public class BaseTask<T> extends BaseBundleTask<T> {

    public BaseTask(Context context, TaskCallback listener) {
        super(context, listener);
    }
}
