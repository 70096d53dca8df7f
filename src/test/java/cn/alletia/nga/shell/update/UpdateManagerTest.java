package cn.alletia.nga.shell.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.alletia.nga.shell.ShellBridge;
import cn.alletia.nga.shell.natives.SoftLinkHelper;
import cn.alletia.nga.shell.plugin.config.Constants;
import cn.alletia.nga.shell.plugin.storage.AssetCopier;
import cn.alletia.nga.shell.plugin.storage.PluginDirHelper;
import cn.alletia.nga.shell.stat.ErrorCode;
import cn.alletia.nga.shell.stat2.StatReporter;
import cn.alletia.nga.shell.util.FileHandle;
import cn.alletia.nga.shell.util.Md5Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/** A downloaded update is applied on a real layout of folders and links, behind the signature check. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * Every map passed to reportStats lands here in arrival order, so the start stat is at index 0
     * and the outcome at index 1.
     */
    private final List<Map<String, String>> stats = new ArrayList<>();
    private Context context;
    private String root;

    @Before
    public void prepareLayout() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The link helper has to load before any link is made or removed, so setup stops here if
        // loading fails.
        assertTrue(SoftLinkHelper.getInstance().loadSoftLink(context).getData());
        PluginDirHelper dirs = new PluginDirHelper(context);
        dirs.prepareDirectories();
        root = dirs.getRootPath();
        // Every update folder gets the same module assets, so whichever folder a link ends on
        // holds the loader apk.
        for (String dir : Constants.UPDATE_DIR_NAMES) {
            AssetCopier.copyAssetList(context, new FileHandle(Constants.MODULES_PATH), new FileHandle(root).append(dir));
        }
        // The ini maps each link to its folder: stable to update-1, updates to update-2, patch to
        // update-3.
        writeIni();
        // Only reportStats records anything, and the other callbacks drop their input.
        ShellBridge.getInstance().setStatAdapter(new StatReporter() {
            @Override
            public void init(Context context, String appId, boolean isDebugMode) {
            }

            @Override
            public void reportStat(Map<String, String> statMap) {
            }

            @Override
            public void reportStats(Collection<Map<String, String>> statMaps) {
                stats.addAll(statMaps);
            }

            @Override
            public void reportCrash(String content) {
            }
        });
    }

    private void writeIni() throws Exception {
        Files.write(new File(root, "update.ini").toPath(), "stable=update-1\nupdates=update-2\npatch=update-3\n".getBytes());
    }

    /**
     * The canonical path follows the link, so comparing it with dir() shows which folder a link
     * points at.
     */
    private String target(String link) throws Exception {
        return new File(root, link).getCanonicalPath();
    }

    private String dir(String name) throws Exception {
        return new File(root, name).getCanonicalPath();
    }

    /**
     * This moves a link by removing it and creating it again on the given folder.
     */
    private void relink(String link, String dir) {
        SoftLinkHelper.getInstance().removeLink(root + "/" + link);
        SoftLinkHelper.getInstance().createLink(root + "/" + dir, root + "/" + link);
    }

    @Test
    public void applyUpdateSwitchesLinks() throws Exception {
        File flag = new File(root, "update-3/.flag");
        assertTrue(flag.createNewFile());
        // The success stat takes this modification time of the patch flag as its downloadTime,
        // formatted year-month-day.
        flag.setLastModified(new GregorianCalendar(2026, Calendar.MARCH, 4, 12, 0).getTimeInMillis());

        assertNull(new UpdateManager(root).applyUpdate("1.0.0"));

        assertEquals(dir("update-2"), target("stable"));
        assertEquals(dir("update-3"), target("updates"));
        // The .verify file holds the md5 of the apk's lastModified milliseconds written as a
        // decimal string.
        long apkTime = new File(root, "stable/cn.alletia.adpsdk.loader.apk").lastModified();
        assertEquals(Md5Utils.md5(String.valueOf(apkTime)), Files.readString(new File(root, "stable/.verify").toPath()));
        // After a successful update the old stable folder and the ini are both gone.
        assertFalse(new File(root, "update-1").exists());
        assertFalse(new File(root, "update.ini").exists());
        assertEquals("apply_update_start", stats.get(0).get("action"));
        assertEquals("apply_update_success", stats.get(1).get("action"));
        assertEquals("2026-03-04", stats.get(1).get("downloadTime"));
        assertEquals("1.0.0", stats.get(1).get("pluginVer"));
    }

    @Test
    public void failedStepReportsItsError() throws Exception {
        // updates is a real folder with files: it can't be relinked to the patch
        SoftLinkHelper.getInstance().removeLink(root + "/updates");
        // The file inside means updates is now a folder with content, not a link.
        assertTrue(new File(root, "updates/old").mkdirs());

        assertEquals(ErrorCode.CH_UP_LINK_FAIL, new UpdateManager(root).applyUpdate("1.0.0"));

        assertFalse(new File(root, "update.ini").exists());
        Map<String, String> failure = stats.get(1);
        assertEquals("apply_update_failure", failure.get("action"));
        // The code is reported as text, not as a number.
        assertEquals("425", failure.get("code"));
        assertEquals(ErrorCode.CH_UP_LINK_FAIL.getMsg(), failure.get("msg"));
        // This test has no patch flag, so downloadTime is present but empty.
        assertEquals("", failure.get("downloadTime"));
        // the rollback puts stable back on its old folder
        assertEquals(dir("update-1"), target("stable"));
    }

    @Test
    public void removingTheOldStableFolderLeavesLinkedFoldersAlone() throws Exception {
        File kept = new File(root, "kept/file");
        assertTrue(kept.getParentFile().mkdirs() && kept.createNewFile());
        // This link inside the old stable folder points outside it. Deleting update-1 must remove
        // only the link, not the folder behind it.
        SoftLinkHelper.getInstance().createLink(kept.getParent(), root + "/update-1/kept");

        assertNull(new UpdateManager(root).applyUpdate("1.0.0"));

        assertFalse(new File(root, "update-1").exists());
        assertTrue(kept.isFile());
    }

    @Test
    public void forcedRollbackRelinksTheIniFolders() throws Exception {
        relink("stable", "update-2");
        relink("updates", "update-3");

        // A forced rollback relinks stable and updates to the folders the ini names for them.
        assertTrue(new UpdateManager(root).rollback());

        assertEquals(dir("update-1"), target("stable"));
        assertEquals(dir("update-2"), target("updates"));
        // The folder that updates now points at is left empty.
        assertEquals(0, new File(root, "update-2").list().length);

        // nothing left in updates to roll back to: stable goes
        assertTrue(new UpdateManager(root).rollback());
        // NOFOLLOW_LINKS makes a dangling link count as existing, so this shows the link itself
        // was removed.
        assertFalse(Files.exists(new File(root, "stable").toPath(), LinkOption.NOFOLLOW_LINKS));
    }

    @Test
    public void unverifiedPatchIsDropped() throws Exception {
        UpdateManager manager = new UpdateManager(root);

        // The patch carries no valid signature, so it is refused, and both its folder and the ini
        // are deleted.
        assertFalse(manager.applyPatch(context));
        assertFalse(new File(root, "update-3").exists());
        assertFalse(new File(root, "update.ini").exists());
        // A fresh manager finds nothing to apply and also returns false.
        assertFalse(new UpdateManager(root).applyPatch(context));
    }
}
