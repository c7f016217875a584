/*
 * Merges caller-supplied user properties into the current session's property set. Each public
 * method truncates the input with settings.propertyMaxSize, converts values to prefixed typed
 * form, checks each key against session.properties, and gathers accepted entries into one AbxEvent
 * that propertyStore.applyUpdates receives once at the end. addNewUserProperties only adds keys
 * not stored yet, while setUserProperties also overwrites stored ones.
 */
package io.selvedex.sdk.data;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.SessionInfo;
import io.selvedex.sdk.engine.UnsentEventFlusher;
import io.selvedex.sdk.engine.SessionManager;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPropertyManager {
    public PreferenceStore config;
    public SessionManager propertyStore;
    public LocalDataStore dbHelper;
    public UnsentEventFlusher dataSource;
    public S3ConfigHandler settings;

    public UserPropertyManager(PreferenceStore config,
                               SessionManager propertyStore,
                               LocalDataStore dbHelper,
                               UnsentEventFlusher dataSource,
                               S3ConfigHandler settings) {
        this.config = config;
        this.propertyStore = propertyStore;
        this.dbHelper = dbHelper;
        this.dataSource = dataSource;
        this.settings = settings;
    }

    /**
     * Stored keys are skipped and keep their values. The count starts at the stored total and
     * grows only for accepted keys; once it reaches the limit the loop breaks and no later key is
     * looked at. Example: limit 100, 98 stored, three new keys: two are accepted (98 to 99 to 100)
     * and the third triggers the break.
     */
    public final void addNewUserProperties(JSONObject userProperties) {
        try {
            AbxEvent event = new AbxEvent();
            SessionInfo session = propertyStore.getSession();
            JSONObject properties = CommonUtils.truncate(userProperties, settings.propertyMaxSize);
            properties = CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX);
            Iterator<String> iterator = properties.keys();
            int propertySize = session.properties.size();
            while(iterator.hasNext()) {
                String key = iterator.next();

                if(propertySize >= settings.propertyMaxSize) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + settings.propertyMaxSize, true);
                    break;
                }

                if(!session.properties.containsKey(key)) {
                    event.set(key, properties.get(key));
                    ++propertySize;
                }
            }
            // Runs only after the loop, so a JSONException thrown earlier skips it and nothing
            // from this call is written.
            propertyStore.applyUpdates(event);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * Writes every key, overwriting stored ones. Only keys not stored yet count toward the limit,
     * and those past maxPropertyKeys are dropped.
     */
    public final void setUserProperties(JSONObject userProperties) {
        try {
            AbxEvent event = new AbxEvent();
            SessionInfo session = propertyStore.getSession();
            JSONObject properties = CommonUtils.truncate(userProperties, settings.propertyMaxSize);
            properties = CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX);
            Iterator<String> iterator = properties.keys();
            // Unlike addNewUserProperties, a new key past the limit is skipped with continue, so
            // stored keys that come later are still overwritten. Example: limit 100, 100 stored,
            // input {stored: 1, fresh: 2}: stored is overwritten and fresh is dropped.
            int propertySize = session.properties.size();
            while(iterator.hasNext()) {
                String key = iterator.next();

                if(!session.properties.containsKey(key)) {
                    if(propertySize >= settings.propertyMaxSize) {
                        AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + settings.propertyMaxSize, true);
                        continue;
                    }
                    ++propertySize;
                }

                event.set(key, properties.get(key));
            }
            propertyStore.applyUpdates(event);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
    }
}
