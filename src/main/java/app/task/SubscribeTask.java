/*
 * Subscribes to an online card with a password in the background, then on the main thread routes
 * the server's reply string to one listener step: success, SMS confirmation, consent screen or an
 * error dialog. On success it also runs a card sync unless CardSyncAdapterService.syncing shows
 * that one is already marked as running. The listener supplies the progress UI, which is started
 * in onPreExecute and dismissed only on the success and error paths.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.services.CardSyncAdapterService;
import com.synera.cards.yaowarat.R;

public class SubscribeTask extends AsyncTask implements DialogInterface.OnDismissListener{

	String cardId;
	String phone;
	String password;
	String serial;
	
	Context context;
	private SubscribeListener listener;
	private final CardApiClient api;
	
	public interface SubscribeListener{
		public void createProgress();
		public void watingSMS(String phone, String cardId, String password);
		public void loadSubscribeSuccess(String cardId, String serial);
		public void confirmSMS(String cardId, String serial, String phone, String message);
		public void showConsent(String cardId);
		public void dismisProgress();
	}
	
	public SubscribeTask(Context context, String cardId, String serial, String phone, String password, SubscribeListener listener) {
		
		this.cardId = cardId;
		this.phone = phone;
		this.password = password;
		this.serial = serial;
		this.context = context;
		context.getContentResolver();
		try {
            this.listener = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()

                    + " must implement OnSubscribeListener");
        }
		
		api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);		
	}

	@Override
	protected Object doInBackground(Object... params) {

		// A null reply becomes the network-error string, so onPostExecute never gets null and
		// shows that text in the generic error dialog.
		String  result = api.subscribeOnlineCard(cardId, password);
        if(result==null){
        	result = context.getResources().getString(R.string.MSG_NETWORK_ERROR);
        }else if(result.contentEquals("Success")){
        	// The shared flag is set around syncCards and cleared once it returns, so other code
        	// that checks it can skip starting a second sync.
        	if(!CardSyncAdapterService.syncing){
				CardSyncAdapterService.syncing = true;
				api.syncCards();
				CardSyncAdapterService.syncing = false;
			}
        }
        return result;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		SubscribeTask.this.cancel(true);
	}
	
	@SuppressLint("NewApi")
	protected void onPostExecute(Object i) {
		String result = (String)i;
		Log.d("mymy postexecute", result);
		
		// Prefixes are tested in this order, and the first match wins.
		if(result.contentEquals("Success")){
			listener.loadSubscribeSuccess(cardId, serial);
        	listener.dismisProgress();
        }
        else if(result.startsWith("sms")){
        	Log.d("mymy start sms", "yoyo");

        	// Every "sms" occurrence is removed, so the reply "sms123" passes "123"; this branch
        	// leaves progress showing.
        	listener.confirmSMS(cardId, serial, phone, result.replace("sms",""));
        }
        else if(result.startsWith("pass")){
        	// Any reply starting with "pass" shows a fixed message instead of the server text.
        	AppUtils.showErrorDialog("Wrong password", context);
        	listener.dismisProgress();
		}
        else if(result.startsWith("Consent")){
        	// Progress also stays up on the consent path.
        	listener.showConsent(cardId);
        }
        else{
        	// Any other reply, including the network-error string, is shown as is.
        	AppUtils.showErrorDialog(result, context);
        	listener.dismisProgress();
        }
	}
	
	protected void onPreExecute() {
		listener.createProgress();
	}

	@Override
    protected void onProgressUpdate(Object... progress) {		
    } 
	
}
