/*
 * Turns a deeplink carried by an Activity or an Intent into one deeplink_open event and then
 * strips tracking data from the source. handleActivity and handleIntent share a pipeline: check
 * for a deeplink, read and parse its URI, stop if the filter reports it already handled, build the
 * event, store its id, notify each observer in list order, then record the raw URI with
 * DeeplinkTracker. The Activity path hands cleanup to ByteUtils. The Intent path rewrites the
 * intent's data itself, removing abx_tid and abx_tracker_id and possibly adding
 * is_used_abx_applink=true. Observers must be added to the public list before a call, since only
 * those present are notified.
 */
package io.selvedex.sdk.b;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.engine.DeeplinkValidator;
import io.selvedex.sdk.engine.DeeplinkTracker;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.util.ByteUtils;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Turns selvedex deeplinks that arrive through an Activity or an Intent into deeplink_open events
 * for the registered observers.
 */
public class AppLifecycle {
    public PreferenceStore prefs;
    public DeeplinkValidator filter;
    /**
     * Plain ArrayList with no locking, so it should not be changed while a handler is iterating
     * it.
     */
    public List<IObserver<Event>> observers;

    public AppLifecycle(final PreferenceStore prefs, final DeeplinkValidator filter) {
        this.prefs = prefs;
        this.filter = filter;
        observers = new ArrayList<>();
    }

    public void handleActivity(Activity activity) {
        if (!ByteUtils.hasDeeplinkInActivity(activity, prefs)) {
            AbxLog.d("Check selvedex Parameters :: There is no selvedex deeplink parameter in Activity!", true);
        } else {
            // The parsed form is read with true, while the copy given to DeeplinkTracker below is
            // read with false.
            Uri uri = ByteUtils.getActivityUri(activity, true);
            if(uri == null) {
                AbxLog.d("deeplink uri is null", true);
                return;
            }
            Map<String, Object> deeplinkData = ByteUtils.parseDeeplinkParams(uri.toString());
            // An early return here means no event, no stored ids and no cleanup, so the deeplink
            // stays on the Activity.
            if(filter.isAlreadyHandled(deeplinkData)) {
                return;
            }
            Map<String, Object> eventParams = CommonUtils.parseValueWithDataType(deeplinkData, CommonUtils.FixType.PREFIX);
            Event event = new Event("abx", "deeplink_open", eventParams,0L,0L);
            // Both keys receive the same event id, so last deeplink and last open point to this
            // event.
            prefs.put(new ActionItem(PreferenceKey.STRING_LAST_DEEPLINK_ID, event.eventId, 5, AppLifecycle.class.getName(), true) );
            prefs.put(new ActionItem(PreferenceKey.STRING_LAST_OPEN_ID, event.eventId, 5, AppLifecycle.class.getName(), true));
            for(IObserver<Event> observer : observers) {
                observer.update(event);
            }
            DeeplinkTracker.Holder.INSTANCE.storeRecentDeeplink(ByteUtils.getActivityUri(activity, false).toString());
            String appKey = prefs.getString(PreferenceKey.STRING_APPKEY, null);
            // appKey is null when no app key has been stored.
            ByteUtils.cleanDeeplinkActivity( activity, appKey );
        }
    }

