/*
 * Checks and requests Android permissions, treating overlay and system-settings access apart from
 * ordinary runtime permissions. requestPermissions collects the denied ones through
 * getDeniedPermissions and hasPermission, then either opens the matching settings screen or shows
 * the runtime dialog. The outcome arrives later in the activity's result callbacks under the given
 * request code, where getDeniedFromResults can sort the answers.
 */
package com.calmetia.bleapp.bekooc.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    private static final String TAG = PermissionUtil.class.getName();

    public static final String[] LOCATION_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Returns 0 when the package lookup fails, which hasPermission then treats as a target below
     * Android M.
     */
    public static int getTargetSdk(Context context) {
        int target = 0;
        try {
            target = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return target;
    }

    /**
     * Keeps the order of perms, so the first denied entry is the one requestPermissions acts on.
     */
    public static List<String> getDeniedPermissions(Context context, String... perms) {
        List<String> deniedList = new ArrayList<String>();

        for (String perm: perms) {
            if (!hasPermission(context, perm)) {
                deniedList.add(perm);
            }
        }

        return deniedList;
    }

    /**
     * Results are matched to perms by position, and null
     * results give an empty list.
     */
    public static List<String> getDeniedFromResults(String[] perms, int[] results) {
        // perms must hold at least results.length entries, or the lookup throws.
        List<String> deniedList = new ArrayList<String>();
        if (results != null) {
            for (int i = 0; i < results.length; i ++) {
                if (results[i] == PackageManager.PERMISSION_DENIED) {
                    deniedList.add(perms[i]);
                }
            }
        }

        return deniedList;
    }

    /**
     * The result comes back to the activity's onActivityResult under requestCode; the package URI
     * opens the settings screen on this app's own entry.
     */
    private static void openPermissionSettings(Activity activity, String action, String tip, int requestCode) {
        Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(action);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean requestPermissions(Activity activity, int requestCode, String... perms) {
        List<String> deniedPermissions = getDeniedPermissions(activity, perms);
        // true means nothing is missing and no request was made; false means a dialog or settings
        // screen is now pending.
        if (deniedPermissions.size() == 0) {
            return true;
        } else {
            String[] permissions = new String[deniedPermissions.size()];
            permissions = deniedPermissions.toArray(permissions);

            // Only the first denied permission picks the path: if it is overlay or write-settings
            // access, the settings screen opens for it alone; otherwise every denied permission
            // goes to the runtime dialog.
            String perm = permissions[0];
            String action = null;
            String tip = null;
            if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(perm)) {
                action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION;
                tip = "请允许在其他应用上层显示！";
            } else if (Manifest.permission.WRITE_SETTINGS.equals(perm)) {
                action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                tip = "请允许修改系统设置！";
            }

            if (action != null) {
                openPermissionSettings(activity, action, tip, requestCode);
                return false;
            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
    }

    public static boolean hasPermission(Context context, String perm) {
        // Before Android M permissions are granted at install, so every check passes.
        if (!isRuntimePermissionSupported()) {
            return true;
        } else {
            boolean granted = false;

            // Overlay and write-settings access are special grants checked through Settings, not
            // through the runtime permission check.
            if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(perm)) {
                granted = Settings.canDrawOverlays(context);
            } else if (Manifest.permission.WRITE_SETTINGS.equals(perm)) {
                granted = Settings.System.canWrite(context);
            } else if (getTargetSdk(context) >= Build.VERSION_CODES.M) {
                granted = context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
            } else {
                // For apps targeting below M, the support PermissionChecker also consults app ops,
                // which a user can revoke even though the permission was granted at install.
                granted = PermissionChecker.checkSelfPermission(context, perm) == PermissionChecker.PERMISSION_GRANTED;
            }

            return granted;
        }
    }
}
