/*
 * Checks that VersionUtils.compareVersion compares dotted versions part by part as numbers, counts
 * missing trailing parts as zero, and puts an empty string below 0.0.1.
 */
package cn.alletia.nga.shell.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which plugin is newer: the version check of init and of an update. */
@RunWith(RobolectricTestRunner.class)
public class VersionUtilsTest {

    @Test
    public void compareVersionByNumericParts() {
        // As text "1.9" would sort after "1.10", but as numbers 10 beats 9.
        assertTrue(VersionUtils.compareVersion("1.10", "1.9") > 0);
        // A single part is compared as a number too, so 2 is below 10.
        assertTrue(VersionUtils.compareVersion("2", "10") < 0);
        assertEquals(0, VersionUtils.compareVersion("1.2", "1.2.0"));
        assertTrue(VersionUtils.compareVersion("1.2.1", "1.2") > 0);
        assertTrue(VersionUtils.compareVersion("", "0.0.1") < 0);
        assertTrue(VersionUtils.compareVersion("0.0.1", "") > 0);
        assertEquals(0, VersionUtils.compareVersion("", ""));
    }
}
