/*
 * Starts the launcher activity Main under Robolectric and checks its tiles, the storage-permission
 * gate before cropping, the crop-then-edit hand-off, sharing, the exit prompt and the rate prompt.
 * Each test builds Main through launch(), which also checks that the package's launch intent
 * points at Main. The crop test runs the real CropImageActivity on Main's intent and feeds its
 * result back to Main, so the hand-off to Edit is checked with data Main did not create. Started
 * activities are read from the shadow queue, and reading an intent consumes it.
 */
package com.torvalor.goneflud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    private Main launch() {
        // Resolving the manifest's launcher intent proves Main is the entry point rather than just
        // building the class directly.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(Main.class, launch).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly; returns null when
     * there is none.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean cropStarted(Activity activity) {
        // Drains the whole started-activity queue, so later calls see only activities started
        // after this one.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(CropImageActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launcherOpensMainWithFourTiles() {
        assertTrue(app instanceof ApplicationClass);
        Main main = launch();
        int[] tiles = {R.id.ll_start, R.id.ll_share, R.id.ll_rate, R.id.ll_moreapps};
        int[] labels = {R.string.start, R.string.share, R.string.rate, R.string.moreapps};
        for (int i = 0; i < tiles.length; i++) {
            View tile = main.findViewById(tiles[i]);
            assertTrue(tile.isShown());
            assertNotNull(find(tile, main.getString(labels[i])));
        }
        // The banner view exists but is GONE after launch.
        assertEquals(View.GONE, main.findViewById(R.id.admobBannerAll).getVisibility());
    }

    @Test
    public void startTileCropsThePickedPictureAndOpensEdit() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        Main main = launch();
        main.findViewById(R.id.ll_start).performClick();
        // With storage granted, the start tile at once starts the cropper for a result with
        // request code 203.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());

        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The cropper opens a picker first; answering it with the generated file makes the cropper
        // produce its own result intent.
        Intent pick = shadowOf(cropper).getNextStartedActivity();
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent result = shadowOf(cropper).getResultIntent();
        // Clears what the cropper queued so that Main's queue below shows only what Main starts.
        shadowOf(app).clearNextStartedActivities();

        // A cancelled crop result starts nothing.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());
        // A successful crop opens Edit with the cropper's output URI unchanged, and that file must
        // be non-empty.
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), result);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Edit.class.getName(), edit.getComponent().getClassName());
        assertEquals(result.getData(), edit.getData());
        assertTrue(new File(edit.getData().getPath()).length() > 0);
    }

    @Test
    public void startTileWithoutGrantRequestsStorageAndCropsOnlyOnGrant() {
        Main main = launch();
        main.findViewById(R.id.ll_start).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Without the grant, the tap asks for the storage permission alone with request code 102
        // and holds back the crop.
        assertEquals(102, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        assertFalse(cropStarted(main));

        // Only a granted result for code 102 starts the cropper; a denied one starts nothing.
        main.onRequestPermissionsResult(102, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(cropStarted(main));
        main.onRequestPermissionsResult(102, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(cropStarted(main));
    }

    @Test
    public void rationaleDialogOkRequestsStorage() {
        // When a rationale is due, a dialog with the rationale text is shown first and no request
        // is made until its positive button is clicked.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Main main = launch();
        main.findViewById(R.id.ll_start).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), main.getString(R.string.permission_write_storage_rationale)));
        assertNull(shadowOf(main).getLastRequestedPermission());

        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(102, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void shareTileSendsAppNameAndStoreLink() {
        Main main = launch();
        main.findViewById(R.id.ll_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Sharing wraps a plain-text send intent in a chooser; the text is the app name, a blank
        // line, then the store link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(main.getString(R.string.app_name)
                + "\n\nhttps://play.google.com/store/apps/details?id=com.torvalor.goneflud",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backAsksBeforeLeaving() {
        Main main = launch();
        main.onBackPressed();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The exit prompt text ends with a newline, so the search must match it including that
        // newline.
        assertNotNull(find(sheet.getWindow().getDecorView(), "Хотите выйти?\n"));

        // The button labelled "ДРУГИЕ ПРИЛОЖЕНИЯ" opens the accaunt_link URI with ACTION_VIEW and
        // closes the sheet without finishing.
        find(sheet.getWindow().getDecorView(), "ДРУГИЕ ПРИЛОЖЕНИЯ").performClick();
        idle();
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(Uri.parse(main.getString(R.string.accaunt_link)), more.getData());
        assertFalse(sheet.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // A second back shows a new prompt, and its button labelled "ДА" finishes Main.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ДА").performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void ratePromptShowsOnFourthLaunchUntilDeclined() {
        // The first three launches show no alert dialog; the launch count persists between
        // launches in the same test.
        for (int i = 0; i < 3; i++) {
            launch();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The negative button declines the prompt, so later launches show no new dialog and the
        // latest alert stays the same instance.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        launch();
        launch();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
