/*
 * Holds serializable push state: the last message, a bundle of extras stored as a JSON string, IDs
 * of clicked pushes, and small and large icon names. Bundles are flattened to JSON on save and
 * rebuilt on load with every value as a string.
 */
package ltd.manaroom.buildyboom.android;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PushStorage implements Serializable {
    private static final long serialVersionUID = 1L;
    public static String NAME = "BB_PS";

    /**
     * Clicked push IDs in insertion order; addPushId does not check for duplicates.
     */
    private ArrayList<Integer> clickedPushes = new ArrayList<>();
    public String savedBundle;
    private PushMessage savedMessage;
    private String smallIcon;
    private String largeIcon;

    public void saveMessage(PushMessage message) {
        savedMessage = message;
    }

    public PushMessage loadMessage() {
        return savedMessage;
    }

    public void setSavedBundle(Bundle extras) {
        if (extras == null)
            return;
        JSONObject json = new JSONObject();
        try {
            Iterator<String> it = extras.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Object val = extras.get(key);
                if (key != null && val != null)
                    json.put(key, val);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If a value fails to convert, the keys added before it are still saved.
        savedBundle = json.toString();
    }

    public Bundle getSavedBundle() {
        if (savedBundle == null)
            return null;
        Bundle bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(savedBundle);
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    // Every value comes back as a string, so an int extra 5 is restored as "5" and
                    // callers must parse it.
                    bundle.putString(key, json.get(key).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    public void clearSavedBundle() {
        savedBundle = null;
    }

    public boolean isPushIdExist(Integer id) {
        if (clickedPushes == null)
            clickedPushes = new ArrayList<>();
        return clickedPushes.contains(id);
    }

    public void addPushId(Integer id) {
        clickedPushes.add(id);
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(String smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(String largeIcon) {
        this.largeIcon = largeIcon;
    }

    public String getLargeIcon() {
        return largeIcon;
    }
}
