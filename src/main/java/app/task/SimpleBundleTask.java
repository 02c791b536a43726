/*
 * A BaseBundleTask over Bundle results that adds nothing; subclasses such as PostSmsTask supply
 * doInBackground.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public class SimpleBundleTask extends BaseBundleTask<Bundle> {
	public SimpleBundleTask(Context appCompatActivity,
			TaskCallback listener) {
		super(appCompatActivity, listener);
	}

}
