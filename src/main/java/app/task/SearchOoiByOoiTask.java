/*
 * Searches by keyword near the saved latitude and longitude, turns the raw reply into Bundle keys
 * through parseOoiResponse, and tags the result "SearchOOIbyOOI".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.cards.AppUtils;

public class SearchOoiByOoiTask extends OoiBaseTask {
	private Context context4;

	public SearchOoiByOoiTask(Context appCompatActivity,
					 TaskCallback listener) {
		super(appCompatActivity, listener);
		this.context4 = appCompatActivity;
	}

	@Override
	protected Bundle doInBackground(Bundle... params) { // is called on another Thread
		String key = params[0].getString("ooi");
		double latitude = AppUtils.getSavedLatitude(context4);
		double longitude = AppUtils.getSavedLongitude(context4);
		String raw = api.searchByKeywordNear(key,latitude,longitude);
		// A fresh Bundle is filled by parseOoiResponse, and the task tag is added afterwards, so
		// it is present on both the success and failure paths.
		Bundle result = new Bundle();
		parseOoiResponse(result,raw);
		result.putString("task", "SearchOOIbyOOI");
		return result;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
