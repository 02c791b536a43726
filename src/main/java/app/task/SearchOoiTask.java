/*
 * Searches by tag near the saved latitude and longitude, parses the first match with
 * parseOoiResponse and returns it tagged "SearchOOI".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.cards.AppUtils;

public class SearchOoiTask extends OoiBaseTask {
	private Context context3;

	public SearchOoiTask(Context appCompatActivity,
					 TaskCallback listener) {
		super(appCompatActivity, listener);
		this.context3 = appCompatActivity;
	}

	@Override
	protected Bundle doInBackground(Bundle... params) { // is called on another Thread
		String tag = params[0].getString("tag");
		double latitude = AppUtils.getSavedLatitude(context3);
		double longitude = AppUtils.getSavedLongitude(context3);
		String raw = api.searchByTagNear(tag, latitude, longitude);
		// A null reply from searchByTagNear leaves this Bundle with status false and an empty ooi.
		Bundle result = new Bundle();
		parseOoiResponse(result,raw);
		result.putString("task", "SearchOOI");
		return result;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
