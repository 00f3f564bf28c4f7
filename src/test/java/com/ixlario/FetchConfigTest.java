/*
 * Checks FetchConfig built from a JS-style map. The method defaults to get, editWithJS overwrites
 * only the keys it receives, and toJSON carries every field, headers included, into a copy built
 * from it.
 */
package com.ixlario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetchConfigTest {

    @Test
    public void mapConfigDefaultsToGetAndSurvivesJsonAndEdits() {
        FetchConfig config = new FetchConfig(JavaOnlyMap.of(
                "url", "http://127.0.0.1/a", "headers", JavaOnlyMap.of("X-Token", "t"),
                "params", JavaOnlyMap.of("q", "1")));
        assertEquals("get", config.getMethod());

        // url and params are missing from the edit map, so they must survive it unchanged.
        config.editWithJS(JavaOnlyMap.of("method", "post", "disabled", true));
        assertEquals("post", config.getMethod());
        assertTrue(config.getDisabled());
        assertEquals("http://127.0.0.1/a", config.getUrl());
        assertEquals(Map.of("q", "1"), config.getParams());

        // Builds the copy from toJSON's output, so FetchConfig accepts that form as input as well
        // as the JS map.
        FetchConfig copy = new FetchConfig(config.toJSON());
        assertEquals("post", copy.getMethod());
        assertTrue(copy.getDisabled());
        assertEquals("http://127.0.0.1/a", copy.getUrl());
        assertEquals(Map.of("X-Token", "t"), copy.getHeaders());
        assertEquals(Map.of("q", "1"), copy.getParams());
    }
}
