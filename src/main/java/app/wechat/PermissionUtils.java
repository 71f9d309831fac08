/*
 * Static helpers for runtime permissions: two checks against the current grant state and a wrapper
 * that hands a list of permission names to ActivityCompat.requestPermissions.
 */
package app.wechat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.List;

/**
 *
 * 动态权限申请辅助类
 */

public class PermissionUtils {
    public static boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when both read and write external storage are granted.
     */
    public static boolean hasStoragePermissions(Context context) {
        boolean hasStorage = false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasStorage = true;
        }
        boolean hasWriteStorage = false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasWriteStorage = true;
        }
        return hasStorage && hasWriteStorage;
    }

    /**
     * An empty list returns false without asking. Otherwise all names are requested at once under
     * requestCode, and the answer arrives later through the activity's onRequestPermissionsResult;
     * true only means the request was sent.
     */
    public static boolean requestPermissions(Activity act, List<String> permissions, int requestCode) {
        if (permissions.size() == 0)
            return false;
        Log.i("PermissionUtils", "requestPermissions 需要申请权限数量：" + permissions.size());
        String[] perms = new String[permissions.size()];
        permissions.toArray(perms);
        ActivityCompat.requestPermissions(act, perms, requestCode);
        return true;
    }

}
