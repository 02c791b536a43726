/*
 * Uses a coupon without a QR scan by building the code string from the card and feed ids and
 * sending it through the same useCode call as UseCouponTask.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public class UseCouponNoQrTask extends BaseBundleTask<Bundle> {

    private String cardId;

    public UseCouponNoQrTask(Context appCompatActivity,
                             TaskCallback listener) {
        super(appCompatActivity, listener);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) { // is called on another Thread
        cardId = params[0].getString("card_id");
        String feedId = params[0].getString("feed_id");
        String couponId = params[0].getString("coupon_id");

        // builds the coupon-use code that a QR scan would otherwise supply
        String code = "ldcd://UC:9"+cardId.substring(2)+":"+feedId+":0:0";
        Bundle result;
        result = api.useCode(code,null);
        result.putString("task", "UseCouponNoQr");
        return result;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
