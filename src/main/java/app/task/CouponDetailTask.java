/*
 * Fetches one coupon's details for a card in the background and hands the reply, tagged
 * "getcoupondetail", to the listener.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.cards.CardApiClient;
import app.config.ApiConfig;

public class CouponDetailTask extends BaseBundleTask<Bundle> {
	public CouponDetailTask(Context appCompatActivity,
                            TaskCallback listener) {
		super(appCompatActivity, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params) { // is called on another Thread
		String couponId = params[0].getString("coupon_id");
		String cardId = params[0].getString("card_id");
		// The API takes the card id first and the coupon id second, the reverse of the order they
		// are read.
		Bundle result = api.fetchCouponDetail(cardId, couponId);
        result.putString("task", "getcoupondetail");

		return result;
	}


	@Override
	protected void onPreExecute() {
		// super.onPreExecute assigns a new client to api right after this line, so doInBackground
		// uses the client built there.
		api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
		super.onPreExecute();
	}
}
