/*
 * Checks and requests Android runtime permissions. The has and can methods answer at once by
 * comparing checkSelfPermission with PERMISSION_GRANTED, or by using VpnService.prepare for VPN
 * consent. Requests go through requestPermissionCallback to showExplanation. From API 23 up, that
 * maps the permission to a request code, shows a rationale dialog if the permission is not yet
 * granted, and requests it only after the user taps OK. The outcome reaches the activity's
 * onRequestPermissionsResult under that request code.
 */
package com.meldelin.application;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.meldelin.R;
import com.crashlytics.android.Crashlytics;

public class PermissionManager {

    private static final String TAG = PermissionManager.class.getSimpleName();


    /* ***************
           VPN
    **************** */

    public static boolean hasVPNPermission(Context context) {
        // VpnService.prepare returns null only when the user has already consented to this app
        // acting as a VPN. Otherwise it returns an Intent for the consent screen, which is not
        // launched here.
        Crashlytics.log(Log.DEBUG, TAG, "hasVPNPermission: Checking if VPN permission granted");
        return VpnService.prepare(context) == null;
    }

    /* ***************
           Internet
    **************** */


    private static final String PERMISSION_INTERNET = Manifest.permission.INTERNET;
    /**
     * Request codes 1 to 4 tell the permissions apart in the result callback.
     */
    private static final int REQUEST_PERMISSION_INTERNET = 1;

    private static final String PERMISSION_NETWORK_STATE = Manifest.permission.ACCESS_NETWORK_STATE;
    private static final int REQUEST_PERMISSION_NETWORK_STATE = 2;


    /* ***********************
            Phone boot
     ************************ */

    private static final String PERMISSION_BOOT = Manifest.permission.RECEIVE_BOOT_COMPLETED;
    private static final int REQUEST_PERMISSION_BOOT = 3;


    /* ***********************
            File Storage
     ************************ */

    private static final String PERMISSION_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Only the storage code is public, so it is the one code callers outside this class can
     * compare results against.
     */
    public static final int REQUEST_PERMISSION_STORAGE = 4;


    /**
     * Shows a rationale dialog and requests the permission once the user confirms it.
     */
    private static void showExplanation(final Activity activity, String permission, String explanation) {
        // Below API 23 permissions are granted at install time, so no request is made and the case
        // is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            // A permission not matched by the switch keeps request code 0 and is still requested
            // with that code.
            int requestCode = 0;
            switch (permission){

                case PERMISSION_INTERNET:
                    requestCode = REQUEST_PERMISSION_INTERNET;
                    break;

                case PERMISSION_NETWORK_STATE:
                    requestCode = REQUEST_PERMISSION_NETWORK_STATE;
                    break;

                case PERMISSION_BOOT:
                    requestCode = REQUEST_PERMISSION_BOOT;
                    break;

                case PERMISSION_STORAGE:
                    requestCode = REQUEST_PERMISSION_STORAGE;
                    break;
            }

            // Copied into a final local so the anonymous click listener can capture it.
            final int finalRequestCode = requestCode;

            Crashlytics.log(Log.INFO, TAG, "showExplanation: Request permission with explanation for permission " + permission);

            // The dialog appears only when the permission is missing; if it is already granted,
            // nothing is shown or requested.
            if (ContextCompat.checkSelfPermission(activity,
                    permission)
                    != PackageManager.PERMISSION_GRANTED){

                Crashlytics.log(Log.DEBUG, TAG, "showExplanation: Showing permission dialog with rationale");

                Crashlytics.log(Log.DEBUG, TAG, "showExplanation: Showing rationale dialog for  " + permission);
                showRationalDialog(activity, explanation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The system request is made only from the OK button. If the dialog is
                        // cancelled instead, no request follows.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{permission},
                                finalRequestCode);
                    }
                });
            }
        } else {
            Crashlytics.log(Log.DEBUG, TAG, "Permission request for " +
                    "[" + permission + "] stopped since " +
                    "current SDK version [" + Build.VERSION.SDK_INT + "] is lower " +
                    "than [" + Build.VERSION_CODES.M + "]");
        }

    }

    /**
     * The title is the app name and the only button is OK, which runs the given listener.
     */
    private static void showRationalDialog(Activity activity, String message, DialogInterface.OnClickListener onClickListener){
        String title = activity.getString(R.string.app_name);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_launcher_rounded)
                .setPositiveButton(activity.getString(R.string.ok), onClickListener)
                .create()
                .show();
    }


    /**
     * These four checks never prompt; each returns true only when the check reports
     * PERMISSION_GRANTED.
     */
    public static boolean hasInternetPermission(Context context){
        return ActivityCompat.checkSelfPermission(context,
                PERMISSION_INTERNET)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadNetworkState(Context context){
        return ActivityCompat.checkSelfPermission(context,
                PERMISSION_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canReceivesBootCompleteNotificationPermission(Context context){
        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.RECEIVE_BOOT_COMPLETED)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canWriteExternalStorage(Context context){
        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Here the already-granted case only logs. showExplanation repeats the check, so for a granted
     * permission nothing is shown or requested.
     */
    public static void requestPermissionCallback(Activity activity, String permission, String rationale) {
        if (ActivityCompat.checkSelfPermission(activity,
                permission)
                == PackageManager.PERMISSION_GRANTED){

            Crashlytics.log(Log.DEBUG, TAG, "checkAndRequestPermission: Permission already granted for [" + permission + "]");
        }

        showExplanation(activity, permission, rationale);
    }
}
