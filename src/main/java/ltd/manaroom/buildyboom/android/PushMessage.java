/*
 * Wraps the string key/value map of an incoming push message and turns its entries into
 * notification settings: title, body, icon, sound, LED, badge, channel, action buttons and a click
 * action. Each getter reads one key, parses it and, in most cases, falls back to a default when
 * the value is missing or malformed. The body, sound, action type and custom payload are computed
 * once and cached in fields. getActionString reads the cached action type, so getActionType must
 * run first. ToJSON combines the action with the keys left after excludeKeys into one object.
 */
package ltd.manaroom.buildyboom.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessage implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is null after deserialization and getSound rebuilds it from the map.
     */
    private transient Uri sound;
    /**
     * The raw message map; nothing in this class writes to it after construction.
     */
    private Map<String, String> data;
    private ActionType actionType;
    private String body;
    private Map<String, String> customPayload;

    public PushMessage(@NonNull Map<String, String> data) {
        this.data = data;
    }

    public static final String MESSAGE_ID = "m_id";
    private static final String MESSAGE_TITLE = "m_title";
    private static final String MESSAGE_BODY = "m_alert";
    private static final String MESSAGE_BODY_IS_BASE64 = "m_alert_is_base64";
    private static final String MESSAGE_ICON = "m_icon";
    private static final String MESSAGE_LARGE_ICON = "m_largeIcon";
    public static final String MESSAGE_TAG = "m_tag";
    private static final String MESSAGE_SOUND = "m_sound";
    private static final String MESSAGE_COLOR = "m_color";
    private static final String MESSAGE_BANNER = "m_banner";
    private static final String MESSAGE_PRIORITY = "m_priority";
    private static final String MESSAGE_ON_MS = "m_onMs";
    private static final String MESSAGE_OFF_MS = "m_offMs";
    private static final String MESSAGE_LED = "m_led";
    private static final String MESSAGE_ACTIONS = "m_interactive";
    private static final String MESSAGE_COLLAPSE = "m_collapse_key";
    private static final String MESSAGE_VIBRATION = "m_vibration";
    private static final String MESSAGE_BADGES = "m_badge";
    private static final String MESSAGE_BADGE_ICON_TYPE = "m_badge_icon_type";
    private static final String MESSAGE_CHANNEL = "m_channel_id";
    private static final String MESSAGE_DEFAULT_TITLE = "title";
    private static final String MESSAGE_DEFAULT_BODY = "alert";
    private static final String MESSAGE_DEFAULT_ICON = "icon";
    private static final String MESSAGE_DEFAULT_TAG = "tag";
    private static final String MESSAGE_DEFAULT_SOUND = "sound";
    private static final String MESSAGE_DEFAULT_COLOR = "color";
    private static final String MESSAGE_DEFAULT_PRIORITY = "priority";
    private static final String MESSAGE_DEFAULT_COLLAPSE = "collapse_key";
    private static final String MESSAGE_DEFAULT_BADGES = "badge";

    // Keys that are not part of the custom payload returned by getData()
    private static final HashSet<String> excludeKeys = new HashSet<String>(Arrays.asList(MESSAGE_ID,
            MESSAGE_TITLE, MESSAGE_DEFAULT_TITLE,
            MESSAGE_BODY, MESSAGE_BODY_IS_BASE64, MESSAGE_DEFAULT_BODY,
            MESSAGE_ICON, MESSAGE_DEFAULT_ICON,
            MESSAGE_LARGE_ICON,
            MESSAGE_SOUND, MESSAGE_DEFAULT_SOUND,
            MESSAGE_TAG, MESSAGE_DEFAULT_TAG,
            MESSAGE_COLOR, MESSAGE_DEFAULT_COLOR,
            MESSAGE_PRIORITY, MESSAGE_DEFAULT_PRIORITY,
            MESSAGE_ACTIONS,
            MESSAGE_LED,
            MESSAGE_ON_MS,
            MESSAGE_OFF_MS,
            MESSAGE_BANNER,
            MESSAGE_COLLAPSE, MESSAGE_DEFAULT_COLLAPSE,
            MESSAGE_VIBRATION,
            MESSAGE_CHANNEL,
            MESSAGE_BADGES, MESSAGE_DEFAULT_BADGES,
            MESSAGE_BADGE_ICON_TYPE,
            ActionType.URL.getKey(), ActionType.SHARE.getKey(), ActionType.DEEPLINK.getKey(),
            "google.sent_time", "google.message_id"
    ));

    public int getBadgeIconType() {
        // Stays 0 when the key is missing or not an integer, since parseInt throws
        // NumberFormatException on null or bad text.
        int type = 0;
        try {
            type = Integer.parseInt(data.get(MESSAGE_BADGE_ICON_TYPE));
        } catch (Exception e) {
        }
        return type;
    }

    public int getId() {
        int id;
        try {
            id = Integer.parseInt(data.get(MESSAGE_ID));
        } catch (Exception e) {
            // A missing or non-numeric id reads as 0.
            id = 0;
        }
        return id;
    }

    @Nullable
    public String getTitle(Context context) {
        // An explicit title wins; otherwise the app_name string resource is used.
        String title = data.get(MESSAGE_TITLE);
        if (title == null) {
            try {
                Resources res = context.getResources();
                // If app_name does not exist, getIdentifier returns 0 and getText throws, so the
                // title stays null.
                title = res.getText(res.getIdentifier("app_name", "string", context.getPackageName())).toString();
            } catch (Exception e) {
            }
        }
        return title;
    }

    @Nullable
    public String getBody() {
        // A null result is not cached, so a message without a body re-reads the map on every call.
        if (body == null) {
            String m_alert_is_base64 = data.get(MESSAGE_BODY_IS_BASE64);
            // Boolean.valueOf treats only "true", in any case, as set; any other value reads the
            // body as plain text.
            if (m_alert_is_base64 != null && Boolean.valueOf(m_alert_is_base64)) {
                try {
                    body = new String(Base64.decode(data.get(MESSAGE_BODY), Base64.DEFAULT), "UTF-8");
                } catch (Exception e) {
                    // A decode failure, including a missing body with the flag set, yields an
                    // empty string rather than null.
                    body = "";
                    e.printStackTrace();
                }
            } else
                body = data.get(MESSAGE_BODY);
        }
        return body;
    }

    @Nullable
    public String getLargeIcon() {
        return data.get(MESSAGE_LARGE_ICON);
    }

    @Nullable
    public Uri getSound(Context context) {
        if (sound != null)
            return sound;
        String soundName = data.get(MESSAGE_SOUND);
        if (soundName == null)
            return null;
        int res = ResourceUtils.getApplicationResourceId(context, "raw", soundName);
        // The literal name "default", in any case, or a name with no matching raw resource falls
        // back to the system notification sound.
        if (res == 0 || soundName.equalsIgnoreCase("default")) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            // Builds an android.resource URI from the package name and the numeric resource ID.
            sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + res);
        }
        return sound;
    }

    @Nullable
    public String getTag() {
        return data.get(MESSAGE_TAG);
    }

    /**
     * Messages with one fixed tag open a fixed web page through ACTION_VIEW; every other tag, or
     * no tag, goes to the click receiver's action.
     */
    public String getIntentAction() {
        String tag = getTag();
        if (tag != null && tag.equals("FacebookMessenger"))
            return Intent.ACTION_VIEW;
        return BBNotificationClickReceiver.ACTION_CLICK;
    }

    /**
     * Returns the fixed page for that same tag and null otherwise, matching getIntentAction.
     */
    public Uri getIntentData() {
        String tag = getTag();
        if (tag != null && tag.equals("FacebookMessenger"))
            return Uri.parse("https://www.facebook.com/messages/t/ExamplePage");
        return null;
    }

    @Nullable
    public String getColor() {
        return data.get(MESSAGE_COLOR);
    }

    @Nullable
    public String getBigPicture() {
        return data.get(MESSAGE_BANNER);
    }

    @Nullable
    public ActionType getActionType() {
        if (actionType != null)
            return actionType;
        // Keys are checked in the order URL, share, deep link, so a message carrying several uses
        // only the first present; a null result is not cached and is checked again next call.
        if (data.get(ActionType.URL.getKey()) != null)
            actionType = ActionType.URL;
        else if (data.get(ActionType.SHARE.getKey()) != null)
            actionType = ActionType.SHARE;
        else if (data.get(ActionType.DEEPLINK.getKey()) != null)
            actionType = ActionType.DEEPLINK;
        return actionType;
    }

    @Nullable
    public String getActionString() {
        // Reads the cached field instead of calling getActionType, so it returns null until
        // getActionType has run on this instance.
        return actionType == null ? null : data.get(actionType.getKey());
    }

    public int getIcon(Context context, String defaultIconName) {
        int resID;
        String iconName = data.get(MESSAGE_ICON);
        // An explicit icon name is tried first, then the caller's default; a null default makes
        // ResourceUtils return the app's manifest icon.
        if (iconName != null) {
            resID = ResourceUtils.getApplicationResourceId(context, "drawable", iconName);
        } else {
            resID = ResourceUtils.getApplicationResourceId(context, "drawable", defaultIconName);
        }
        // A name with no drawable resource falls back to a drawable named app_icon, which may
        // itself give 0.
        if (resID == 0)
            resID = ResourceUtils.getApplicationResourceId(context, "drawable", "app_icon");
        return resID;
    }

    public int getLed() {
        int led = 0;
        try {
            String sLed = data.get(MESSAGE_LED);
            if (sLed != null) {
                // Parsed as hex RGB, then given full alpha: "FF0000" gives 0x00FF0000, then
                // 0xFFFF0000. Eight hex digits above 7FFFFFFF overflow int and throw, leaving 0.
                led = Integer.parseInt(sLed, 16);
                led |= 0xFF000000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return led;
    }

    public int getLedOnMs() {
        int ledOnMs;
        try {
            ledOnMs = Integer.parseInt(data.get(MESSAGE_ON_MS));
        } catch (Exception e) {
            // A missing or non-numeric value defaults to 1000 ms; getLedOffMs uses the same
            // default.
            ledOnMs = 1000;
        }
        return ledOnMs;
    }

    public int getLedOffMs() {
        int ledOffMs;
        try {
            ledOffMs = Integer.parseInt(data.get(MESSAGE_OFF_MS));
        } catch (Exception e) {
            ledOffMs = 1000;
        }
        return ledOffMs;
    }

    public String getPriority() {
        return data.get(MESSAGE_PRIORITY);
    }

    public Map<String, String> getData() {
        // Only a non-empty cached map is reused; when every key is excluded, the empty map is
        // rebuilt on each call.
        if (customPayload != null && customPayload.size() > 0)
            return customPayload;
        customPayload = new HashMap<String, String>();
        for (Map.Entry<String, String> item : data.entrySet()) {
            // The exclusion check is exact and case-sensitive, so unknown keys and variants such
            // as "Title" stay in the payload.
            if (!excludeKeys.contains(item.getKey())) {
                customPayload.put(item.getKey(), item.getValue());
            }
        }
        return customPayload;
    }

    public List<ActionButton> getActions() {
        String strButtons = data.get(MESSAGE_ACTIONS);
        List<ActionButton> buttons = new ArrayList<>();
        if (strButtons != null) {
            try {
                JSONObject actionsObject = new JSONObject(strButtons);
                // Expects an object with a "buttons" array; a missing or non-array field yields an
                // empty list.
                JSONArray btnsArray = actionsObject.optJSONArray("buttons");
                if (btnsArray != null) {
                    for (int i = 0; i < btnsArray.length(); i++) {
                        buttons.add(new ActionButton(btnsArray.optJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                // Invalid JSON or a failing constructor is logged, and buttons added before the
                // failure are still returned.
                e.printStackTrace();
            }
        }
        return buttons;
    }

    @Override
    public String toString() {
        return data.toString();
    }

    public boolean isVibrationEnabled() {
        // Vibration is on when the key is missing; a present value enables it only if it is "true"
        // in any case.
        return (data.get(MESSAGE_VIBRATION) != null) ? Boolean.valueOf(data.get(MESSAGE_VIBRATION)) : true;
    }

    public String getChannel() {
        return data.get(MESSAGE_CHANNEL);
    }

    public int getBadgeCount() {
        // Returns -1 when the key is absent; a present but non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        return (data.get(MESSAGE_BADGES) != null) ? Integer.valueOf(data.get(MESSAGE_BADGES)) : -1;
    }

    @Nullable
    public JSONObject ToJSON() {
        try {
            JSONObject json = new JSONObject();
            // Action types are encoded as ordinal plus one, so 0 means no action; this call also
            // fills the cache that getActionString reads below.
            json.put("actionType", (getActionType() == null ? -1 : getActionType().ordinal()) + 1);
            for (Map.Entry<String, String> entry : getData().entrySet()) {
                // Payload keys are written after actionType, so a payload key of that name
                // replaces it, while actionString, put last, overrides any payload key of that
                // name; a null action string removes that key.
                json.put(entry.getKey(), entry.getValue());
            }
            json.put("actionString", getActionString());
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
