/*
 * Tests PreferenceStore over SharedPreferences. Values written through one store are read back by
 * a new store on the same preferences, which proves they were persisted and not only held in
 * memory. A listener registered for one key must get the previous and the new ActionItem for each
 * put on that key.
 */
package io.selvedex.sdk.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import io.selvedex.sdk.common.SharedPreferenceStorage;
import io.selvedex.sdk.engine.LogWriter;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void putValueIsReadBackByNewStoreAndListenerGetsBeforeAndCurrent() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("preference_store_test", Context.MODE_PRIVATE);
        PreferenceStore store = new PreferenceStore(new SharedPreferenceStorage(prefs), new LogWriter());
        List<ActionItem[]> calls = new ArrayList<>();
        // The listener is registered for STRING_ADID only, so the increments and the boolean put
        // must not reach it, which the count of 2 confirms.
        store.addListener(PreferenceKey.STRING_ADID, (before, current) -> calls.add(new ActionItem[]{before, current}));

        store.put(new ActionItem(PreferenceKey.STRING_ADID, "adid-1", 5, "test", true));
        store.put(new ActionItem(PreferenceKey.STRING_ADID, "adid-2", 5, "test", true));
        // Two increments of a key that was never set read back as 2, so an unset key counts as 0.
        store.increment(PreferenceKey.LONG_SESSION_ORDER_NO);
        store.increment(PreferenceKey.LONG_SESSION_ORDER_NO);
        store.put(new ActionItem(PreferenceKey.BOOLEAN_IS_DO_NOT_DISTURB_ENABLE, true, 5, "test", true));

        assertEquals(2, calls.size());
        // No earlier value exists on the first put, so before is null.
        assertNull(calls.get(0)[0]);
        assertEquals("adid-1", calls.get(0)[1].value);
        assertEquals("adid-1", calls.get(1)[0].value);
        assertEquals("adid-2", calls.get(1)[1].value);

        PreferenceStore reloaded = new PreferenceStore(new SharedPreferenceStorage(prefs), new LogWriter());
        assertEquals("adid-2", reloaded.getString(PreferenceKey.STRING_ADID, null));
        assertEquals(2L, reloaded.getLong(PreferenceKey.LONG_SESSION_ORDER_NO, 0L));
        assertTrue(reloaded.getBoolean(PreferenceKey.BOOLEAN_IS_DO_NOT_DISTURB_ENABLE, false));
    }

    @Test
    public void valueResetToNullStaysNullAfterReload() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("preference_store_null_test", Context.MODE_PRIVATE);
        PreferenceStore store = new PreferenceStore(new SharedPreferenceStorage(prefs), new LogWriter());
        store.put(new ActionItem(PreferenceKey.STRING_PREV_ID, "prev-1", 5, "test", true));
        store.put(new ActionItem(PreferenceKey.STRING_PREV_ID, null, 5, "test", true));

        PreferenceStore reloaded = new PreferenceStore(new SharedPreferenceStorage(prefs), new LogWriter());
        // After null is put, the reload returns null even though "default" is offered, so the null
        // is stored rather than treated as absent.
        assertNull(reloaded.getString(PreferenceKey.STRING_PREV_ID, "default"));
    }
}
