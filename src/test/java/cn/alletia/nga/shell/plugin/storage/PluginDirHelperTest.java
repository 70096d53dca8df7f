/*
 * Robolectric tests for PluginDirHelper and AssetCopier, the folders that plugin loading rests on.
 * The root holds update-N folders, and the stable and updates paths are soft links into them, so
 * each test first loads the native link library. The tests check how prepareDirectories makes
 * missing links and that selectLoaderApk prefers an apk in updates over stable. They also check
 * that resetPlugin re-extracts from the assets and writes a .verify, and that copying a missing
 * asset list fails.
 */
package cn.alletia.nga.shell.plugin.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.alletia.nga.shell.natives.SoftLinkHelper;
import cn.alletia.nga.shell.util.FileHandle;
import cn.alletia.nga.shell.util.Md5Utils;
import cn.alletia.nga.shell.verify.PatchVerifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The plugin folders init rests on: links, extraction from the assets, the loader's choice. */
@RunWith(RobolectricTestRunner.class)
public class PluginDirHelperTest {

    private static final String LOADER = "cn.alletia.adpsdk.loader.apk";

    private Context context;
    private PluginDirHelper dirs;
    private SoftLinkHelper links;

    @Before
    public void loadNatives() {
        context = RuntimeEnvironment.getApplication();
        links = SoftLinkHelper.getInstance();
        // The links need the native library, so it is loaded before PluginDirHelper is built.
        assertTrue(links.loadSoftLink(context).getData());
        dirs = new PluginDirHelper(context);
    }

    @Test
    public void prepareDirectoriesMakesMissingLinks() {
        String root = dirs.getRootPath();

        // On a fresh root, stable links to update-1 and updates to update-2, and update-3 is
        // created as well.
        dirs.prepareDirectories();

        assertTrue(new File(root, "update-3").isDirectory());
        assertEquals(root + "/update-1", links.readLink(dirs.getStablePath()));
        assertEquals(root + "/update-2", links.readLink(dirs.getUpdatePath()));

        // updates follows the folder stable points at
        links.removeLink(dirs.getUpdatePath());
        links.removeLink(dirs.getStablePath());
        links.createLink(root + "/update-2", dirs.getStablePath());
        // Run again with stable moved to update-2; updates then links to the next folder,
        // update-3.
        dirs.prepareDirectories();
        assertEquals(root + "/update-2", links.readLink(dirs.getStablePath()));
        assertEquals(root + "/update-3", links.readLink(dirs.getUpdatePath()));
    }

    @Test
    public void selectLoaderApkPrefersUpdates() {
        dirs.prepareDirectories();
        // An empty string, not null, while no loader apk is present.
        assertEquals("", dirs.selectLoaderApk());

        // After cleanUnverifiedDirs the loader apk is present in stable and becomes the choice.
        dirs.cleanUnverifiedDirs();
        assertEquals(dirs.getStablePath() + "/" + LOADER, dirs.selectLoaderApk());

        // Once updates also holds the loader, it wins over stable.
        AssetCopier.copyAssetList(context, new FileHandle("adpsdk/modules"), new FileHandle(dirs.getUpdatePath()));
        assertEquals(dirs.getUpdatePath() + "/" + LOADER, dirs.selectLoaderApk());
    }

    @Test
    public void resetPluginReextractsFromAssets() throws Exception {
        dirs.prepareDirectories();
        dirs.cleanUnverifiedDirs();
        File apk = new File(dirs.getStablePath(), LOADER);
        // Stale apk content and a leftover update-2 folder, both of which the reset must undo.
        Files.write(apk.toPath(), "stale".getBytes());
        assertTrue(new File(dirs.getRootPath(), "update-2/old").mkdirs());

        dirs.resetPlugin();

        assertArrayEquals(context.getAssets().open("adpsdk/modules/" + LOADER).readAllBytes(), Files.readAllBytes(apk.toPath()));
        // Reset removes update-2 and restores the apk from the assets.
        assertFalse(new File(dirs.getRootPath(), "update-2").exists());
        String verifyCode = Files.readString(new File(dirs.getStablePath(), ".verify").toPath());
        // The .verify holds the MD5 of the apk's modification time in milliseconds, written as a
        // decimal string.
        assertEquals(Md5Utils.md5(String.valueOf(apk.lastModified())), verifyCode);
        // the .verify matches, but no apk here carries the maker's signature
        assertFalse(new PatchVerifier(dirs.getStablePath()).verifyPatch(context));
    }

    @Test
    public void copyAssetListWithoutListFails() {
        File dst = new File(context.getFilesDir(), "dst");

        // A folder with no asset list fails, and the destination is not created.
        assertFalse(AssetCopier.copyAssetList(context, new FileHandle("adpsdk/none"), new FileHandle(dst.getPath())));
        assertFalse(dst.exists());
    }
}
