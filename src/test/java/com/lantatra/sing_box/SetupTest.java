/*
 * Checks that initialize must come before the other calls, except getPlatformVersion, and that
 * initialize returns the core version, the status and a working directory inside the app's data
 * directory. Also checks that configs are validated and formatted, with bad JSON answered by
 * INVALID_CONFIG and a missing argument by INVALID_ARGUMENT.
 */
package com.lantatra.sing_box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Test
    public void initializeGatesEveryOtherCall() {
        Host host = new Host();
        Host.Reply before = host.call("getStatus", null);
        assertEquals("NOT_INITIALIZED", before.code);
        // The platform version is answered even before initialize.
        assertTrue(host.call("getPlatformVersion", null).value.toString().startsWith("Android "));

        Map<?, ?> info = (Map<?, ?>) host.call("initialize", Map.of("logMaxLines", 50)).value;
        assertNotNull(info.get("singBoxVersion"));
        assertEquals("disconnected", info.get("status"));
        // The working directory must lie under the parent of the files directory, the app's data
        // directory.
        assertTrue(info.get("workingDirectory").toString().startsWith(host.app.getFilesDir().getParent()));
        assertEquals("disconnected", host.call("getStatus", null).value);
    }

    @Test
    public void checkAndFormatConfig() {
        Host host = new Host();
        host.call("initialize", null);
        assertEquals("success null", host.call("checkConfig", Map.of("config", "{\"log\":{}}")).toString());
        Host.Reply invalid = host.call("checkConfig", Map.of("config", "{\"log\":"));
        assertEquals("INVALID_CONFIG", invalid.code);
        // Formatting keeps the key order (b before a) and indents by two spaces.
        assertEquals("{\n  \"b\": 1,\n  \"a\": [\n    2\n  ]\n}", host.call("formatConfig", Map.of("config", "{\"b\":1,\"a\":[2]}")).value);
        assertEquals("INVALID_CONFIG", host.call("formatConfig", Map.of("config", "[")).code);
        assertEquals("INVALID_ARGUMENT", host.call("formatConfig", null).code);
    }
}
