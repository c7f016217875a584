/*
 * Turns a received push intent into a configured Android Notification.Builder. The constructor
 * stores the context, intent and settings, then runs build(). From the controller's preference
 * store, build() reads the priority, visibility, colour and small-icon name. It then loads a large
 * icon from the app's drawables and fills the text fields from the intent, according to the
 * intent's action and, for local pushes, its style. Finally it configures the builder. Subclasses
 * attach an expanded style after the constructor returns, so they depend on the fields that
 * build() leaves behind. For an unrecognised action or style, build() returns early and builder
 * stays null.
 */
package io.selvedex.sdk.push.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.push.NotificationSettings;
import io.selvedex.sdk.push.data.BigTextNotification;
import io.selvedex.sdk.push.data.BigPictureProperties;
import io.selvedex.sdk.push.data.RemotePushModel;
import io.selvedex.sdk.push2.PushPayloadUtils;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultPushStyle {

    /**
     * Both start on. Remote payloads overwrite them, and both local styles set them to true.
     */
    public boolean vibrate = true;
    public boolean sound = true;
    /**
     * Taken from the payload's notification or event id. It becomes the PendingIntent request
     * code.
     */
    public int notificationId;
    public int smallIconResId;
    public Bitmap largeIcon;
    /**
     * Priority and visibility are raw preference values, cast from long to int. Each is 0 when
     * unset or when its read fails.
     */
    public int priority;
    public int visibility;
    /**
     * 0 means no custom colour, because hasBrandColor rejects it.
     */
    public int brandColor = 0;

    /**
     * Null until build() gets past the payload parsing. Subclasses call setStyle on it.
     */
    public Notification.Builder builder;
    public Intent intent;
    public NotificationSettings notificationSettings;
    public String contentText;
    public String summaryText;
    public String bigContentTitle;
    public String bigText;
    public String title;
    public Bitmap bigPicture;
    public Context context;

    /**
     * build() runs here, before any subclass constructor body. A subclass field set in its own
     * constructor is therefore still unset during build(), and only `instanceof` checks can tell
     * which subclass is being built.
     */
    public DefaultPushStyle(Context context, Intent intent, NotificationSettings notificationSettings) {
        this.context = context;
        this.intent = intent;
        this.notificationSettings = notificationSettings;
        build();

    }

    /**
     * On API 26 and above this is true only if a channel with this id already exists. Below API 26
     * there are no channels, so it returns true.
     */
    public final boolean isChannelAvailable(String channelID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelID);

            return notificationChannel != null;
        }

        return true;
    }

    /**
     * Each preference read sits in its own try block. A failed read, such as the store not being
     * ready or the controller not being an AbxControllerImpl, only leaves that one value at its
     * fallback.
     */
    public void build() {

        int priorityValue = 0;
        if (notificationSettings.pushContext.controller != null) {
            try {
                // The cast assumes the controller is an AbxControllerImpl. A ClassCastException is
                // caught below like any other failure.
                PreferenceStore dataRegistry = ((AbxControllerImpl) notificationSettings.pushContext.controller).dataRegistry;
                // The value is stored as a long, and the int cast keeps its low 32 bits.
                priorityValue = (int) dataRegistry.getLong(PreferenceKey.LONG_PUSH_DB_PRIORITY, 0L);
            } catch (Exception e) {
                AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            }
        }
        priority = priorityValue;

        int visibilityValue = 0;
        if (notificationSettings.pushContext.controller != null) {
            try {
                PreferenceStore dataRegistry = ((AbxControllerImpl) notificationSettings.pushContext.controller).dataRegistry;
                visibilityValue = (int) dataRegistry.getLong(PreferenceKey.LONG_PUSH_DB_VISIBILITY, 0L);
            } catch (Exception e) {
                AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            }
        }
        visibility = visibilityValue;

        // The fallback is 0, which hasBrandColor rejects, so the notification keeps the system's
        // default colour.
        int colorValue = 0;
        if (notificationSettings.pushContext.controller != null) {
            try {
                PreferenceStore dataRegistry = ((AbxControllerImpl) notificationSettings.pushContext.controller).dataRegistry;
                // An ARGB value stored as a long. For example, 0xFFFF0000 is stored as 4294901760
                // and casts to the int -65536, which is opaque red.
                colorValue = (int) dataRegistry.getLong(PreferenceKey.LONG_PUSH_DB_ARGB, 0L);
            } catch (Exception e) {
                AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            }
        }
        brandColor = colorValue;

        // Starts from the app's own icon, so a missing or unusable configured name still leaves an
        // icon.
        int iconResId = getDefaultSmallIconId();
        String smallIconName = "";
        if (notificationSettings.pushContext.controller != null) {
            try {
                PreferenceStore dataRegistry = ((AbxControllerImpl) notificationSettings.pushContext.controller).dataRegistry;
                smallIconName = dataRegistry.getString(PreferenceKey.STRING_PUSH_DB_SMALL_ICON_NAME, null);
                if (smallIconName == null) {
                    AbxLog.d("ERROR :: can't get small_icon_value", true);
                }
            } catch (Exception e) {
                AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            }
        }
        // A null or empty name keeps the app icon. getIdentifier returns 0 for an unknown name,
        // and the check below turns that back into the app icon.
        if (!CommonUtils.isNullOrEmpty(smallIconName)) {
            iconResId = context.getResources().getIdentifier(smallIconName, "drawable", context.getPackageName());
            if (iconResId <= 0) {
                iconResId = getDefaultSmallIconId();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && BitmapFactory.decodeResource(context.getResources(), iconResId) == null) {
                // Vector drawables cannot be decoded before Lollipop
                iconResId = getDefaultSmallIconId();
                AbxLog.d("device does not support vector drawable", false);
            }
        }
        smallIconResId = iconResId;

        Bitmap largeIconBitmap = null;
        // The large icon is looked up only among the app's drawables. A URL in a remote payload
        // can replace it later.
        String largeIconName = notificationSettings.getLargeIconName();
        if (!CommonUtils.isNullOrEmpty(largeIconName)) {
            String resourceName = notificationSettings.getLargeIconName();
            if (context != null && resourceName != null && !resourceName.equals("")) {
                try {
                    // Resource names carry no file extension
                    if (resourceName.contains(".")) {
                        // Only the last extension is cut: "banner.png" becomes "banner", and
                        // "a.b.png" becomes "a.b".
                        String nameWithoutExtension = resourceName.substring(0, resourceName.lastIndexOf("."));
                        AbxLog.d("getImageResource file name: " + resourceName + " --> " + nameWithoutExtension, true);
                        resourceName = nameWithoutExtension;
                    }
                    int identifier = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
                    if (identifier > 0) {
                        // decodeStream returns null for data that is not a bitmap, such as a
                        // vector drawable, and that leaves no large icon.
                        InputStream stream = context.getResources().openRawResource(identifier);
                        Bitmap decodedBitmap = BitmapFactory.decodeStream(stream);
                        CommonUtils.close(stream);
                        largeIconBitmap = decodedBitmap;
                    }
                } catch (Exception e) {
                    // Any exception during the lookup or decode is logged, and largeIconBitmap
                    // stays null.
                    AbxLog.e(e, true);
                }
            }
            AbxLog.d("large icon name : " + largeIconName, false);
        }
        largeIcon = largeIconBitmap;

        // Remote pushes arrive with the C2DM or FCM receive action, and local pushes with the
        // client push action. Any other action ends build() before a builder is created.
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action) || "com.google.android.fcm.intent.RECEIVE".equals(action)) {
            // For a remote push, the payload model supplies every text field, the sound and
            // vibrate flags, and the notification id.
            RemotePushModel remotePushModel = new RemotePushModel(context, intent.getExtras());
            this.notificationId = remotePushModel.notificationId;
            this.vibrate = remotePushModel.genVibe;
            this.sound = remotePushModel.genSound;
            this.title = remotePushModel.title;
            this.contentText = remotePushModel.body;
            this.bigContentTitle = remotePushModel.bigTextTitle;
            this.bigText = remotePushModel.bigTextBody;
            this.summaryText = remotePushModel.summaryText;

            String largeIconUrl = remotePushModel.largeIconUrl;
            // When the payload carries a URL, whatever the download returns replaces the drawable
            // large icon set above.
            if (!CommonUtils.isNullOrEmpty(largeIconUrl))
                largeIcon = HttpConnectionUtils.getBitmapFromURL(largeIconUrl, 0);
        } else if ("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE".equals(action)) {
            // A local push names its layout in the "style" extra. An empty style ends build()
            // without a builder.
            String style = intent.getExtras().getString("style");

            if (CommonUtils.isNullOrEmpty(style)) {
                AbxLog.d("style is empty", false);
                return;
            }

            if ("BIG_TEXT_STYLE".equals(style)) {

                String bigTextPushProperties = intent.getExtras().getString("bigPushProperties");

                // An empty properties string is only logged. The text fields keep their current
                // values, and the builder is still created.
                if (CommonUtils.isNullOrEmpty(bigTextPushProperties)) {
                    AbxLog.w("ERROR :: notification properties is empty", false);
                } else {
                    BigTextNotification bigTextNotification = new BigTextNotification();

                    try {
                        // If parsing throws, the assignment is skipped and the blank instance made
                        // above is used. Its empty title then falls back to the app name below.
                        bigTextNotification = bigTextNotification.setFromJSONObject(new JSONObject(bigTextPushProperties));
                    } catch (JSONException e) {
                        AbxLog.e("ERROR :: bigTextPushProperties parsing is failed", false);
                    }
                    this.title = bigTextNotification.getTitle();
                    // An empty title is replaced with the application name, so the collapsed
                    // heading is not blank.
                    if (CommonUtils.isNullOrEmpty(this.title)) {
                        this.title = PushPayloadUtils.getAppName(context);
                    }

                    this.contentText = bigTextNotification.getContentText();
                    this.summaryText = bigTextNotification.getSummaryText();
                    this.bigContentTitle = bigTextNotification.getBigContentTitle();
                    this.bigText = bigTextNotification.getBigText();
                    this.notificationId = bigTextNotification.getEventId();
                    // Local pushes always get both sound and vibration.
                    this.sound = true;
                    this.vibrate = true;
                }
            } else if ("BIG_PICTURE_STYLE".equals(style)) {

                String bigPicturePushProperties = intent.getExtras().getString("bigPictureProperties");

                if (CommonUtils.isNullOrEmpty(bigPicturePushProperties)) {
                    AbxLog.w("ERROR :: notification properties is empty", false);
                } else {
                    BigPictureProperties bigPictureProperties = new BigPictureProperties();
                    try {
                        bigPictureProperties = bigPictureProperties.setFromJSONObject(new JSONObject(bigPicturePushProperties));
                    } catch (JSONException e) {
                        AbxLog.e("ERROR :: bigPicturePushProperties parsing is failed", false);
                    }

                    this.title = bigPictureProperties.getTitle();
                    if (CommonUtils.isNullOrEmpty(this.title)) {
                        this.title = PushPayloadUtils.getAppName(context);
                    }

                    this.contentText = bigPictureProperties.getContentText();
                    this.bigContentTitle = bigPictureProperties.getBigContentTitle();
                    // The big-picture style shows the summary. The text style, which is posted when
                    // no picture could be had, shows it as the expanded text instead.
                    if (this instanceof BigPicturePushStyle)
                        this.summaryText = bigPictureProperties.getSummaryText();
                    else
                        this.bigText = bigPictureProperties.getSummaryText();

                    this.notificationId = bigPictureProperties.getEventId();
                    this.sound = true;
                    this.vibrate = true;
                }
            } else {
                AbxLog.d("Doesn't match with local notification style", false);
                return;
            }
        } else {
            AbxLog.d("Doesn't match with notification style", false);
            return;
        }

        // Created for every recognised payload. On API 26 and above it is replaced by a builder
        // bound to the channel when that channel exists.
        builder = new Notification.Builder(context);

        // Without the channel, only title, text and icons are set on the builder
        boolean channelReady = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isChannelAvailable("com.igaworks.v2.core.pushservice")) {
                // The channel id is fixed. This code only checks that the channel exists and uses
                // it; it does not create the channel.
                builder = new Notification.Builder(context, "com.igaworks.v2.core.pushservice");
            } else {
                AbxLog.e("notificationChannel is not exist. channel name: " + "com.igaworks.v2.core.pushservice", false);
                channelReady = false;
            }
        }

        if (channelReady) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // 젤리빈 이상(api 16 ~)
                builder.setPriority(priority);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 롤리팝 이상(api 21 ~ )
                builder.setVisibility(visibility);
            }

            // An accent colour needs API 21, and a stored value of 0 skips it.
            if(this.hasBrandColor(brandColor) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)){
                builder.setColor(brandColor);
                AbxLog.d("Use custom brand color. Color : " + brandColor, false);
            }
            // Tapping the notification also dismisses it.
            builder.setAutoCancel(true);

            if (sound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            if (vibrate) {
                // Only the vibrate default is set. DEFAULT_SOUND is not included, so it does not
                // replace the sound set explicitly above.
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // 젤리빈 MR1 이상(api 17 ~)
                builder.setShowWhen(true);
            }

            // Intent to the app's launch activity for click listening
            Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // All push extras are copied onto the launch intent, so the opened activity can read
            // the payload.
            resultIntent.putExtras(intent.getExtras());
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
            // brings an existing instance of the activity forward by clearing the activities above
            // it.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            action = intent.getAction();
            // The click action separates local opens from remote ones. Intents with other actions
            // never reach this point, because build() has already returned for them.
            if ("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE".equals(action)) {
                resultIntent.setAction("com.igaworks.v2.core.pushServiceImplement.LOCAL_PUSH_OPEN_CLICKED");
            } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action) || "com.google.android.fcm.intent.RECEIVE".equals(action)) {
                resultIntent.setAction("com.igaworks.v2.core.pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED");
            }

            // Different notification ids give separate PendingIntents. Two notifications with the
            // same id and the same launch intent resolve to the same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, resultIntent, PushPayloadUtils.getPendingIntentFlags(context));
            builder.setContentIntent(pendingIntent);
        }

        // The title, text and small icon are set whether or not the channel exists. fromHtml
        // renders markup in the texts.
        builder.setContentTitle(PushPayloadUtils.fromHtml(title));
        builder.setContentText(PushPayloadUtils.fromHtml(contentText));

        builder.setSmallIcon(smallIconResId);

        // Null when neither the drawable lookup nor the URL produced a bitmap.
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
    }

    /**
     * Finds the package through the launch intent, then returns ApplicationInfo.icon for it. If
     * the package lookup throws NameNotFoundException, it returns -1.
     */
    public final int getDefaultSmallIconId() {
        String packageName = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getPackageName();
        PackageManager pm = context.getPackageManager();
        int notiIcon = -1;

        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            pm.getResourcesForApplication(ai);

            notiIcon = ai.icon;
            AbxLog.d("A default small icon is set", false);
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(e, true);
        }

        return notiIcon;
    }
    /**
     * 0 counts as unset, so a fully transparent black colour can never be applied.
     */
    public final boolean hasBrandColor(int color){
        if(color == 0) return false;
        return true;
    }
}
