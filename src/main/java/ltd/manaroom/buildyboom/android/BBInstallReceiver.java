/*
 * Handles the install referrer broadcast. It parses the "referrer" extra into key/value pairs and
 * stores utm_source, utm_campaign and utm_medium in the shared preferences named after the
 * package. It then passes the same intent on to three SDK receivers, in the order shown.
 */
package ltd.manaroom.buildyboom.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.devtodev.InstallReceiver;
import com.google.android.gms.measurement.AppMeasurementInstallReferrerReceiver;

import java.util.HashMap;

public class BBInstallReceiver extends BroadcastReceiver {

    private static final String REFERRER_KEY = "referrer";
    private static final String UTM_SOURCE_KEY = "utm_source";
    private static final String UTM_CAMPAIGN_KEY = "utm_campaign";
    private static final String UTM_MEDIUM_KEY = "utm_medium";


    @Override
    public void onReceive(Context context, Intent intent) {
        // A parse or storage failure is only logged, so the three SDK receivers below still get
        // the intent.
        try {
            tryParseReferrerAndSaveParameters(context,intent);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        new AdjustReferrerReceiver().onReceive(context, intent);
        new InstallReceiver().onReceive(context, intent);
        new AppMeasurementInstallReferrerReceiver().onReceive(context, intent);
    }
    
    private void tryParseReferrerAndSaveParameters(Context context, Intent intent){
        Bundle bundle = intent.getExtras();
        if (bundle!=null) {
            String referrerLine = bundle.getString(REFERRER_KEY);
            if (referrerLine != null) {
                HashMap<String, String> params = parseReferrerString(referrerLine);
                // The preferences file is named after the app's package name.
                SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // A key missing from the referrer gives null here, and putString with null removes
                // that key from the preferences.
                editor.putString(UTM_SOURCE_KEY, params.get(UTM_SOURCE_KEY));
                editor.putString(UTM_CAMPAIGN_KEY, params.get(UTM_CAMPAIGN_KEY));
                editor.putString(UTM_MEDIUM_KEY, params.get(UTM_MEDIUM_KEY));
                // commit writes synchronously, so the values are stored before the SDK receivers
                // run.
                editor.commit();
            }
        }
    }

    /**
     * "utm_source=a&utm_medium=b" gives {utm_source=a, utm_medium=b}. Values are kept as given,
     * without URL decoding. A part without a value is skipped.
     */
    private HashMap<String,String> parseReferrerString(String referrerLine){
        HashMap<String,String> params=new HashMap<String,String>();
        String parts[]=referrerLine.split("&");
        for(String s:parts){
            // A part with an extra "=", such as "utm_source=a=b", splits into three pieces, and
            // only "a" is kept. An empty referrer gives one empty part, which is skipped.
            String valuePair[]=s.split("=");
            if(valuePair.length>1)
                params.put(valuePair[0],valuePair[1]);
        }
        return params;
    }
}
