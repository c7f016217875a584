/*
 * Keeps the user property map in memory and mirrors it to shared preferences under
 * "LAST_USER_PROPERTY". The constructor restores the map from that JSON. applyUpdates checks each
 * queued key, renames it where needed, and applies SET and UNSET operations to the map. Whenever
 * the map changes, a new random snapshot id is written to config, and getSession pairs that id
 * with a copy of the map. storage must be a SharedPreferenceStorage, since every access casts it.
 */
package io.selvedex.sdk.engine;

import io.selvedex.sdk.common.SdkMarker;
import io.selvedex.sdk.common.SharedPreferenceStorage;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.CompatConstants;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.SessionInfo;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager implements SessionProvider {
    public HashMap<String, Object> properties = new HashMap<>();
    public EventMarker logger;
    public PreferenceStore config;
    public SdkMarker storage;

    public SessionManager(SdkMarker storage, EventMarker logger, PreferenceStore config) {
        this.storage = storage;
        this.logger = logger;
        this.config = config;

        // A missing key leaves the map empty. Malformed JSON is logged, and any entries read
        // before the error stay in the map.
        String json = ((SharedPreferenceStorage) storage).getString("LAST_USER_PROPERTY");
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<?> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    Object value = jsonObject.get(key);
                    properties.put(key, value);
                }
            } catch (Exception e) {
                ((LogWriter) this.logger).logDebug(e.toString());
            }
        }
    }

    /**
     * Drains the event's operation queue, so the queue is empty once this returns. It returns true
     * if at least one operation changed the map, and only then is a single snapshot requested.
     */
    public Boolean applyUpdates(AbxEvent item) {
        boolean changeFlag = false;
        Queue<AbxEvent.PropertyOperation> commandList = item.operations;
        while (!commandList.isEmpty()) {
            boolean isValid = true;
            AbxEvent.PropertyOperation commandUnit = commandList.poll();
            if (commandUnit == null) {
                AbxLog.w("commandUnit is null", true);
                continue;
            }
            // Null or empty keys are skipped, but the loop still goes on to the persist step
            // below.
            if (CommonUtils.isNullOrEmpty(commandUnit.key)) {
                AbxLog.d(String.format("UserProperty Key 에는 빈값이나 null을 사용할 수 없습니다. 호출은 무시됩니다. Input key : %s", commandUnit.key), true);
                isValid = false;
            }
            if (isValid) {
                // The rename happens before the length and pattern checks, so "user-id" is checked
                // and stored as "user_id".
                if (commandUnit.key.contains("-")) {
                    AbxLog.d(String.format("UserProperty Key 에는 \"-\"를 사용할 수 없습니다. \"_\"으로 대체하여 저장하겠습니다. Input key : %s", commandUnit.key), true);
                    commandUnit.key = commandUnit.key.replace('-', '_');
                }
                if (commandUnit.key.length() > CompatConstants.MAX_KEY_LENGTH) {
                    AbxLog.d(String.format("UserProperty Key 는 50자를 넘을 수 없습니다. 호출은 무시됩니다. Input key : %s", commandUnit.key), true);
                    isValid = false;
                }
                if (isValid) {

                    // Only lowercase letters, digits, underscore and colon get through. For
                    // example "UserId" is rejected here, because renaming only replaces hyphens.
                    if (!Pattern.matches("^[a-z0-9_:]*$", commandUnit.key)) {
                        AbxLog.d(String.format("UserProperty Key 는 소문자 알파벳과 숫자만 사용할 수 있습니다. 호출은 무시됩니다. Input key : %s", commandUnit.key), true);
                        isValid = false;
                    }
                }
            }
            if (isValid) {
                switch (commandUnit.type) {
                    case SET:
                        // Setting a key to a value equal to the stored one leaves changeFlag
                        // unchanged, so a repeated SET does not request a new snapshot.
                        if (!properties.containsKey(commandUnit.key) || !properties.get(commandUnit.key).equals(commandUnit.value)) {
                            properties.put(commandUnit.key, commandUnit.value);
                            changeFlag = true;
                        }
                        break;
                    case UNSET:
                        // Removing a key that is not present counts as no change.
                        if (properties.containsKey(commandUnit.key)) {
                            properties.remove(commandUnit.key);
                            changeFlag = true;
                        }
                        break;
                }
            }
            // The map is written to preferences after every operation, including invalid ones, so
            // the stored JSON reflects the state after each step.
            try {
                ((SharedPreferenceStorage) storage).sharedPreferences.edit().putString("LAST_USER_PROPERTY", getSession().getJson().toString()).apply();
            } catch (JSONException e) {
                AbxLog.d(e.toString(), true);
            }

        }
        if (changeFlag) {
            sendSnapshotEvent();
        }
        return changeFlag;
    }

    /**
     * A snapshot is requested even when the map was already empty.
     */
    public void clear() {
        properties.clear();
        SharedPreferenceStorage prefs = (SharedPreferenceStorage) storage;
        if (prefs.sharedPreferences.contains("LAST_USER_PROPERTY")) {
            prefs.sharedPreferences.edit().remove("LAST_USER_PROPERTY").apply();
        }
        sendSnapshotEvent();
    }

    @Override
    public SessionInfo getSession() {
        // Copies the entries into a new map, so later changes to properties do not alter a
        // SessionInfo already returned. The values themselves are shared, not copied.
        HashMap<String, Object> clonedProperty = new HashMap<>();
        for (String key : properties.keySet()) {
            clonedProperty.put(key, properties.get(key));
        }
        return new SessionInfo(
                config.getString(PreferenceKey.STRING_USER_SNAPSHOT_ID, null),
                clonedProperty
        );
    }

    public final void sendSnapshotEvent() {
        // 스냅샷 요청 플래그
        config.put(new ActionItem(PreferenceKey.STRING_USER_SNAPSHOT_ID, UUID.randomUUID().toString(), 5, SessionManager.class.getName(), true));
    }
}
