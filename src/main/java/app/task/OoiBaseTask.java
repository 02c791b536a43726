/*
 * Package-private base for the OOI search tasks: parseOoiResponse turns the raw JSON text of a
 * search reply into flat Bundle keys. Only the first entry of the "data" array is read. That entry
 * supplies ooi and tel, and its optional working hours become startN and endN pairs, with N the
 * weekday index. Each failure path sets status to false and ooi to the empty string.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OoiBaseTask extends BaseBundleTask<Bundle> {

	OoiBaseTask(Context appCompatActivity,
					   TaskCallback listener) {
		super(appCompatActivity, listener);
	}
	/**
	 * Writes into the caller's Bundle instead of returning one. Keys written before a
	 * JSONException stay in place, so after a failure inside the hours loop, tel and some startN
	 * keys remain while status is reset to false.
	 */
	void parseOoiResponse(Bundle result, String raw){
		if(raw==null){
			result.putBoolean("status", false);
			result.putString("ooi", "");
		}else {
			Log.d("mymy raw json", raw);
			try {
				JSONObject reader = new JSONObject(raw);
				JSONArray arr = reader.getJSONArray("data");
				if ((arr != null) && (arr.length() > 0)) {
					JSONObject entry = arr.getJSONObject(0);
					String id = entry.getString("id");
					String tel = entry.getString("tel");
					result.putBoolean("status", true);
					result.putString("ooi", id);
					result.putString("tel", tel);
					if (entry.has("working_hours")) {
						result.putBoolean("working", true);
						JSONObject workingHours = entry.getJSONObject("working_hours");
						arr = workingHours.getJSONArray("hours");
						String start;
						String end;
						String day;
						// Each hour entry writes two keys:
						// {"day":"wed","start":"09:00","end":"17:00"} gives start2 = 09:00 and
						// end2 = 17:00. An unknown day name maps to 0, and a repeated day
						// overwrites the earlier pair.
						for (int i = 0; i < arr.length(); i++) {
							entry = arr.getJSONObject(i);
							day = entry.getString("day");
							// weekday index, Monday = 0
							day = (day.contentEquals("mon")) ? "0" :
									(day.contentEquals("tue")) ? "1" :
											(day.contentEquals("wed")) ? "2" :
													(day.contentEquals("thu")) ? "3" :
															(day.contentEquals("fri")) ? "4" :
																	(day.contentEquals("sat")) ? "5" :
																			(day.contentEquals("sun")) ? "6" : "0";
							start = entry.getString("start");
							end = entry.getString("end");
							result.putString("start" + day, start);
							result.putString("end" + day, end);
						}
					} else
						result.putBoolean("working", false);
				} else {
					result.putBoolean("status", false);
					result.putString("ooi", "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result.putBoolean("status", false);
				result.putString("ooi", "");
			}
		}
	}
}
