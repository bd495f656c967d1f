/*
 * Walks the permissions that the app's manifest requests and keeps only those whose base
 * protection level is dangerous. Each of these is checked against this process, and the short
 * names of any that are not granted are joined into the failure message.
 */
package com.zenveno.carwebguru.tests.cases;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Process;

/**
 * Id 16: every runtime (dangerous) permission that the manifest asks for is granted.
 */
public class PermissionTest extends BaseTest {
    public PermissionTest(Context context, Activity activity) {
        super(context, activity, 16, "Permission", "Permissions");
    }

    @Override
    protected void check() throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

        String denied = "";
        // This array is null when the manifest requests nothing, which leaves denied empty and
        // reports success.
        if (info.requestedPermissions != null) {
            for (String permission : info.requestedPermissions) {
                PermissionInfo pi;
                try {
                    pi = pm.getPermissionInfo(permission, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue; // not defined on this Android version
                }
                // The mask strips the flag bits from protectionLevel, so a dangerous permission
                // that also carries flags still compares equal.
                if ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_DANGEROUS) {
                    continue;
                }
                if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                    // Keeps only the text after the last dot and separates entries with ", ", e.g.
                    // android.permission.CAMERA and android.permission.RECORD_AUDIO give "CAMERA,
                    // RECORD_AUDIO".
                    denied += (denied.isEmpty() ? "" : ", ") + permission.substring(permission.lastIndexOf('.') + 1);
                }
            }
        }

        if (denied.isEmpty()) {
            setSuccessMessage("All permissions granted");
        } else {
            setError("Not granted: " + denied);
        }
    }
}
