/*
 * Checks the MD5 helpers against the known digest of "abc". sign hashes the text followed by the
 * key, and verify recomputes that hash and compares. map2sign signs the sorted, non-empty
 * parameters with the app key taken from CoreManager.
 */
package com.vi.survey.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vimedia.core.kinetic.api.CoreManager;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class MD5Test {
    private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";

    @Test
    public void signsAndVerifiesWithStandardMd5() {
        assertEquals(MD5_ABC, MD5.sign("ab", "c", "UTF-8"));
        // An empty key adds nothing, so sign1 of "abc" gives the same digest.
        assertEquals(MD5_ABC, MD5.sign1("abc", ""));
        assertTrue(MD5.verify("a", MD5_ABC, "bc", "UTF-8"));
        assertFalse(MD5.verify("a", MD5_ABC, "bd", "UTF-8"));
        // false asks for upper-case digits: 0x0a gives "0A" and 0xff gives "FF".
        assertEquals("0AFF", new String(MD5.encodeHex(new byte[]{0x0a, (byte) 0xff}, false)));
    }

    @Test
    public void map2signSignsSortedNonEmptyParametersWithAppKey() throws Exception {
        // No Activity is needed, because map2sign reads only the app key "k7" from CoreManager.
        CoreManager.getInstance().init(null, "1", "2", "k7", "c", "l");
        HashMap<String, String> map = new HashMap<>();
        map.put("b", "2");
        map.put("a", "1");
        // Neither the empty value nor the stale sign may appear in the signed text.
        map.put("empty", "");
        map.put("sign", "stale");
        MD5.map2sign(map);
        // MD5 of "a=1&b=2&key=k7"
        assertEquals("dc69a7a12ef0b3a2297ae934304acbe3", map.get("sign"));
        // map2jsonstr must carry the sign that map2sign put into the map.
        assertEquals("dc69a7a12ef0b3a2297ae934304acbe3", new JSONObject(MD5.map2jsonstr(map)).getString("sign"));
    }
}
