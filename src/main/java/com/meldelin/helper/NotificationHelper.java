package com.meldelin.helper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.meldelin.listeners.NotificationUpdateListener;
import com.crashlytics.android.Crashlytics;

/**
 * Helper class for building and updating your status bar notification
 */
public class NotificationHelper implements NotificationUpdateListener
{
    /**
     * TAG is the simple name of NotificationManager, "NotificationManager". It also serves as the
     * notify/cancel tag and the channel id suffix, so renaming it changes both.
     */
    private static final String TAG = NotificationManager.class.getSimpleName();
    /**
     * Resolves to "com.meldelin.MeldeLin.NotificationManager". Android keeps a channel's
     * user settings per id, so a new id creates a separate channel.
     */
    private static final String channelId = "com.meldelin.MeldeLin".concat(".").concat(TAG);
    /**
     * Tag plus this id name the single notification: update() replaces it in place and
     * cancelNotification() removes it.
     */
    private static final int notificationId = 42;

    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationChannel notificationChannel;

    /**
     * The manager and channel must exist before the builder, which refers to channelId.
     */
    public NotificationHelper(Context context)
    {
        this.context = context;
        onNotificationCreate();
        createBasicNotification();
    }

    private void onNotificationCreate()
    {
        Crashlytics.log(Log.DEBUG, TAG, "onNotificationCreate: Initializing notification helper");
        this.notificationManager = (NotificationManager)
                this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older devices NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createNotificationChannel();
            // Creating a channel that already exists only refreshes its name and description; the
            // importance set at first creation stays.
            this.notificationManager.createNotificationChannel(this.notificationChannel);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel()
    {
        Crashlytics.log(Log.DEBUG, TAG, "createNotificationChannel: Creating notification channel");
        CharSequence name = "meldelin".concat(" Notifier");
        String description = context.getString(R.string.notification_description);

        // IMPORTANCE_LOW shows the notification without sound.
        notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription(description);
    }


    private void createBasicNotification()
    {
        // Starts as ongoing and not auto-cancelled; update() later overrides both from the caller
        // or the stored preference.
        notificationBuilder = new NotificationCompat.Builder(this.context, channelId)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_logo_disconnected)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(true);
    }

    public NotificationHelper setPendingIntent(PendingIntent pendingIntent)
    {
        Crashlytics.log(Log.DEBUG, TAG, "setPendingIntent: Setting notification Pending intent");
        notificationBuilder.setContentIntent(pendingIntent);
        return this;
    }

    /**
     * Builds and displays the notification with the Builder object.
     */
    public void update()
    {
        // The preference is read on every call, so a changed setting applies on the next update.
        boolean persistentNotification = ApplicationManager.getInstance().getDefaultSettings().getPrefPersistentNotification().get();
        update(persistentNotification);
    }

    /***
     * Builds and displays the notification, using the given value instead of the
     * stored persistent notification preference.
     * @param ongoing Whether the notification is ongoing (and not auto-cancelled)
     */
    public synchronized void update(boolean ongoing)
    {
        // Synchronized so two updates do not build and post from the shared builder at once. The
        // setters are not synchronized.
        Crashlytics.log(Log.DEBUG, TAG, "update: Updating notification");
        Notification notification = notificationBuilder
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .build();

        notificationManager.notify(TAG, notificationId, notification);
    }

    public NotificationHelper setTextContent(String textContent)
    {
        this.notificationBuilder.setContentText(textContent);
        return this;
    }

    @Override
    public void onUpdate(String textContent)
    {
        Crashlytics.log(Log.DEBUG, TAG, "onUpdate: updating notification via callback");
        // The text is set before posting so the new notification carries it.
        this.setTextContent(textContent).update();
    }

    public NotificationHelper setLargeIcon(int largeIcon)
    {
        this.notificationBuilder.setLargeIcon(ImageUtils.toBitmap(this.context, largeIcon));
        return this;
    }

    /**
     * Adds an action to the notification.
     *
     * @param action A NotificationCompat.Action.
     */
    public NotificationHelper addAction(NotificationCompat.Action action)
    {
        this.notificationBuilder.addAction(action);
        return this;
    }

    /**
     * Defines the notification's status icon
     *
     * @param statusIcon Resource id of the icon
     */
    public NotificationHelper setStatusIcon(int statusIcon)
    {
        this.notificationBuilder.setSmallIcon(statusIcon);
        return this;
    }

    /**
     * Defines the notification's title
     *
     * @param title The name of the notification's title
     */
    public NotificationHelper setTitle(String title)
    {
        this.notificationBuilder.setContentTitle(title);
        return this;
    }

    /**
     * Cancels/Removes the notification
     */
    public void cancelNotification()
    {
        Crashlytics.log(Log.DEBUG, TAG, "cancelNotification: Cancelling notification");
        this.notificationManager.cancel(TAG, notificationId);
    }


    /**
     * Defines the notification's style
     *
     * @param style NotificationCompat.Style used to customize the notification
     */
    public NotificationHelper setStyle(NotificationCompat.Style style)
    {
        this.notificationBuilder.setStyle(style);
        return this;
    }


    /**
     * Removes all actions from the notification
     */
    @SuppressLint("RestrictedApi")
    public NotificationHelper clearActions()
    {
        // Reaches into the builder's restricted mActions list, hence the lint suppression. The
        // change shows only after the next update().
        this.notificationBuilder.mActions.clear();
        return this;
    }

}
