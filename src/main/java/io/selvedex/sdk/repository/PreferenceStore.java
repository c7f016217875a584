/*
 * Keeps an in-memory registry of ActionItems, one per PreferenceKey. It is loaded once from a JSON
 * string saved under abx_data_registry_v1 and rewritten as a whole after a persistent item is
 * stored. put keeps an item only if its priority is not below the stored one, notifies listeners
 * registered for that key, then flushes through saveIfNeeded and toJsonString. The typed getters
 * read under the read lock and return the caller's default when an entry is absent, of the wrong
 * type or fails to convert. getStrictBoolean throws instead.
 */
package io.selvedex.sdk.repository;

import io.selvedex.sdk.common.SdkMarker;
import io.selvedex.sdk.common.SharedPreferenceStorage;
import io.selvedex.sdk.engine.EventMarker;
import io.selvedex.sdk.engine.LogWriter;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.keys.ValueType;
import io.selvedex.sdk.component.AbxLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceStore {

    public final SdkMarker storage;
    public final EventMarker reporter;
    public final ReentrantReadWriteLock lock;
    /**
     * Set by the first addListener and never cleared, so until then put skips the listener lookup.
     */
    public boolean hasListeners = false;
    /**
     * Set by put for persistent items and cleared only by saveIfNeeded.
     */
    public boolean needsSave = false;
    public ConcurrentHashMap<PreferenceKey, ActionItem> entries = new ConcurrentHashMap<>();
    public HashMap<PreferenceKey, List<DataListener>> listenersByKey;

    public PreferenceStore(SdkMarker storage, EventMarker reporter) {
        this.storage = storage;
        this.reporter = reporter;
        this.listenersByKey = new HashMap<>();
        this.lock = new ReentrantReadWriteLock();
        // Storage must be a SharedPreferenceStorage. A null string means nothing was saved yet,
        // and the registry starts empty.
        String dataJson = ((SharedPreferenceStorage) this.storage).getString("abx_data_registry_v1");
        if (dataJson == null) {
            ((LogWriter) this.reporter).logDebug("DataRegistry 데이터가 없습니다. 앱을 최초 실행했거나, 사용자가 데이터를 삭제할경우 발생합니다.");
        } else {
            this.loadFromJson(dataJson);
        }
    }

    /**
     * Expects {"dataUnits":[{key, src_value, provider, priority, is_persistence}, ...]}. Items go
     * straight into entries, bypassing the priority check, listeners and saving. A failure on one
     * item, such as a missing priority, stops the loop, but the items already read stay.
     */
    public final void loadFromJson(String dataJson) {
        try {
            JSONArray dataUnitsJson = (new JSONObject(dataJson)).getJSONArray("dataUnits");

            for(int i = 0; i < dataUnitsJson.length(); ++i) {
                JSONObject actionItemJson = dataUnitsJson.getJSONObject(i);
                String srcValue = null;
                String provider = null;

                try {
                    // A JSON null src_value becomes null. If provider is missing, getString
                    // throws, and both values end up null while the item is still added.
                    srcValue = actionItemJson.isNull("src_value") ? null : actionItemJson.getString("src_value");
                    provider = actionItemJson.getString("provider");
                } catch (JSONException ignored) {
                    srcValue = null;
                }

                this.entries.put(PreferenceKey.fromCode(actionItemJson.getInt("key")), new ActionItem(PreferenceKey.fromCode(actionItemJson.getInt("key")), srcValue, actionItemJson.getInt("priority"), provider, actionItemJson.getBoolean("is_persistence")));
            }
        } catch (Exception e) {
            AbxLog.e(e, true);
            AbxLog.d("DataRegistry에서 전체 항목을 가져오는데 실패했습니다. 원본 JSON : " + dataJson, true);
        }
    }

    /**
     * Serializes every item through getJson into one dataUnits array. If the catch fires, the
     * returned string has no dataUnits, for example "{}". A later loadFromJson would then load
     * nothing.
     */
    public final String toJsonString() throws JSONException {
        JSONObject output = new JSONObject();

        try {
            JSONArray dataUnitsJson = new JSONArray();
            for (ActionItem item : this.entries.values()) {
                dataUnitsJson.put(item.getJson());
            }
            output.put("dataUnits", dataUnitsJson);
        } catch (ConcurrentModificationException e) {
            AbxLog.d("DataRegistry.toJsonString exception: " + Arrays.toString(e.getStackTrace()), true);
            return output.toString();
        }
        return output.toString();
    }

    /**
     * Reads with default 0, so an absent key yields 1 and a stored 4 yields 5. The value is
     * returned even when put drops it because the stored item has a priority above 5.
     */
    public long increment(PreferenceKey key) {
        long nextValue = this.getLong(key, 0L) + 1L;
        this.put(new ActionItem(key, nextValue, 5, PreferenceStore.class.getName(), true));
        return nextValue;
    }

    /**
     * Null covers both an absent key and a non-boolean entry.
     */
    public Boolean getBooleanOrNull(PreferenceKey key) {
        try {
            return this.getStrictBoolean(key);
        } catch (ActionItem.DataValueException | MissingKeyException e) {
            return null;
        }
    }

    /**
     * Takes no lock. Boolean.parseBoolean is true only for "true" in any letter case, so any other
     * stored text reads as false.
     */
    public boolean getStrictBoolean(PreferenceKey key) throws ActionItem.DataValueException, MissingKeyException {
        if (!this.entries.containsKey(key)) {
            throw new MissingKeyException();
        } else {
            ActionItem value = this.entries.get(key);
            if (value.valueType != ValueType.BOOLEAN) {
                throw new ActionItem.DataValueException();
            } else {
                return Boolean.parseBoolean(value.value);
            }
        }
    }

    /**
     * Rewrites the whole registry with apply(), so the disk write is asynchronous. The flag is
     * cleared even if serializing failed. Runs under the write lock, so no put can set the flag
     * between serializing and clearing it.
     */
    public void saveIfNeeded() {
        this.lock.writeLock().lock();
        try {
            // put releases its write lock before calling this method, which takes the lock again
            // here.
            if (this.needsSave) {
                try {
                    String json = this.toJsonString();
                    ((SharedPreferenceStorage) this.storage).sharedPreferences.edit().putString("abx_data_registry_v1", json).apply();
                } catch (JSONException e) {
                    AbxLog.d("DataRegistry 데이터를 저장하지 못했습니다. 이런 경우는 발생해서는 안됩니다.", true);
                }

                this.needsSave = false;
            }
        } finally {
            this.lock.writeLock().unlock();
        }

    }

    /**
     * Null items and items with a null key are ignored. Equal priority replaces: with 5 stored, a
     * new 5 wins, while a new 3 is dropped with no listener call. Listeners run while the write
     * lock is held, each receiving null as the previous value when the key was new.
     */
    public void put(ActionItem actionItem) {
        if (actionItem != null && actionItem.key != null) {
            this.lock.writeLock().lock();
            try {
                ActionItem prevValue = this.entries.get(actionItem.key);
                if (prevValue != null && actionItem.priority < prevValue.priority) {
                    return;
                }

                this.entries.put(actionItem.key, actionItem);
                if (this.hasListeners) {
                    List<DataListener> listeners = this.listenersByKey.get(actionItem.key);
                    if (listeners != null) {
                        for (DataListener listener : listeners) {
                            listener.onChanged(prevValue, actionItem);
                        }
                    }
                }

                // Uses OR, so a non-persistent item never clears a save that is still pending.
                this.needsSave |= actionItem.persistence;
            } finally {
                this.lock.writeLock().unlock();
                // In the finally block, so the flush also runs after a rejected lower-priority
                // item and writes out any earlier pending change.
                this.saveIfNeeded();
            }

        }
    }

    /**
     * Appends without checking for duplicates, so a listener added twice for a key is called twice
     * per change. No lock is taken here.
     */
    public void addListener(PreferenceKey key, DataListener listener) {
        this.hasListeners = true;
        if (!this.listenersByKey.containsKey(key)) {
            this.listenersByKey.put(key, new ArrayList<>(Arrays.asList(listener)));
        } else {
            List<DataListener> listeners = this.listenersByKey.get(key);
            if (listeners != null) {
                listeners.add(listener);
            }
        }

    }

    public int getInt(PreferenceKey key, int defaultValue) {
        this.lock.readLock().lock();

        try {
            ActionItem value = this.entries.get(key);
            // Any exception from asInt is logged, and the default is returned.
            return value == null ? defaultValue : value.asInt();
        } catch (Exception e) {
            AbxLog.e(e, true);
            return defaultValue;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public long getLong(PreferenceKey key, long defaultValue) {
        this.lock.readLock().lock();

        try {
            ActionItem value = this.entries.get(key);
            return value == null ? defaultValue : value.asLong();
        } catch (Exception e) {
            AbxLog.e(e, true);
            return defaultValue;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public String getString(PreferenceKey key, String defaultValue) {
        this.lock.readLock().lock();

        try {
            ActionItem value = this.entries.get(key);
            return value == null ? defaultValue : value.asString();
        } catch (Exception e) {
            AbxLog.e(e, true);
            return defaultValue;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public boolean getBoolean(PreferenceKey key, boolean defaultValue) {
        this.lock.readLock().lock();

        try {
            ActionItem value = this.entries.get(key);
            if (value == null) {
                return defaultValue;
            }

            // Unlike getStrictBoolean, a non-boolean entry is logged and gives the default rather
            // than an exception.
            if (value.valueType != ValueType.BOOLEAN) {
                throw new ActionItem.DataValueException();
            }

            return Boolean.parseBoolean(value.value);
        } catch (Exception e) {
            AbxLog.e(e, true);
            return defaultValue;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public double getDouble(PreferenceKey key, double defaultValue) {
        this.lock.readLock().lock();

        try {
            ActionItem value = this.entries.get(key);
            if (value == null) {
                return defaultValue;
            }

            // The entry must be of type DOUBLE. A DOUBLE entry holding text such as "abc" fails to
            // parse and also gives the default.
            if (value.valueType != ValueType.DOUBLE) {
                throw new ActionItem.DataValueException();
            }

            return Double.parseDouble(value.value);
        } catch (Exception e) {
            AbxLog.e(e, true);
            return defaultValue;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    // MissingKeyException은 Key가 없기때문에 Exception에 해당
    public static class MissingKeyException extends Exception {
    }
}
