/*
 * Prepares a card for display. In the background it syncs pending card updates, resolves the card
 * id, refreshes the session and feeds, stores the id in default preferences, syncs cards if no
 * local row exists, then fetches the online card detail. The result is encoded as code 200 for
 * success or 203 for failure, which onPostExecute turns into onCardLoaded or onCardError. The
 * context itself must implement CardListener, which also shows progress before the work and
 * dismisses it afterward.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

public class LoadCardTask extends AsyncTask implements DialogInterface.OnDismissListener{
	
	/**
	 * subscribed and self are overwritten from the detail bundle on success in the background and
	 * then read in onPostExecute.
	 */
	private boolean subscribed = false;
	private boolean self = true;
	private boolean needsUpdate = false;
	private String description = "";
	String cardId;
	private OnlineCard card;
	private CardListener listener;
	private CardApiClient api;
	private Context context;
	ContentResolver resolver;
	
	public interface CardListener{
		public void createProgress();
		public void onCardLoaded(String cardId, boolean subscribed, boolean self, String description, OnlineCard card);
		public void onCardError(String cardId, String description, ResultResponse response);
		public void dismisProgress();
	}
	
	public LoadCardTask(Context context, String cardId, boolean self, String description) {
		this(context, cardId, self, description, null);
	}
	
	public LoadCardTask(Context context, String cardId, boolean self, String description, OnlineCard card){
		super();
		this.cardId = cardId;
		this.card = card;
		this.description = description; 
		this.context = context;
		this.self = self;
		// Decided once at construction; when it is true, doInBackground replaces any passed cardId
		// with the one looked up by the debug app id.
		needsUpdate = AppUtils.isDebugShop(context);
		resolver = context.getContentResolver();
		// A context that is not a CardListener fails here at construction, not later at a
		// callback.
		try {
            this.listener = (CardListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnlineDescriptionListener");
        }
		api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);	
	}

	protected Object doInBackground(Object... params) {
		ResultResponse response = new ResultResponse();
		// Pending updates are synced first, even when no card id is ever resolved.
		api.syncPendingCardUpdates();
		
		if(needsUpdate){
			response = api.getCardByCustomId(AppUtils.getDebugAppId(context));
			// The lookup response becomes the returned response, so its id is the one the listener
			// receives.
			cardId = response.id;
		}
		else if(cardId!=null){
			// Copies the passed id into the fresh response so that both callbacks receive it.
			response.id = cardId;
		}
		
		// With no id, every later step is skipped and the response is returned as constructed.
		if(cardId!=null){
			api.getSessionToken();
			api.getFeeds(cardId, 0, 1L, 1L);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( context ).edit();
			editor.putString("cardid", cardId);
	    	editor.commit();
	    	
	    	String[] PROJECTION = new String[] 
	                {  "card_id"};
			boolean cardExist = false;
			
			// LIKE with a one-row limit only tests whether the card exists locally; the cursor is
			// closed before any sync runs.
			Cursor cursor = resolver.query(CardProvider.CARDS_URI, PROJECTION, 
																"card_id LIKE ?", 
																new String[] {cardId}, "card_id asc limit 1");
			if(cursor != null && cursor.getCount() > 0) 
            {
				cardExist = true;
            }

			if(cursor != null)
				cursor.close();
            // A full card sync runs only when no local row matches.
            if(!cardExist)
            	api.syncCards();
			
			// The detail bundle's status decides the code; on failure the message is the generic
			// network-error string.
			Bundle bundle = api.fetchOnlineCardDetail(this.cardId);
			if(bundle.getBoolean("status")){
				response.code = 200;
				subscribed = bundle.getBoolean("subscribed");
				self = bundle.getBoolean("self");
			}
			else{
				response.code = 203;
				response.msg = context.getString(R.string.MSG_NETWORK_ERROR);
			}
		}
		return response;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		LoadCardTask.this.cancel(true);
	}
	
	@SuppressLint("NewApi")
	protected void onPostExecute(Object i) {
		
		ResultResponse response = (ResultResponse) i;
		if(response.code==200){
			// Success!
			listener.onCardLoaded(response.id, subscribed, self, description, card);
		}else{
			listener.onCardError(response.id, description, response);
		}
		
		// Progress is dismissed after either callback.
		listener.dismisProgress();
	}
	
	protected void onPreExecute() {
		listener.createProgress();
	}

	@Override
    protected void onProgressUpdate(Object... progress) {		
    } 
	
}
