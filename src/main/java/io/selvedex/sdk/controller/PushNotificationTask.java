/*
 * Builds and posts one notification from a received push Intent, choosing its display style from
 * the payload. There are two kinds of input: a remote push whose JSON sits in the "abx:gf:fcm"
 * extra, and a client-side push whose extras name a style. In both cases a bitmap that loads
 * selects BigPicturePushStyle; otherwise a text or default style is used. An unmatched action, an
 * empty style or an error while parsing the remote payload leaves pushStyle null, and nothing is
 * posted. The chosen style supplies both the id and the builder passed to
 * NotificationManager.notify.
 */
package io.selvedex.sdk.controller;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.push.NotificationSettings;
import io.selvedex.sdk.push2.PushImageLoader;
import io.selvedex.sdk.push2.PushPayloadUtils;
import io.selvedex.sdk.push.data.BigPictureProperties;
import io.selvedex.sdk.push.notification.BigPicturePushStyle;
import io.selvedex.sdk.push.notification.DefaultPushStyle;
import io.selvedex.sdk.push.notification.TextPushStyle;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationTask implements Runnable {
    /**
     * Only its notificationSettings are read, and every style constructor receives them.
     */
    public final PushContext pushContext;
    public final Context context;
    public final Intent intent;

    public PushNotificationTask(PushContext pushContext, Context ctx, Intent intent) {
        this.pushContext = pushContext;
        this.context = ctx;
        this.intent = intent;
    }

    @Override
    public void run() {
        NotificationSettings notificationSettings = pushContext.notificationSettings;
        DefaultPushStyle pushStyle = null;

        String action = intent.getAction();

        // The legacy and current receive actions are treated the same way.
        if("com.google.android.c2dm.intent.RECEIVE".equals(action) || "com.google.android.fcm.intent.RECEIVE".equals(action)) {
            Bundle pushDataBundle = intent.getExtras();

            final String fcmPushNotificationDataString = pushDataBundle.getString("abx:gf:fcm");

            try {
                // Any exception from here to the end of style selection is caught below; pushStyle
                // then stays null and no notification is shown.
                JSONObject pushDataJSON = new JSONObject(fcmPushNotificationDataString);
                // Both optJSONObject calls return null when the key is absent, so either alert
                // object may be null here.
                JSONObject defaultPushData = pushDataJSON.optJSONObject("alert");
                JSONObject customPushData = pushDataJSON.optJSONObject("custom_alert");

                String language = CommonUtils.getLanguage(context);
                AbxLog.d("Notification setting default language : " + language, false);

                // The alert chosen for the device language is the one checked for big_text_body
                // below; it is also given to the image loader together with the default alert.
                JSONObject pushLanguageData = PushPayloadUtils.getAlertObject(language, customPushData, pushDataJSON);


                // A non-null bitmap takes priority over any big text, so a payload with both an
                // image and big_text_body gets the picture style.
                Bitmap bigPicture = PushImageLoader.loadBitmap(defaultPushData, pushLanguageData);

                if(bigPicture != null)
                {
                    pushStyle = new BigPicturePushStyle(context, intent, notificationSettings, bigPicture);

                } else {

                    // Starting from the empty string keeps isBigText false unless the checks below
                    // find a body.
                    String bigTextBody = "";
                    // The body must be present, pass hasNonEmptyValue and be non-empty; otherwise the
                    // plain default style is used.
                    if (pushLanguageData.has("big_text_body")
                            && PushPayloadUtils.hasNonEmptyValue(pushLanguageData, "big_text_body")
                            && !CommonUtils.isNullOrEmpty(pushLanguageData.optString("big_text_body"))) {
                        bigTextBody = pushLanguageData.optString("big_text_body");
                    }

                    boolean isBigText = !CommonUtils.isNullOrEmpty(bigTextBody);

                    if (isBigText)
                        pushStyle = new TextPushStyle(context, intent, notificationSettings);
                    else
                        pushStyle = new DefaultPushStyle(context, intent, notificationSettings);

                }

            } catch (Exception e) {
                AbxLog.w("ERROR::Can't create JSON Object from received data", e, false);
            }

        }  else if("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE".equals(action)) {

            // Only the style extra decides the path here; an empty or missing style is logged and
            // leaves pushStyle null.
            String style = intent.getExtras().getString("style");

            if(CommonUtils.isNullOrEmpty(style)) AbxLog.d("style is empty", false);
            else {
                Bitmap bigPicture = null;

                // An image is looked up only for BIG_PICTURE_STYLE, so every other style reaches
                // the check below with a null bitmap.
                if("BIG_PICTURE_STYLE".equals(style)) {
                    String bigPictureProperties = intent.getExtras().getString("bigPictureProperties");

                    try {
                        JSONObject jsonObject = new JSONObject(bigPictureProperties);
                        BigPictureProperties bigPicturePushProperties = new BigPictureProperties().setFromJSONObject(jsonObject);

                        String bigPicUrl = bigPicturePushProperties.getBigPictureUrl();

                        // A non-empty URL wins; the resource id is consulted only when the URL is
                        // empty.
                        if (!CommonUtils.isNullOrEmpty(bigPicUrl)) {
                            bigPicture = HttpConnectionUtils.getBitmapFromURL(bigPicUrl, 0);

                        } else {

                            int bigPictureResourceId = bigPicturePushProperties.getResourceId();

                            if(bigPictureResourceId != 0) {

                                InputStream inputStream = null;

                                // Only positive ids are opened. The stream is closed in finally
                                // even if openRawResource or decoding fails, and a failure just
                                // leaves the bitmap null.
                                if (bigPictureResourceId > 0) {
                                    try {
                                        inputStream = context.getResources().openRawResource(bigPictureResourceId);
                                        bigPicture = BitmapFactory.decodeStream(inputStream);
                                    } catch (Exception e) {
                                        AbxLog.w("ERROR : Can't get a image.. id = " + bigPictureResourceId, e, true);
                                    } finally {
                                        CommonUtils.close(inputStream);
                                    }
                                }
                            }

                            // No image from resources: fall back to the URL loader
                            if (!CommonUtils.notNull(bigPicture)) {
                                bigPicture = HttpConnectionUtils.getBitmapFromURL(bigPicUrl, 0);
                            }

                        }

                    } catch (JSONException e) {
                        AbxLog.e("ERROR :: bigPicturePushProperties parsing is failed", false);
                    }
                }

                // A missing image always falls back to TextPushStyle. For example, BIG_TEXT_STYLE,
                // or a BIG_PICTURE_STYLE whose image failed to load, both end up here.
                if(bigPicture == null) {
                    pushStyle = new TextPushStyle(context, intent, notificationSettings);
                } else {
                    if("BIG_TEXT_STYLE".equals(style)) {
                        pushStyle = new TextPushStyle(context, intent, notificationSettings);
                    } else if("BIG_PICTURE_STYLE".equals(style)) {
                        pushStyle = new BigPicturePushStyle(context, intent, notificationSettings, bigPicture);
                    } else {
                        AbxLog.d("Doesn't match with local notification style", false);
                    }
                }
            }
        }

        if (pushStyle == null) {
            AbxLog.d("pushStyle is null", false);
            return;
        }


        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final int notificationId = pushStyle.notificationId;

        // The style's notificationId is the key; posting again with the same id replaces the
        // notification already shown.
        notificationManager.notify(notificationId, pushStyle.builder.getNotification());
        AbxLog.d("showNotification id: " + notificationId, false);
    }
}
