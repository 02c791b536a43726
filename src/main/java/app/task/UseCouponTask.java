/*
 * Sends a coupon code together with its feed id through useCode in the background and returns the
 * reply tagged "UseCoupon".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public class UseCouponTask extends BaseBundleTask<Bundle> {

	private String code;

	public UseCouponTask(Context appCompatActivity,
						   TaskCallback listener) {
		super(appCompatActivity, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params) { // is called on another Thread
		code = params[0].getString("code");
		String feedId = params[0].getString("feed_id");
		Bundle result;
		// Unlike UseCouponNoQrTask, the code is sent exactly as given, and the feed id goes in the
		// second argument.
		result = api.useCode(code,feedId);
		result.putString("task", "UseCoupon");
		return result;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
