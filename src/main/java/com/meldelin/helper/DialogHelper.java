package com.meldelin.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.meldelin.R;
import com.meldelin.models.AppUpdate;
import com.crashlytics.android.Crashlytics;

/**
 * Builds the app's alert dialogs; callers show them. A button given a null text is left out, and
 * every button closes its dialog after its listener runs.
 */
public class DialogHelper
{
    private static final String TAG = DialogHelper.class.getSimpleName();

    /**
     * Title, message and an OK button that only closes the dialog.
     */
    public static AlertDialog buildNotifyDialog(Context context, String title, String message)
    {
        return buildChoiceDialog(context, title, message, context.getString(R.string.ok), null, null, null);
    }

    /**
     * Like buildNotifyDialog, but OK runs the action. It can't be dismissed any other way, so the
     * action always runs.
     */
    public static AlertDialog buildNotifyDialogWithAction(Context context, String title, String message,
                                                          DialogInterface.OnClickListener action)
    {
        AlertDialog dialog = buildChoiceDialog(context, title, message, context.getString(R.string.ok), action, null, null);
        dialog.setCancelable(false);
        return dialog;
    }

    public static AlertDialog buildChoiceDialog(Context context, String title, String message,
                                                String positive, DialogInterface.OnClickListener positiveListener,
                                                String negative, DialogInterface.OnClickListener negativeListener)
    {
        return buildMultiChoiceDialog(context, title, message, positive, positiveListener, negative, negativeListener, null, null);
    }

    /**
     * Positive, negative and neutral buttons, in the order the arguments give them.
     */
    public static AlertDialog buildMultiChoiceDialog(Context context, String title, String message,
                                                     String positive, DialogInterface.OnClickListener positiveListener,
                                                     String negative, DialogInterface.OnClickListener negativeListener,
                                                     String neutral, DialogInterface.OnClickListener neutralListener)
    {
        Crashlytics.log(Log.DEBUG, TAG, "buildMultiChoiceDialog: Building dialog [" + title + "]");
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .setNeutralButton(neutral, neutralListener)
                .create();
    }

    /**
     * Asks before opening the update URL in the browser; No only closes the dialog.
     */
    public static AlertDialog buildUpdateDialog(final Activity context, final AppUpdate appUpdate)
    {
        return buildChoiceDialog(context,
                context.getString(R.string.downloaded_apk),
                context.getString(R.string.download_apk_file),
                context.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Crashlytics.log(Log.DEBUG, TAG, "Starting download of APK in preferences");
                        dialog.dismiss();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdate.getUpdateUrl())));
                    }
                },
                context.getString(R.string.no), null);
    }
}
