/*
 * Drives the Edit activity through Robolectric and asserts what a user would see: a picture
 * loading into the GPU view and photo layout, sticker and text-sticker creation, the on-sticker
 * touch controls, and saving through the next button or the back prompt. Each test calls open()
 * first, which builds a fresh activity from a generated JPEG and stores it in the edit field that
 * every helper reads. Taps, drags and key presses go through the activity's dispatch methods so
 * the real view hierarchy routes them. Nearly every step ends with idle(), so posted work runs
 * before the next assertion.
 */
package com.torvalor.goneflud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvalor.goneflud.c.ColorGridAdapter;
import com.torvalor.goneflud.c.StickerAdapter;
import com.torvalor.goneflud.e.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Edit edit;

    @Before
    public void setUp() {
        // AsyncTask work runs synchronously on the calling thread, so background decoding and
        // saving have finished by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Marks external storage as mounted, so the save path under the public Pictures folder
        // behaves as writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void opensPictureScaledToScreenWidthOrToastsWhenUndecodable() throws Exception {
        // A 640x480 picture halves to 320x240, keeping its aspect ratio in both the filtered
        // bitmap and the photo layout holding the stickers.
        open(picture(640, 480));
        Bitmap shown = this.<GPUImageView>view(R.id.gpuview).getGPUImage().getBitmapWithFilterApplied();
        assertEquals(320, shown.getWidth());
        assertEquals(240, shown.getHeight());
        assertEquals(320, photo().getWidth());
        assertEquals(240, photo().getHeight());

        // A picture narrower than the scaled width keeps its 200 px width, so small pictures are
        // not upscaled.
        open(picture(200, 100));
        assertEquals(200, this.<GPUImageView>view(R.id.gpuview).getGPUImage().getBitmapWithFilterApplied().getWidth());

        // A file that cannot be decoded shows the large-image error toast and finishes the
        // activity before the sticker and text buttons get click listeners.
        open(new File(app.getCacheDir(), "missing.jpg"));
        assertEquals(app.getString(R.string.saving_error_large), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        assertFalse(edit.findViewById(R.id.ic_sticker).hasOnClickListeners());
        assertFalse(edit.findViewById(R.id.ic_text).hasOnClickListeners());
    }

    @Test
    public void stickerPanelShowsArtistItemsAndTapAddsSticker() throws Exception {
        open(picture(640, 480));
        RecyclerView panel = rv(R.id.rvselect);
        assertEquals(View.VISIBLE, panel.getVisibility());
        String[] items = app.getAssets().list("artistitems");
        assertTrue(panel.getAdapter() instanceof StickerAdapter);
        assertEquals(items.length, panel.getAdapter().getItemCount());

        // Tapping the first artist item places exactly one sticker, tagged with its asset path,
        // and hides the panel; the 160 px width is what the later scaling test measures against.
        clickItem(panel, 0);
        List<StickerView> stickers = stickers();
        assertEquals(1, stickers.size());
        assertEquals("artistitems/" + items[0], stickers.get(0).getTag());
        assertEquals(160, stickers.get(0).getContentRect().width());
        assertEquals(View.GONE, panel.getVisibility());

        // The sticker button shows the same panel again with the full artist list.
        click(R.id.ic_sticker);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(items.length, panel.getAdapter().getItemCount());
    }

    @Test
    public void categoryDialogLoadsChosenFolderAndAddsSticker() throws Exception {
        open(picture(640, 480));
        // The second sticker button opens a dialog holding 8 categories; the first category's
        // title and the stickers_1 folder are loaded before any choice is made.
        click(R.id.ic_sticker_two);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView categories = dialog.findViewById(R.id.rcv_artists);
        RecyclerView grid = dialog.findViewById(R.id.rcv_artis_selfies);
        TextView title = dialog.findViewById(R.id.tv_artist_name);
        assertEquals(8, categories.getAdapter().getItemCount());
        assertEquals("Эмодзи", title.getText().toString());
        assertEquals(app.getAssets().list("stickers_1").length, grid.getAdapter().getItemCount());

        // Choosing category position 1 loads stickers_2, so position n shows folder
        // stickers_(n+1), and the title follows the choice.
        clickItem(categories, 1);
        assertEquals("Любовь", title.getText().toString());
        String[] folder = app.getAssets().list("stickers_2");
        assertEquals(folder.length, grid.getAdapter().getItemCount());

        // A grid tap adds a sticker tagged with the chosen folder's asset path and also dismisses
        // the dialog.
        clickItem(grid, 0);
        assertEquals("stickers_2/" + folder[0], stickers().get(0).getTag());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void textEditorAddsStickerWithChosenSettings() throws Exception {
        open(picture(640, 480));
        // addText picks font item 1 and colour item 5 and taps align and circle once each; after
        // that the sticker reports #000000, align 2 and circle 1.
        StickerView st = addText("Hi");
        assertEquals(View.GONE, edit.findViewById(R.id.rltext).getVisibility());
        assertEquals(1, stickers().size());
        assertEquals("text", st.getTag());
        assertEquals("Hi", st.getText());
        assertEquals("fonts/" + app.getAssets().list("fonts")[1], st.getFont());
        assertEquals("#000000", st.getColor());
        assertEquals(Integer.valueOf(2), st.getAlign());
        assertEquals(Integer.valueOf(1), st.getCircle());
        // With a sticker present, back does not finish the activity at once.
        edit.onBackPressed();
        idle();
        assertFalse(edit.isFinishing());
    }

    @Test
    public void textEditorEmptyDoneAndBackAddNothing() throws Exception {
        open(picture(640, 480));
        click(R.id.ic_text);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rltext).getVisibility());
        // Done with an empty text field only closes the editor, without adding a sticker.
        done();
        assertEquals(View.GONE, edit.findViewById(R.id.rltext).getVisibility());

        click(R.id.ic_text);
        this.<EditText>view(R.id.edtext).setText("x");
        // Back while the editor is open closes only the editor, discarding the typed text, and
        // does not leave the activity.
        back();
        assertEquals(View.GONE, edit.findViewById(R.id.rltext).getVisibility());
        assertEquals(0, stickers().size());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void editControlReloadsTextStickerAndDoneUpdatesIt() throws Exception {
        open(picture(640, 480));
        StickerView st = addText("Hi");
        // The editor is opened and closed once more without a change, so the reload below must
        // come from the sticker's own stored values.
        click(R.id.ic_text);
        back();

        Rect r = st.getContentRect();
        // The first tap focuses the sticker; only then does the top-right corner act as its edit
        // control, 2 px inside the right edge so the touch still lands on it.
        tap(r.centerX(), r.centerY());
        tap(r.right - 2, r.top);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rltext).getVisibility());
        assertEquals("Hi", this.<EditText>view(R.id.edtext).getText().toString());
        assertEquals(Color.BLACK, this.<TextView>view(R.id.afltext).getCurrentTextColor());
        assertEquals(2, edit.findViewById(R.id.ivalign).getTag());
        assertEquals(1, edit.findViewById(R.id.ivcircle).getTag());

        this.<EditText>view(R.id.edtext).setText("Yo");
        // Done while editing an existing sticker updates it in place: the count stays 1 and its
        // editing flag is cleared.
        done();
        assertEquals(1, stickers().size());
        assertEquals("Yo", st.getText());
        assertEquals("#000000", st.getColor());
        assertFalse(st.isEditing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stickerTouchFocusesMovesScalesFlipsRecoloursAndDeletes() throws Exception {
        open(picture(640, 480));
        clickItem(rv(R.id.rvselect), 0);
        StickerView p = stickers().get(0);
        Rect r = p.getContentRect();
        tap(r.centerX(), r.centerY());
        assertTrue(p.isFocusable());

        // Dragging the bottom-right corner inward by 16 px in both axes scales the sticker to 4/5
        // size, e.g. 160 becomes 128, allowing 1 px of rounding.
        drag(r.right, r.bottom, -16, -16);
        assertEquals(r.width() * 4 / 5, p.getContentRect().width(), 1);
        r = p.getContentRect();
        // Dragging from the centre moves the sticker; a 90 px left drag shifts its left edge by
        // exactly 90.
        drag(r.centerX(), r.centerY(), -90, 0);
        assertEquals(r.left - 90, p.getContentRect().left);

        // A 40x40 bitmap whose left half is red and right half is blue makes a mirror flip and a
        // recolour visible as pixel colour changes.
        StickerView c = new StickerView(edit, true);
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(b).drawRect(0, 0, 20, 40, red);
        c.setStickerBitmap(b, true);
        // The sticker fills the photo layout, so its own view coordinates equal the photo-layout
        // coordinates that tap() and pixel() take.
        photo().addView(c, new ViewGroup.LayoutParams(-1, -1));
        idle();
        Rect cr = c.getContentRect();
        tap(cr.centerX(), cr.centerY());
        assertTrue(c.isFocusable());
        assertFalse(p.isFocusable());

        // Focusing the second sticker took focus from the first, so only one sticker is focused at
        // a time.
        assertEquals(Color.RED, pixel(c, cr.left + 10, cr.centerY()));
        // The bottom-left corner control flips the sticker horizontally, so the pixel 10 px inside
        // the left edge changes from red to blue.
        tap(cr.left, cr.bottom);
        assertEquals(Color.BLUE, pixel(c, cr.left + 10, cr.centerY()));

        // The top-right corner of a bitmap sticker opens the colour grid in the same RecyclerView
        // the sticker panel uses.
        tap(cr.right, cr.top);
        RecyclerView grid = rv(R.id.rvselect);
        assertTrue(grid.getAdapter() instanceof ColorGridAdapter);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Colour item 1 tints the whole sticker, so both the red and the blue half read #d4d4d4.
        clickItem(grid, 1);
        assertEquals(Color.parseColor("#d4d4d4"), pixel(c, cr.left + 10, cr.centerY()));
        assertEquals(Color.parseColor("#d4d4d4"), pixel(c, cr.right - 10, cr.centerY()));

        r = p.getContentRect();
        tap(r.centerX(), r.centerY());
        assertTrue(p.isFocusable());
        assertFalse(c.isFocusable());
        // The top-left corner of the focused sticker removes it, leaving only the recoloured one
        // at index 0.
        tap(r.left, r.top);
        assertEquals(1, stickers().size());
        assertEquals(c, stickers().get(0));
    }

    @Test
    public void tapOnOverlappingStickersFocusesTheTopOne() throws Exception {
        open(picture(640, 480));
        // Two stickers are added from the panel; the later one is the later child and so is drawn
        // on top.
        clickItem(rv(R.id.rvselect), 0);
        click(R.id.ic_sticker);
        clickItem(rv(R.id.rvselect), 1);
        StickerView top = stickers().get(1);
        Rect r = top.getContentRect();
        // A second tap at the same point must keep the top sticker focused rather than passing
        // focus down to the one below.
        for (int i = 0; i < 2; i++) {
            tap(r.centerX(), r.centerY());
            assertTrue(top.isFocusable());
            assertFalse(stickers().get(0).isFocusable());
        }
    }

    @Test
    public void nextSavesJpegRegistersItAndOpensEditFilter() throws Exception {
        // Granting the storage permission first lets the next button save at once without asking.
        grant();
        open(picture(640, 480));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_crop));
        idle();
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(EditFilter.class.getName(), next.getComponent().getClassName());
        String name = next.getStringExtra("filenomi");
        // The saved name is eight date digits followed by a millisecond timestamp and the .jpg
        // extension.
        Matcher m = Pattern.compile("(\\d{8})(\\d+)\\.jpg").matcher(name);
        assertTrue(name, m.matches());
        // The date prefix must equal the timestamp formatted in the default time zone, so both
        // parts come from the same instant.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date(Long.parseLong(m.group(2)))), m.group(1));
        File file = new File(Environment.getExternalStorageDirectory(),
                "Pictures/" + app.getString(R.string.app_name) + "/" + name);
        // The started intent carries the plain absolute path as its data, not a file URI, and the
        // same path is inserted into MediaStore.
        assertEquals(file.getAbsolutePath(), next.getData().toString());
        assertJpeg(file);
        ShadowContentResolver.InsertStatement insert = lastInsert();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(file.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    @Test
    public void nextWithoutGrantRequestsPermissionAndSavesOnlyWhenGranted() throws Exception {
        open(picture(640, 480));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_crop));
        idle();
        // Without the permission the next button asks for it with request code 102 and saves
        // nothing yet.
        assertEquals(102, shadowOf(edit).getLastRequestedPermission().requestCode);
        shadowOf(edit).clearNextStartedActivities();
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denied result starts nothing; the queue was cleared just before, so any activity found
        // later was started by the result handler.
        edit.onRequestPermissionsResult(102, perms, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(shadowOf(edit).getNextStartedActivity());

        // The grant is recorded before the granted result is delivered, so any permission check
        // made while saving also succeeds.
        grant();
        edit.onRequestPermissionsResult(102, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(EditFilter.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backFinishesWithoutEditsAndOtherwiseAsks() throws Exception {
        open(picture(640, 480));
        // With no edits, back finishes the activity at once without a prompt.
        edit.onBackPressed();
        idle();
        assertTrue(edit.isFinishing());

        open(picture(640, 480));
        clickItem(rv(R.id.rvselect), 0);
        // After one sticker is added, back shows exactly one prompt, and its button labelled
        // "ОТМЕНА" keeps the activity open.
        back();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        press("ОТМЕНА");
        assertFalse(edit.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        edit.onBackPressed();
        idle();
        // The button labelled "НЕТ" finishes without saving: no activity is started and nothing is
        // inserted into MediaStore.
        press("НЕТ");
        assertTrue(edit.isFinishing());
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void backWithEditsYesSavesToastsAndFinishes() throws Exception {
        grant();
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/" + app.getString(R.string.app_name));
        folder.getParentFile().mkdirs();
        // A plain file created at the app's Pictures folder path keeps that folder from being used
        // as a directory, which makes the first save fail.
        assertTrue(folder.createNewFile());
        open(picture(640, 480));
        clickItem(rv(R.id.rvselect), 0);
        edit.onBackPressed();
        idle();
        // On a failed save, the "ДА" button shows the saving error toast and keeps the activity
        // open.
        press("ДА");
        assertEquals(app.getString(R.string.saving_error), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // Removing the blocking file lets the done path save and start EditFilter, proving the
        // failed attempt left the activity usable.
        assertTrue(folder.delete());
        done();
        assertEquals(EditFilter.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        edit.onBackPressed();
        idle();
        // A successful save through the prompt shows the success toast and finishes without
        // starting EditFilter, unlike the next button.
        press("ДА");
        assertEquals(app.getString(R.string.saving_succes), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertJpeg(new File(lastInsert().getContentValues().getAsString(MediaStore.Images.Media.DATA)));
    }

    // ─── helpers ────────────────────────────────────────────────────────────

    private File picture(int w, int h) throws IOException {
        // The name includes the size, so pictures of the same size reuse one cache file and are
        // overwritten on each call.
        File f = new File(app.getCacheDir(), "p" + w + "x" + h + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private void open(File f) {
        // setup() runs create, start, resume and first layout, and the new activity replaces the
        // one any earlier open() stored.
        edit = Robolectric.buildActivity(Edit.class, new Intent().setData(Uri.fromFile(f))).setup().get();
        // Advances the main looper clock by 100 ms so work the activity posts with a delay runs
        // before the test continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong type argument fails only where the caller uses the
        // result.
        return (T) edit.findViewById(id);
    }

    private ViewGroup photo() {
        return view(R.id.rlphoto);
    }

    private RecyclerView rv(int id) {
        return view(id);
    }

    private void click(int id) {
        edit.findViewById(id).performClick();
        idle();
    }

    private static void clickItem(RecyclerView rv, int position) {
        // Idling first lets the RecyclerView lay out; an unbound position gives a null holder and
        // a NullPointerException here.
        idle();
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private List<StickerView> stickers() {
        List<StickerView> list = new ArrayList<>();
        // Only StickerView children are kept, in child order, so the last element is the one drawn
        // on top.
        for (int i = 0; i < photo().getChildCount(); i++) {
            if (photo().getChildAt(i) instanceof StickerView) {
                list.add((StickerView) photo().getChildAt(i));
            }
        }
        return list;
    }

    private void done() {
        // The menu_crop item is the button that both closes the text editor and saves, as the done
        // and next tests use it.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_crop));
        idle();
    }

    private void back() {
        // Both key actions are dispatched because back handling is expected on key up after a
        // matching key down.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private StickerView addText(String text) {
        click(R.id.ic_text);
        this.<EditText>view(R.id.edtext).setText(text);
        // Font and colour lists share the rvtext RecyclerView, so each picker button is clicked
        // right before its item.
        click(R.id.ivchangefont);
        clickItem(rv(R.id.rvtext), 1);
        click(R.id.ivchangecolor);
        clickItem(rv(R.id.rvtext), 5);
        click(R.id.ivalign);
        click(R.id.ivcircle);
        done();
        List<StickerView> list = stickers();
        return list.get(list.size() - 1);
    }

    /** A touch at photoLayout coordinates, sent through the window as a finger would. */
    private void touch(int action, float x, float y) {
        // The photo layout's offset in the window is added so events dispatched at window level
        // land on the intended layout point.
        int[] at = new int[2];
        photo().getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + at[0], y + at[1], 0));
        idle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static int pixel(View v, int x, int y) {
        // The view is drawn into a fresh bitmap of its own size, so x and y are view-local and
        // must stay inside its bounds.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    private void press(String label) {
        // Fails with the label as its message when no matching button exists in the latest dialog.
        assertTrue(label, pressIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label));
        idle();
    }

    /**
     * Searches depth first and stops at the first Button whose text equals the label exactly;
     * performClick returns false when the button has no listener.
     */
    private static boolean pressIn(View v, String label) {
        if (v instanceof Button && label.equals(((Button) v).getText().toString())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (pressIn(((ViewGroup) v).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    private ShadowContentResolver.InsertStatement lastInsert() {
        // Throws when nothing has been inserted yet, so callers use it only after a save has run.
        List<ShadowContentResolver.InsertStatement> all = shadowOf(app.getContentResolver()).getInsertStatements();
        return all.get(all.size() - 1);
    }

    private static void assertJpeg(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            // Every JPEG starts with the bytes FF D8, which is enough to tell a real JPEG from an
            // empty or partly written file.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }
}
