/*
 * Pins the null contract of ApiClient's JSON helpers: readString and readArray return the value
 * for a present key of the right type, and null for a missing key, a key of another type, a
 * top-level array or non-JSON text.
 */
package com.WelroDor.SLetterWallpaper.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void jsonHelpersReturnValuesOrTheirDocumentedNulls() throws Exception {
        ApiClient client = new ApiClient();
        String json = "{\"title\":\"T\",\"items\":[1,2]}";

        assertEquals("T", client.readString(json, "title"));
        assertEquals(2, client.readArray(json, "items").length());
        assertNull(client.readString(json, "missing"));
        assertNull(client.readArray(json, "missing"));
        assertNull(client.readArray(json, "title"));

        // isJson accepts a top-level array, though the key readers still return null for it.
        assertTrue(client.isJson("[1,2]"));
        assertNull(client.readString("[1,2]", "title"));
        assertNull(client.readArray("[1,2]", "items"));

        assertFalse(client.isJson("not json"));
        assertNull(client.readString("not json", "title"));
        assertNull(client.readArray("not json", "items"));
    }
}
