/*
 * Looks up credits for the "promptpayId" input through the inherited api. The requested amount and
 * account name are carried into the result whether or not the lookup succeeds.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import com.synera.cards.yaowarat.R;

import org.json.JSONException;

public class GetPromptPayTask extends BaseTask<Bundle> {


    public GetPromptPayTask(Context context, TaskCallback listener) {
        super(context, listener);

    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        Bundle result;
        String promptpayId = params[0].getString("promptpayId");
        // amount defaults to -1 when absent. The account name is read under "acountname" and
        // written back under "account_name".
        Double amount = params[0].getDouble("amount",-1);
        String accountName = params[0].getString("acountname");
        try {
            result = this.api.fetchCreditsByPromptPay(promptpayId);
        } catch (JSONException e) {
            e.printStackTrace();
            result = new Bundle();
            result.putBoolean("status", false);
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
        }

        result.putDouble("amount",amount);
        result.putString("account_name",accountName);
        result.putString("task", "getcreaditpromptpaytask");

        return result;
    }


    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }
}
