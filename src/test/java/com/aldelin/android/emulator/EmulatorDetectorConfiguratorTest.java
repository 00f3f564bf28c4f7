/*
 * Checks that getConfig builds the default config once and returns that same instance afterwards,
 * and that initConfig replaces it with a fresh default.
 */
package com.aldelin.android.emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EmulatorDetectorConfiguratorTest {

    @Test
    public void getConfigBuildsTheDefaultOnceAndInitConfigInstallsAFreshOne() {
        EmulatorDetectorConfigurator configurator = new EmulatorDetectorConfigurator();
        EmulatorDetectorConfig config = configurator.getConfig();
        assertEquals(5, config.score);
        assertTrue(config.enabled);
        assertArrayEquals(new String[]{"goldfish", "vbox", "nox"}, config.products);
        // containsAll rather than equality, so extra device names in the default do not fail the
        // test.
        assertTrue(Arrays.asList(config.devices).containsAll(List.of("sdk", "iToolsAVM", "nox")));
        assertArrayEquals(new long[]{0, -1}, config.longValues);
        assertTrue(config.systemProperties.containsKey("ro.serialno"));
        assertEquals("goldfish", config.systemProperties.get("ro.hardware"));

        // Changing a field shows that the cached instance is handed out as is. The score of 5
        // after initConfig shows that the change is not carried into the new config.
        config.score = 9;
        assertSame(config, configurator.getConfig());
        configurator.initConfig();
        assertNotSame(config, configurator.getConfig());
        assertEquals(5, configurator.getConfig().score);
    }
}
