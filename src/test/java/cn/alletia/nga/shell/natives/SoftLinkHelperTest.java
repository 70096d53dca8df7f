/*
 * Robolectric test for SoftLinkHelper on real files: the native library is loaded from the assets,
 * then a link is created, read, followed and removed.
 */
package cn.alletia.nga.shell.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The native part: libsoftlink.so released from the assets, and its links on real files. */
@RunWith(RobolectricTestRunner.class)
public class SoftLinkHelperTest {

    @Test
    public void loadsFromAssetsAndHandlesLinks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SoftLinkHelper helper = SoftLinkHelper.getInstance();

        // Loading comes first; the link calls that follow use the native methods it brings in.
        assertTrue(helper.loadSoftLink(context).getData());

        File target = new File(context.getFilesDir(), "target");
        Files.write(target.toPath(), "data".getBytes());
        File link = new File(context.getFilesDir(), "link");
        assertTrue(helper.createLink(target.getPath(), link.getPath()));
        // A second link at the same path fails because the link already exists.
        assertFalse(helper.createLink(target.getPath(), link.getPath()));
        assertEquals(target.getPath(), helper.readLink(link.getPath()));
        assertEquals("data", new String(Files.readAllBytes(link.toPath())));
        // A regular file is not a link, so readLink gives null.
        assertNull(helper.readLink(target.getPath()));
        assertTrue(helper.removeLink(link.getPath()));
        assertFalse(link.exists());
        // Removing the link leaves its target in place; removing it a second time gives false.
        assertTrue(target.exists());
        assertFalse(helper.removeLink(link.getPath()));
    }
}
