/*
 * Robolectric tests for MainActivity's home screen. A fake interpreter package in the shadow
 * package manager, the storage permission, and whether the library pack file exists under the
 * activity's OUTPUT_PATH together decide three things: the button label, which images are shown,
 * and what a tap starts. Each test first has clearCache remove that file and its folders. It then
 * sets up the package and permission, builds the activity, taps views, and checks the started
 * intent, the latest toast and the file on disk.
 */
package org.mimetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String QPY = "org.qpython.qpy";
    /**
     * cache is the OUTPUT_PATH folder and lib is the pack file inside it; clearCache sets both
     * before every test.
     */
    private File cache, lib;

    @Before
    public void clearCache() throws Exception {
        // OUTPUT_PATH is fixed when MainActivity is first loaded, so all tests share its folder.
        Field outputPath = MainActivity.class.getDeclaredField("OUTPUT_PATH");
        outputPath.setAccessible(true);
        // The field is static, so it is read with a null instance.
        cache = new File((String) outputPath.get(null));
        lib = new File(cache, "aipylibs.mp3");
        // File.delete only removes empty folders, so the file goes first, then its folder, then
        // the parent; a missing entry is simply skipped. Tests that need a folder must create it
        // again.
        lib.delete();
        cache.delete();
        cache.getParentFile().delete();
    }

    private void installInterpreter(boolean storageGranted) {
        ComponentName main = new ComponentName(QPY, QPY + ".Main");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Registering the Main activity with a MAIN/LAUNCHER filter makes the package look
        // installed and launchable to the activity.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        // Without a grant, the permission stays denied under Robolectric.
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private static ActivityController<MainActivity> start() {
        // setup() drives the activity through create, start and resume, so the screen is already
        // laid out when a test reads it.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void assertButton(MainActivity activity, int text) {
        assertEquals(activity.getString(text), ((Button) activity.findViewById(R.id.btn_install)).getText().toString());
    }

    private static void assertImages(MainActivity activity, int qpy, int shown) {
        // The drawable is identified by the resource id it was created from, not compared by
        // pixels.
        assertEquals(qpy, shadowOf(((ImageView) activity.findViewById(R.id.qpy)).getDrawable()).getCreatedFromResId());
        assertEquals(shown, activity.findViewById(R.id.plus).getVisibility());
        assertEquals(shown, activity.findViewById(R.id.aipy).getVisibility());
    }

    private static Intent tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns the intent the click started, or null if it started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeScreenIsDrawnBehindTheStatusBar() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // The mask keeps only the two layout flags, so other visibility bits set by the activity
        // do not matter.
        assertEquals(flags, start().get().getWindow().getDecorView().getSystemUiVisibility() & flags);
    }

    @Test
    public void aboutOpensTheWebAddress() {
        MainActivity activity = start().get();
        Intent intent = tap(activity, R.id.about);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.aipy_org), intent.getDataString());
    }

    @Test
    public void withoutTheInterpreterTheButtonOpensItsStorePage() {
        MainActivity activity = start().get();
        assertButton(activity, R.string.install_qpy);
        assertImages(activity, R.drawable.img_home_noqpy, View.GONE);
        Intent intent = tap(activity, R.id.btn_install);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + QPY, intent.getDataString());
    }

    @Test
    public void installCopiesTheLibraryPackAndOpensTheInterpreter() throws Exception {
        installInterpreter(true);
        // Only the parent is created, so the cache folder must be made by the install step for the
        // file check below to pass.
        cache.getParentFile().mkdirs();
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        assertButton(activity, R.string.install_pkg);
        assertImages(activity, R.drawable.img_home_qpy, View.GONE);
        assertEquals("org.qpython.qpy.OPEN_AIPY_FRAGMENT", tap(activity, R.id.btn_install).getAction());
        assertEquals(activity.getString(R.string.release_suc), ShadowToast.getTextOfLatestToast());
        // The copied file must match the bundled asset byte for byte.
        assertArrayEquals(activity.getAssets().open("aipylibs.mp3").readAllBytes(), Files.readAllBytes(lib.toPath()));
        // The label is refreshed only on resume, so the activity is paused and resumed to see it
        // change once the pack exists.
        controller.pause().resume();
        assertButton(activity, R.string.start_qpython);
    }

    @Test
    public void withTheLibraryPackTheButtonStartsTheInterpreter() throws Exception {
        installInterpreter(false);
        cache.mkdirs();
        // An empty file is enough: the label and the images depend only on the file existing.
        lib.createNewFile();
        MainActivity activity = start().get();
        assertButton(activity, R.string.start_qpython);
        assertImages(activity, R.drawable.img_home_qpy, View.VISIBLE);
        Intent intent = tap(activity, R.id.btn_install);
        assertEquals(new ComponentName(QPY, QPY + ".Main"), intent.getComponent());
    }

    @Test
    public void withoutThePermissionTheTapAsksAndTheAnswerDecides() {
        installInterpreter(false);
        cache.getParentFile().mkdirs();
        MainActivity activity = start().get();
        activity.findViewById(R.id.btn_install).performClick();
        // The recorded request code is passed back so the activity treats the answer as a reply to
        // its own request.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);

        activity.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_deny), ShadowToast.getTextOfLatestToast());
        assertFalse(lib.exists());

        // A grant arriving with the same code goes on to copy the pack.
        activity.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(lib.exists());
    }

    @Test
    public void aFailedCopyToastsTheErrorAndLeavesNoFile() throws Exception {
        // The parent folder is not recreated here, so the first copy fails and the toast must name
        // the target path.
        installInterpreter(true);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btn_install).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(lib.getPath()));
        assertFalse(lib.exists());
        // Full storage: the write fails after the file is created.
        cache.mkdirs();
        // Writing to /dev/full fails for lack of space even though opening it succeeds, so this
        // step needs a system that provides that device.
        Files.createSymbolicLink(lib.toPath(), Paths.get("/dev/full"));
        activity.findViewById(R.id.btn_install).performClick();
        assertFalse(lib.exists());
        // With no pack left behind, resuming keeps the install label.
        controller.pause().resume();
        assertButton(activity, R.string.install_pkg);
    }
}