    public void handleIntent(Intent intent) {
        //Deeplink Intent는 이전에 쓰인 Data는 제거한다.

        if (!ByteUtils.hasDeeplinkInIntent(intent, prefs)) {
            // Unlike the Activity path, a missing deeplink is logged at error level here.
            AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Intent!", true);
        } else {
            Uri intentUri = ByteUtils.getIntentUri(intent, true);
            if(intentUri == null) {
                AbxLog.d("deeplink uri is null", true);
                return;
            }
            Map<String, Object> deeplinkData = ByteUtils.parseDeeplinkParams(intentUri.toString());
            if(filter.isAlreadyHandled(deeplinkData)) {
                return;
            }
            Map<String, Object> eventParams = CommonUtils.parseValueWithDataType(deeplinkData, CommonUtils.FixType.PREFIX);
            Event event = new Event("abx", "deeplink_open", eventParams,0L,0L);
            prefs.put(new ActionItem(PreferenceKey.STRING_LAST_DEEPLINK_ID, event.eventId, 5, AppLifecycle.class.getName(), true) );
            prefs.put(new ActionItem(PreferenceKey.STRING_LAST_OPEN_ID, event.eventId, 5, AppLifecycle.class.getName(), true));
            for(IObserver<Event> observer : observers) {
                observer.update(event);
            }
            DeeplinkTracker.Holder.INSTANCE.storeRecentDeeplink(ByteUtils.getIntentUri(intent, false).toString());

            String appKey = prefs.getString(PreferenceKey.STRING_APPKEY, null);
            if (intent != null && intent.getData() != null) {
                // The data is decoded before parsing, and '#' becomes %23 so that text after it
                // stays in the query and is not cut off as a fragment.
                Uri uriData = Uri.parse(Uri.decode(intent.getData().toString()));
                if (uriData.toString().indexOf('#') != -1) {
                    uriData = Uri.parse(uriData.toString().replaceAll("\\#", "%23"));
                }
                // This decoded string is what the removals below edit and what is finally written
                // back to the intent.
                String uri = Uri.decode(intent.getDataString());
                // A non-hierarchical URI has no query parameters, so the method returns with the
                // intent data unchanged.
                if(uriData == null || !uriData.isHierarchical())
                    return;

                if (uriData.getQueryParameter("abx_tid") != null) {
                    String addValue = "abx_tid=" + uriData.getQueryParameter("abx_tid");
                    String deleteValue = "";

                    if (uriData.getQuery().length() == addValue.length()) {
                        deleteValue = "?" + addValue;
                    } else if ((uri != null) && ((uri.length() - addValue.length()) == uri.indexOf(addValue))) {
                        deleteValue = "&" + addValue;
                    } else {
                        deleteValue = addValue + "&";
                    }
                    // Pattern.quote makes the match literal, and replaceFirst removes only the
                    // first occurrence.
                    if (!CommonUtils.isNullOrEmpty(uri))
                        uri = uri.replaceFirst(Pattern.quote(deleteValue), "");

                } else {
                    AbxLog.w("abx_tid doesn't exist", true);
                }

                if (uriData.getQueryParameter("abx_tracker_id") != null) {
                    String addValue = "abx_tracker_id=" + uriData.getQueryParameter("abx_tracker_id");
                    String deleteValue = "";

                    // The sole-parameter check reads uriData's original query, which may still
                    // hold abx_tid, while the end-position check and the removal work on the
                    // already shortened uri.
                    if (uriData.getQuery().length() == addValue.length()) {
                        deleteValue = "?" + addValue;
                    } else if ((uri != null) && ((uri.length() - addValue.length()) == uri.indexOf(addValue))) {
                        deleteValue = "&" + addValue;
                    } else {
                        deleteValue = addValue + "&";
                    }
                    if (!CommonUtils.isNullOrEmpty(uri))
                        uri = uri.replaceFirst(Pattern.quote(deleteValue), "");

                } else {
                    AbxLog.w("abx_tracker_id doesn't exist", true);
                }

                // Tracking-link URIs get the marker only once, because an existing
                // is_used_abx_applink parameter is left as it is.
                if (ByteUtils.isTrackingLinkUrl(uriData, appKey) && !CommonUtils.isNullOrEmpty(uri)) {
                    if (uriData.getQueryParameter("is_used_abx_applink") == null) {
                        uri = Uri.parse(uri).buildUpon().appendQueryParameter("is_used_abx_applink", "true").build()
                                .toString();
                    }
                }

                if (uri != null) {
                    // The rewritten string is written back only if the original data had one of
                    // the two ids or is a tracking link; otherwise the intent keeps its data.
                    if (uriData.getQueryParameter("abx_tid") != null || uriData.getQueryParameter("abx_tracker_id") != null || ByteUtils.isTrackingLinkUrl(uriData, appKey)) {
                        intent.setData(Uri.parse(uri));
                    } else {
                        AbxLog.w("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                    }
                } else {
                    AbxLog.w("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                }
            }
        }
    }

}
