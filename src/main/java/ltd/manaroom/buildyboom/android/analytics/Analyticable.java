/*
 * Contract each analytics backend implements: init with a Context first, then enqueueEvent to send
 * named events with string parameters.
 */
package ltd.manaroom.buildyboom.android.analytics;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;

public interface Analyticable {

    void init(Context context);

    void enqueueEvent(String eventName, Map<String,String> parameters) throws JSONException;

}
