/*
 * Static helpers that parse JSON with one lazily created Gson instance, falling back to an empty
 * map or a freshly constructed object when parsing fails, and that test whether an activity is the
 * package's launcher activity.
 */
package ltd.manaroom.buildyboom.android;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class Utils {
    private static Gson gson;

    private static void EnsureGson() {
        if (gson == null) {
            gson = new Gson();
        }
    }

    public static <K, V> HashMap<K, V> fromJsonToMap(String json, Class<K> keyType, Class<V> value) {
        EnsureGson();
        HashMap<K, V> res;
        try {
            res = gson.fromJson(json, TypeToken.getParameterized(HashMap.class, keyType, value).getType());
        } catch (Exception e) {
            e.printStackTrace();
            res = new HashMap<K, V>();
        }
        return res;
    }

    public static <T> T fromJsonToObject(String json, Class<T> classType) {
        EnsureGson();
        T res;
        try {
            res = gson.fromJson(json, classType);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Needs an accessible no-argument constructor; otherwise the result is null.
                res = classType.newInstance();
            } catch (Exception ex) {
                ex.printStackTrace();
                res = null;
            }
        }
        return res;
    }

    public static boolean isLaunchActivity(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // True only when the activity's class name equals the launch intent's component class; a
        // package without a launch intent gives false.
        return intent != null && intent.getComponent() != null && activity.getClass().getName().equals(intent.getComponent().getClassName());
    }
}
