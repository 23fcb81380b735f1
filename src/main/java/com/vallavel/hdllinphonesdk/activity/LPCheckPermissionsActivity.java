/*
 * Base screen that, each time it comes to the foreground on Android 6.0 or later, checks the
 * microphone, camera and storage permissions and asks the system, in one request, for only those
 * not yet granted.
 */
package com.vallavel.hdllinphonesdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 检查权限：界面恢复时申请通话需要而尚未授予的权限（麦克风、相机、存储）
 */
public class LPCheckPermissionsActivity extends Activity {
    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final String[] NEEDED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runtime permissions exist from Android 6.0; earlier ones are granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Kept in array order, so with the microphone already granted the request holds camera,
        // then storage.
        List<String> missing = new ArrayList<>();
        for (String permission : NEEDED_PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // This runs on every resume, so a refused permission is asked for again the next time
            // the screen returns.
            requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }
}
