/*
 * Coordinates in-app messages through one shared instance. loadMessage looks up a message for a
 * trigger event. show checks state and hands off to a single-thread executor that downloads
 * images, records frequency-cap counts and opens a view factory chosen by message type. close
 * dismisses that view and writes the downloaded image records back to the database. State is
 * shared through atomic flags and through soft references to the current activity, the view
 * factory and a message cached on close, so setComponent and setActivity must be called before
 * most paths can succeed.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.engine.ComponentProvider;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.InAppCloseReason;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDao;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDialog;
import io.selvedex.sdk.ui.inappmessage.InAppMessageModal;
import io.selvedex.sdk.ui.inappmessage.InAppMessageViewFactory;
import io.selvedex.sdk.ui.inappmessage.FullScreenMessageViewFactory;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class InAppMessageManager {

    /**
     * Holds a live referent while a message view factory is up and not yet dismissed, and show
     * refuses to start in that state. Being a soft reference, the garbage collector may also clear
     * it under memory pressure.
     */
    public SoftReference<InAppMessageViewFactory> viewFactory;
    /**
     * Message kept by cacheShownMessage after a deeplink or pause close; the next show with
     * isCarried false uses it once in place of its own argument.
     */
    public SoftReference<DfnInAppMessage> shownMessage;
    /**
     * Activity given to setActivity; display, DAO creation and orientation lookups all read it
     * through getActivity.
     */
    public SoftReference<Activity> activityRef;
    public ComponentProvider component;
    /**
     * Created lazily by show as a single-thread executor, so the show task and close's image
     * write-back run one at a time in the order they were submitted.
     */
    public ExecutorService executor;
    /**
     * Within this class it is written only by setShown; while true, show refuses and close takes
     * its full dismissal path.
     */
    public final AtomicBoolean isShown = new AtomicBoolean(false);
    /**
     * Set by show before work is queued and cleared on each failure path of the show task, which
     * blocks overlapping shows; the success path of the task leaves it set.
     */
    public final AtomicBoolean isInProgress = new AtomicBoolean(false);
    public final AtomicBoolean isAnimating = new AtomicBoolean(false);
    /**
     * Within this class it is only read, by show, which refuses to display while it is true.
     */
    public final AtomicBoolean isPaused = new AtomicBoolean(false);
    /**
     * Image files saved by downloadBitmap, waiting for close to write them to the Image table;
     * inside this class they are appended and drained by tasks on the executor.
     */
    public final List<ImageRecord> imageRecords = new ArrayList<>();

    /**
     * Holder-class idiom: the instance is created when this nested class is first initialized, on
     * the first getInstance call, and JVM class initialization makes that creation happen once
     * across threads.
     */
    public static class SingletonHolder {
        public static final InAppMessageManager instance = new InAppMessageManager();
    }

    public static InAppMessageManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * @return InAppMessage data by trigger event name. (only 'active' message can be get)
     */
    public DfnInAppMessage loadMessage(final String eventName) {
        // Returns null when the stored active flag isn't 1, when no activity or component is set,
        // or when the DAO lookup throws; otherwise the DAO picks the message for this event and
        // the current orientation.
        if (!isInAppMessageActive()) {
            return null;
        }

        final Activity activity = getActivity();
        if (CommonUtils.isNull(activity)) {
            AbxLog.d("activity is null", true);
            return null;
        }

        if (CommonUtils.isNull(component)) {
            AbxLog.d("factory is null", true);
            return null;
        }

        final boolean isPortrait = isPortrait(activity);
        final InAppMessageDao store = createStore(activity);

        DfnInAppMessage inAppMessage = null;
        try {
            inAppMessage = store.getInAppMessageByTriggerEvent(eventName, isPortrait);
        } catch (Exception e) {
            AbxLog.w(e, true);
        }
        return inAppMessage;
    }

    /**
     * @param inAppMessage DfnInAppMessage to be shown. If isCarried is false, a message
     *                     cached on a previous close is shown instead when there is one.
     */
    public void show(final DfnInAppMessage inAppMessage,
                     final Completion<Result<Empty>> completion,
                     boolean isCarried) {

        // Creates the single-thread executor on the first call or after it has been shut down.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        if (executor == null) {
            AbxLog.w("inAppMessageExecutorService is null", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("inAppMessageExecutorService is null"));
            }
            return;
        }

        if (executor.isShutdown()) {
            AbxLog.w("inAppMessageExecutorService is shutdown", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("inAppMessageExecutorService is shutdown"));
            }
            return;
        }

        // Each guard below logs, answers the completion with an Error carrying the same text, and
        // returns without touching any flag.
        if (CommonUtils.isNull(inAppMessage)) {
            AbxLog.w("No Valid InAppMessage", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("No Valid InAppMessage"));
            }
            return;
        }

        final Activity activity = getActivity();
        if (CommonUtils.isNull(activity)) {
            AbxLog.w("activity is null", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("activity is null"));
            }
            return;
        }

        if (CommonUtils.isNull(component)) {
            AbxLog.w("factory is null", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("factory is null"));
            }
            return;
        }

        // Unlike isInAppMessageActive, this casts without a null check on dataRegistry.
        if (((AbxControllerImpl) component).dataRegistry.getLong(PreferenceKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1L) {
            AbxLog.w("InAppMessage is not active", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("InAppMessage is not active"));
            }
            return;
        }

        // Guard order decides which error is reported; for example, a message that is already
        // shown while paused reports "already shown".
        if (isShown.get()) {
            AbxLog.w("InAppMessage is already shown", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("InAppMessage is already shown"));
            }
            return;
        }

        // A live view factory means an earlier message's factory was never dropped;
        // setShown(false) or dismiss releases it.
        if (CommonUtils.notNull(viewFactory) && CommonUtils.notNull(viewFactory.get())) {
            AbxLog.w("inAppMessageViewFactory is not null", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("inAppMessageViewFactory is not null"));
            }
            return;
        }

        if (isInProgress.get()) {
            AbxLog.w("InAppMessage is in progress", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("InAppMessage is in progress"));
            }
            return;
        }

        if (isPaused.get()) {
            AbxLog.w("InAppMessage is paused. If you want to use, then you should call SelvedexRM.resumeInAppMessage().", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("InAppMessage is paused. If you want to use, then you should call SelvedexRM.resumeInAppMessage()."));
            }
            return;
        }

        /**
         * 여기까지 비정상 case
         */

        isInProgress.set(true);

        DfnInAppMessage tempInAppMessage = null;
        // When the message is not carried, a message cached by cacheShownMessage is preferred
        // over the one passed in; it is consumed once and then shown as carried.
        if (isCarried) {
            tempInAppMessage = inAppMessage;
        }
        else {
            if (CommonUtils.isNull(shownMessage)) {
                tempInAppMessage = null;
            }
            else {
                // The soft reference may already have been cleared, in which case the message
                // passed in is used.
                tempInAppMessage = shownMessage.get();
            }

            if (CommonUtils.notNull(tempInAppMessage)) {
                if (CommonUtils.notNull(shownMessage)) {
                    shownMessage.clear();
                    shownMessage = null;
                }
                // A cached message is always handed to the view factory as carried.
                isCarried = true;
            }
            else {
                tempInAppMessage = inAppMessage;
            }
        }

        // Final copies so the anonymous Runnable can capture them.
        final DfnInAppMessage finalInAppMessage = tempInAppMessage;
        final boolean finalIsCarried = isCarried;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread; a failed download answers the completion and clears
                // isInProgress so that a later show can proceed.
                final boolean isSuccess = downloadImages(finalInAppMessage);
                if (!isSuccess) {
                    AbxLog.d("inAppMessage image download failed", true);
                    if (CommonUtils.notNull(completion)) {
                        completion.handle(Error.of("inAppMessage image download failed"));
                    }
                    isInProgress.set(false);
                    return;
                }

                final InAppMessageDao store = createStore(activity);
                final String campaignId = finalInAppMessage.getCampaignId();

                // Count this display against the campaign's frequency caps if it is still available
                final SQLiteDatabase readableDatabase = store.dbHelper.getReadableDatabase();
                // A row comes back only while the session count is below the campaign's
                // per-session cap, or that cap is 0; with no row, no count is recorded and the
                // show still continues below.
                final String query = "SELECT FrequencyLastGroupCount, FrequencyLastGroupStartTime, CurrentFrequencyCapPerSession, CurrentFrequencyCapPerUser, FrequencyCapForPeriodInMinutes, FrequencyCapForPeriodPerPeriod, FrequencyCapPerUser, CurrentFrequencyCapPerUser FROM CurrentFrequency JOIN InAppMessage ON CurrentFrequency.CampaignId = InAppMessage.CampaignId WHERE CurrentFrequency.CampaignId = ?"
                        + "  AND (CurrentFrequency.CurrentFrequencyCapPerSession  < InAppMessage.FrequencyCapPerSession OR InAppMessage.FrequencyCapPerSession = 0 )";
                AbxLog.d("isCampaignIdFrequencyAvailableQuery: " + query, true);
                final Cursor cursor = readableDatabase.rawQuery(query, new String[]{String.valueOf(campaignId)});
                if (cursor.moveToNext()) {
                    final long lastGroupStartTime = cursor.getLong(cursor.getColumnIndex("FrequencyLastGroupStartTime"));
                    final int lastGroupCount = cursor.getInt(cursor.getColumnIndex("FrequencyLastGroupCount"));
                    final int currentCapPerSession = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerSession"));
                    final int currentCapPerUser = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerUser"));
                    cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerUser"));
                    final int periodInMinutes = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodInMinutes"));
                    final int perPeriod = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodPerPeriod"));
                    cursor.getInt(cursor.getColumnIndex("FrequencyCapPerUser"));
                    final long currentTimeMillis = System.currentTimeMillis();
                    // A perPeriod of 0 means no period cap: both counters and the group count
                    // rise, and the group restarts at now.
                    if (perPeriod == 0) {
                        store.insertCurrentFrequency(campaignId, currentCapPerSession + 1, currentCapPerUser + 1, currentTimeMillis, lastGroupCount + 1);
                    } else if (periodInMinutes * 60 * 1000L + lastGroupStartTime < currentTimeMillis) {
                        store.insertCurrentFrequency(campaignId, currentCapPerSession + 1, currentCapPerUser + 1, currentTimeMillis, 1);
                    } else if (lastGroupCount < perPeriod) {
                        store.insertCurrentFrequency(campaignId, currentCapPerSession + 1, currentCapPerUser + 1, lastGroupStartTime, lastGroupCount + 1);
                    }
                }
                CommonUtils.close(cursor);

                final io.selvedex.sdk.controller.SdkComponentProvider engineComponent = ((AbxControllerImpl) component).sdkController;
                InAppMessageState messageFactory = null;

                if (finalInAppMessage == null) {
                    AbxLog.w("inAppMessage is null", true);
                    SingletonHolder.instance.isInProgress.set(false);
                    return;
                }

                if (CommonUtils.isNullOrEmpty(finalInAppMessage.getType())) {
                    AbxLog.w("inAppMessage Type is null or empty", true);
                    SingletonHolder.instance.isInProgress.set(false);
                    return;
                }

                // Maps the type to its view factory (modal, full_screen, sticky_banner); any other
                // type clears isInProgress and returns without answering the completion.
                switch (finalInAppMessage.getType()) {
                    case "modal":
                        messageFactory = new InAppMessageModal(store, engineComponent);
                        break;
                    case "full_screen":
                        messageFactory = new FullScreenMessageViewFactory(store, engineComponent);
                        break;

                    case "sticky_banner":
                        messageFactory = new InAppMessageDialog(store, engineComponent);
                        break;

                    default:
                        AbxLog.w("Invalid in app message type. Cannot get factory.", true);
                        SingletonHolder.instance.isInProgress.set(false);
                        return;
                }

                // Stored before showing so the factory guard in show and the dismissal in close
                // can find it; the completion gets success once show returns.
                viewFactory = new SoftReference<>(messageFactory);
                viewFactory.get().show(activity, finalInAppMessage, finalIsCarried);
                if (CommonUtils.notNull(completion)) {
                    completion.handle(Success.empty());
                }
            }
        });
    }

    public void close(InAppCloseReason reason) {

        // Without an activity, or with no message shown, close only caches the message for a
        // deeplink or pause reason, drops the factory and clears isInProgress.
        final Activity activity = getActivity();
        if (CommonUtils.isNull(activity)) {
            AbxLog.w("activity is null", true);
            cacheShownMessage(reason);
            dismiss();
            isInProgress.set(false);
            return;
        }

        if (!isShown.get()) {
            AbxLog.w("onClose() inAppMessage is not shown", true);
            cacheShownMessage(reason);
            dismiss();
            isInProgress.set(false);
            return;
        }

        // If a message is shown but its factory is gone, close returns and leaves every flag as it
        // was.
        if (CommonUtils.isNull(viewFactory)) {
            AbxLog.w("onClose() inAppMessageViewFactory Reference is null", true);
            return;
        }

        if (CommonUtils.isNull(viewFactory.get())) {
            AbxLog.w("onClose() inAppMessageViewFactory is null", true);
            return;
        }

        // Caching comes before the factory's own dismiss so the factory's message can still be
        // read; the factory then gets the same close reason.
        isInProgress.set(true);
        cacheShownMessage(reason);
        viewFactory.get().dismiss(activity, reason);

        final InAppMessageDao store = createStore(activity);
        // Queued on the same single-thread executor, so it runs after any pending show task has
        // added its records. Each record updates the Image row for its campaign and orientation
        // with the path, URL, click action and IsFirstShow 1; a missing row is only logged.
        executor.submit(new Runnable() {
            @Override
            public void run() {

                for (final ImageRecord imageRecord : imageRecords) {
                    final String campaignId = imageRecord.campaignId;
                    final String orientation = imageRecord.orientation;
                    final String url = imageRecord.url;
                    final String imagePathString = imageRecord.imagePath;
                    final String clickAction = imageRecord.clickAction;

                    synchronized (store) {
                        final SQLiteDatabase writableDatabase = store.dbHelper.getWritableDatabase();
                        final ContentValues values = new ContentValues();
                        values.put("CampaignId", campaignId);
                        values.put("Orientation", orientation);
                        values.put("Url", url);
                        values.put("ImagePathString", imagePathString);
                        if (CommonUtils.notNull(clickAction)) {
                            values.put("ClickAction", clickAction);
                        }
                        values.put("IsFirstShow", 1);
                        if (writableDatabase.update("Image", values, "CampaignId = ? AND Orientation = ?",
                                new String[]{campaignId, orientation}) == 0) {
                            AbxLog.d("updateImageTable Fail", true);
                        }
                    }
                }
                // Cleared after the loop so each downloaded image is written back once.
                imageRecords.clear();
            }
        });
    }

    /**
     * Returns null if the download gives no bitmap. Otherwise it saves the bitmap as a PNG with a
     * random UUID name in the app-private imageDir directory, queues an ImageRecord and returns
     * the bitmap.
     */
    public final Bitmap downloadBitmap(final DfnInAppMessage inAppMessage, final String url, final boolean isPortrait) {
        final Bitmap bitmap = HttpConnectionUtils.getBitmapFromURL(url, 0);
        if (CommonUtils.isNull(bitmap)) {
            return null;
        }
        // An activity cleared while the download ran (the app was paused) fails the download, so
        // the show is answered and its in-progress flag cleared.
        final Activity activity = getActivity();
        if (CommonUtils.isNull(activity)) {
            return null;
        }
        final InAppMessageDao store = createStore(activity);

        final Context context = activity.getApplicationContext();
        String fileName = UUID.randomUUID() + ".png";
        final ContextWrapper cw = new ContextWrapper(context);
        final File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        final File myPath = new File(directory, fileName);

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(myPath);
            // PNG is lossless, so Android ignores the quality value 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            AbxLog.e(e, true);
            fileName = null;
        } finally {
            CommonUtils.close(fos);
        }

        final String orientation = isPortrait ? "portrait" : "landscape";
        final String clickAction = CommonUtils.notNull(inAppMessage.imageClickAction) ? inAppMessage.imageClickAction.toString() : null;
        // One record per call, so a show that downloads both orientations queues two records.
        imageRecords.add(new ImageRecord(inAppMessage.campaignId, orientation, url, fileName, clickAction));

        return bitmap;
    }

    /**
     * Returns false when the layout is missing and true for text layouts. It also returns true
     * without downloading when the image for the current orientation is already set on the
     * message.
     */
    public final boolean downloadImages(final DfnInAppMessage inAppMessage) {
        if (CommonUtils.isNullOrEmpty(inAppMessage.getLayout())) {
            AbxLog.d("layout is null", true);
            return false;
        }

        /**
         * image download 필요없음
         */
        if ("text".equals(inAppMessage.getLayout())) {
            return true;
        }

        final Activity activity = getActivity();
        // With no activity set, isPortrait falls back to true.
        final boolean isPortrait = isPortrait(activity);
        final Bitmap portraitBitmap = inAppMessage.getPortraitImage();
        final Bitmap landscapeBitmap = inAppMessage.getLandScapeImage();

        if (isPortrait) {
            if (CommonUtils.notNull(portraitBitmap)) {
                return true;
            }
        } else {
            if (CommonUtils.notNull(landscapeBitmap)) {
                return true;
            }
        }

        // Both orientations are fetched, but only the current one must succeed; e.g. in landscape,
        // a failed portrait download still returns true and stores a null portrait image.
        final Bitmap portrait = downloadBitmap(inAppMessage, inAppMessage.getPortraitImageURL(), true);
        final Bitmap landscape = downloadBitmap(inAppMessage, inAppMessage.getLandscapeImageURL(), false);

        if (isPortrait) {
            if (CommonUtils.isNull(portrait)) {
                return false;
            }
        } else {
            if (CommonUtils.isNull(landscape)) {
                return false;
            }
        }

        inAppMessage.setPortraitImage(portrait);
        inAppMessage.setLandscapeImage(landscape);
        return true;
    }

    /**
     * Falls back to true when reading the configuration throws, as with a null activity; landscape
     * and undefined orientations give false.
     */
    public final boolean isPortrait(final Activity activity) {
        boolean isPortrait = true;
        try {
            final int orientation = activity.getResources().getConfiguration().orientation;
            isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        } catch (Exception e) {
            AbxLog.w(e, true);
        }
        return isPortrait;
    }

    public Activity getActivity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    /**
     * Null clears the current referent but keeps the empty wrapper, so getActivity then returns
     * null; a new activity replaces the reference.
     */
    public void setActivity(Activity activity) {
        if (activity == null) {
            if (CommonUtils.notNull(activityRef)) {
                activityRef.clear();
            }

            return;
        }
        if (CommonUtils.notNull(activityRef)) {
            activityRef.clear();
        }
        activityRef = new SoftReference<>(activity);
    }

    /**
     * In app message is shown = true else false.
     */
    public void setShown(boolean isShown) {
        this.isShown.set(isShown);
        // Passing false also drops the view factory, which lets the next show pass its factory
        // guard.
        if (!isShown) {
            dismiss();
        }
    }

    public void setComponent(ComponentProvider component) {
        this.component = component;
    }

    /**
     * Only drops the manager's reference to the view factory; the factory's own dismiss is not
     * called here.
     */
    public final void dismiss() {
        if (CommonUtils.notNull(viewFactory)) {
            viewFactory.clear();
            viewFactory = null;
        }
    }

    /**
     * Only a stored value of exactly 1 counts as active; a missing key reads as -1, and a missing
     * component or registry gives false.
     */
    public final boolean isInAppMessageActive() {
        if (CommonUtils.isNull(component)) {
            return false;
        }

        if (CommonUtils.isNull(((AbxControllerImpl) component).dataRegistry)) {
            return false;
        }

        return ((AbxControllerImpl) component).dataRegistry.getLong(PreferenceKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) == 1L;
    }

    /**
     * Called by close before the factory is dropped or dismissed. It does nothing without a
     * factory or a message, and other reasons leave any earlier cached message in place.
     */
    public final void cacheShownMessage(InAppCloseReason closeReason) {

        if (CommonUtils.isNull(viewFactory)) {
            return;
        }

        if (CommonUtils.isNull(viewFactory.get())) {
            return;
        }

        if (CommonUtils.isNull(viewFactory.get().getMessage())) {
            return;
        }

        // Only OPEN_DEEPLINK and ON_PAUSE keep the message for a later show.
        if (closeReason == InAppCloseReason.OPEN_DEEPLINK || closeReason == InAppCloseReason.ON_PAUSE) {
            shownMessage = new SoftReference<>(viewFactory.get().getMessage());
        }
    }

    /**
     * Builds a fresh DAO on each call from the activity's application context and the controller's
     * data registry; the component must be an AbxControllerImpl for the cast to succeed.
     */
    public final InAppMessageDao createStore(Activity activity) {
        return new InAppMessageDao(activity.getApplicationContext(), ((AbxControllerImpl) component).dataRegistry);
    }

    /**
     * One downloaded image waiting for the Image table: campaign, orientation string, source URL,
     * saved file name (null if the write failed) and click-action text.
     */
    public class ImageRecord {
        public String campaignId;
        public String orientation;
        public String url;
        public String imagePath;
        public String clickAction;

        public ImageRecord(String campaignId, String orientation, String url, String imagePath, String clickAction) {
            this.campaignId = campaignId;
            this.orientation = orientation;
            this.url = url;
            this.imagePath = imagePath;
            this.clickAction = clickAction;
        }
    }
}
