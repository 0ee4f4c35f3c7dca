/*
 * Resolves a resource ID by type and name in the app's own package, giving 0 when none exists; a
 * null drawable name yields the manifest's app icon.
 */
package ltd.manaroom.buildyboom.android;

import android.content.Context;

public class ResourceUtils {
    public static int getApplicationResourceId(Context context, String resourceType, String resourceName){
        int res = 0;
        if(resourceName != null) {
            res = context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
        } else if (resourceType.equalsIgnoreCase("drawable")) {
            try {
                res = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }
}
