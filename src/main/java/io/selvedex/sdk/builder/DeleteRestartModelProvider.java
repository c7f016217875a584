/*
 * Builds the EventRequest used for delete and restart flows. The constructor casts the
 * ComponentProvider to AbxControllerImpl to obtain the context, device-info collectors and store.
 * For an INITIALIZE request, build() mints one time-based id and one datetime and writes them to
 * the store. It then wraps a synthetic "abx" event, produced by EventModelBuilder, together with
 * CommonData into the request's data. Every other request type is sent with an empty data object.
 */
package io.selvedex.sdk.builder;

import static io.selvedex.sdk.keys.PreferenceKey.*;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.device.DynamicDeviceInfo;
import io.selvedex.sdk.device.StaticDeviceInfo;
import io.selvedex.sdk.domain.model.CommonData;
import io.selvedex.sdk.domain.model.EventRequest;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.Identity;
import io.selvedex.sdk.engine.AbxControllerImpl;
import io.selvedex.sdk.engine.ComponentProvider;
import io.selvedex.sdk.engine.SessionProvider;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteRestartModelProvider {

    public Context context;
    public DynamicDeviceInfo deviceInfo;
    public StaticDeviceInfo staticDeviceInfo;
    public PreferenceStore storage;

    public String userId;
    public EventRequest.RequestType requestType;

    /**
     * If the cast or a getter throws, the error is only logged and the four component fields stay
     * null. userId and requestType are still assigned.
     */
    public DeleteRestartModelProvider(ComponentProvider componentProvider, String userId, EventRequest.RequestType requestType) {
        try {
            AbxControllerImpl abxController = (AbxControllerImpl) componentProvider;
            this.context = abxController.getContext();
            this.deviceInfo = abxController.getDynamicDeviceInfo();
            this.staticDeviceInfo = abxController.getStaticDeviceInfo();
            this.storage = abxController.getKeyValueStore();
        } catch (Exception e) {
            AbxLog.e("DeleteRestartModelProvider:: ComponentsCanNotCreateException!", true);
        }
        this.userId = userId;
        this.requestType = requestType;

    }

    public EventRequest build() {
        // Static and dynamic info are both collected before the store is read. CommonDataBuilder
        // later collects the dynamic info again.
        staticDeviceInfo.collectStaticInfo();
        deviceInfo.collectDynamicInfoSync();
        // The final push-state argument is fixed at false here, whereas CommonDataBuilder passes
        // the live notification check.
        Identity identity = new Identity(
                storage.getString(STRING_ADID, null),
                storage.getString(STRING_GAID, null),
                storage.getString(STRING_UUID, null),
                storage.getString(STRING_IDFA, null),
                storage.getString(STRING_IDFV, null),
                storage.getString(STRING_IGAW_ID, null),
                storage.getString(STRING_DFN_ID, null),
                storage.getBoolean(BOOLEAN_AD_ID_OPT_OUT, false),
                storage.getString(STRING_DEVICE_ID, null),
                storage.getString(STRING_REGISTRATION_ID, null),
                storage.getBoolean(BOOLEAN_IS_PUSH_ENABLE, false),
                false
        );

        String appkey = storage.getString(STRING_APPKEY, null);
        JSONObject data = new JSONObject();
        if (requestType == EventRequest.RequestType.INITIALIZE) {
            try {
                // A single millisecond reading feeds both the datetime string and the UUID, so the
                // stored datetime and the ids describe the same instant.
                long currentTime = System.currentTimeMillis();
                String currentDateTime = CommonUtils.getCurrentUTCInDBFormat(currentTime);
                String id = CommonUtils.randomUUIDWithCurrentTime(currentTime);
                storage.put(new ActionItem(STRING_INIT_RESTART_EVENT_DATETIME, currentDateTime, 5, DeleteRestartModelProvider.class.getName(), true));
                // The new id becomes both the last first-open id and the last open id.
                // EventModelBuilder then reads both of them when building the event below.
                saveRestartIds(id);

                io.selvedex.sdk.event.Event event = new io.selvedex.sdk.event.Event(id, null, "abx", "", null, 0, 0, 1, 1, currentDateTime);
                CommonData commonData = new CommonDataBuilder(storage, context, deviceInfo).build();
                EventModelBuilder eventModelBuilder = new EventModelBuilder(new SessionProvider.DefaultSessionProvider(), storage);
                // The event must be assigned before build(), because EventModelBuilder reads its
                // fields directly.
                eventModelBuilder.event = event;
                Event evt = eventModelBuilder.build();
                data.put("common", commonData.getJson());
                data.put("evt", evt.getJson());
                // The previous-id entry is updated only after the event has been built.
                storage.put(new ActionItem(STRING_PREV_ID, id, 5, DeleteRestartModelProvider.class.getName(), true));
                return new EventRequest(identity, userId, requestType, currentDateTime, data, appkey);
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }

        // Reached for every non-INITIALIZE type with an empty data object, and for INITIALIZE only
        // after a JSONException.
        return new EventRequest(identity, userId, requestType, data, appkey);
    }

    public final void saveRestartIds(String id) {
        storage.put(new ActionItem(STRING_LAST_FIRSTOPEN_ID, id, 5, DeleteRestartModelProvider.class.getName(), true));
        storage.put(new ActionItem(STRING_LAST_OPEN_ID, id, 5, DeleteRestartModelProvider.class.getName(), true));
    }
}
