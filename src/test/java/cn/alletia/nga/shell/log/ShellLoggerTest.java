/*
 * Robolectric tests for ShellLogger's level and config handling, and for how LogReporter's init
 * sets them. The logger's level is static, so each test first resets it with setLevelByName. Later
 * steps within a test build on the earlier ones.
 */
package cn.alletia.nga.shell.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.alletia.nga.shell.api.ApiConstants;
import cn.alletia.nga.shell.stat2.LogReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Log levels from the config, and the config init reads. */
@RunWith(RobolectricTestRunner.class)
public class ShellLoggerTest {

    @Test
    public void applyConfigSetsLevelByClassNamePrefix() {
        ShellLogger.setLevelByName("NO_LOG");

        // A key that is not a prefix of the logger's class names leaves the level unchanged.
        ShellLogger.applyConfig(Map.of("org.other", "TRACE"));
        assertEquals("NO_LOG", ShellLogger.getLevelName());

        // The key cn.alletia.nga.shell matches, so its WARN becomes the level; the other key is
        // kept for lookup.
        ShellLogger.applyConfig(Map.of("cn.alletia.nga.shell", "WARN", "prefixKey.test", "value"));
        assertEquals("WARN", ShellLogger.getLevelName());
        assertFalse(ShellLogger.isDebugEnabled());
        // Asking for prefixKey finds prefixKey.test, so a lookup matches a key by its leading
        // part; an unknown key gives null.
        assertEquals("value", ShellLogger.lookupConfig("prefixKey"));
        assertNull(ShellLogger.lookupConfig("missing"));

        // an unknown level name keeps the level
        ShellLogger.setLevelByName("LOUD");
        assertEquals("WARN", ShellLogger.getLevelName());
    }

    @Test
    public void initReadsLogConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShellLogger.setLevelByName("NO_LOG");

        // With no NGLog.conf in the files dir, init leaves debug logging off.
        new LogReporter().init(context, "app-a", false);
        assertFalse(ShellLogger.isDebugEnabled());

        // a comment-only NGLog.conf turns on TRACE
        Files.write(new File(context.getFilesDir(), "NGLog.conf").toPath(), "# comment\n".getBytes());
        new LogReporter().init(context, "app-b", false);
        assertTrue(ShellLogger.isDebugEnabled());

        // in debug mode the config may point at another server
        ShellLogger.applyConfig(Map.of("ServerHttpUrl", "http://127.0.0.1:2/"));
        new LogReporter().init(context, "app-c", true);
        // The ServerHttpUrl from the config replaces the base URL because init ran in debug mode.
        assertEquals("http://127.0.0.1:2/", ApiConstants.baseUrl);
    }
}
