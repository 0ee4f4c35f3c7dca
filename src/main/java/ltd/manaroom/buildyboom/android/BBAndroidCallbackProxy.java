/*
 * Receives a single JSON result object through one callback method.
 */
package ltd.manaroom.buildyboom.android;

import org.json.JSONObject;

public interface BBAndroidCallbackProxy
{
	void onHandleResult(JSONObject result);
}
