/*
 * Checks CommonUtils' type-prefix conversion on strings, longs, ints, doubles and booleans. It
 * also checks that going through JSON gives the same result as converting the map directly.
 */
package io.selvedex.sdk.utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void typePrefixesOnEachKindOfValueAndBackThroughJson() {
        Map<String, Object> raw = new HashMap<>();
        raw.put("s", "abc");
        raw.put("l", 42L);
        raw.put("i", 7);
        raw.put("d", 1.5);
        raw.put("b", true);

        Map<String, Object> typed = CommonUtils.parseValueWithDataType(raw, CommonUtils.FixType.PREFIX);
        assertEquals("string:abc", typed.get("s"));
        assertEquals("long:42", typed.get("l"));
        // An Integer is prefixed as "long", the same as a Long.
        assertEquals("long:7", typed.get("i"));
        assertEquals("double:1.5", typed.get("d"));
        assertEquals("boolean:true", typed.get("b"));

        JSONObject json = CommonUtils.getJSONObjectFromMap(raw);
        JSONObject typedJson = CommonUtils.parseValueWithDataType(json, CommonUtils.FixType.PREFIX);
        // Prefixing the JSON and then turning it back into a map must equal prefixing the map
        // directly.
        assertEquals(typed, CommonUtils.getMapFromJSONObject(typedJson));
        // A map converted to JSON and back must compare equal to the original, Integer 7 included.
        assertEquals(raw, CommonUtils.getMapFromJSONObject(json));
    }
}
