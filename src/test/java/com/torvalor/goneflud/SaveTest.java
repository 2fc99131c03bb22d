/*
 * Exercises the Save screen under Robolectric. Before each test a small JPEG is written into the
 * app's Pictures folder on external storage, and open() starts Save with that file's path as the
 * Intent data. Tests click views by id, then check what the activity started and the latest toast.
 * Started intents come from the shadow's queue, and each getNextStartedActivity call takes one
 * entry off it.
 */
package com.torvalor.goneflud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File photo;

    @Before
    public void writePhoto() throws Exception {
        // The photo goes in Pictures/<app name> under external storage. mkdirs returning false
        // because the folder already exists does no harm here.
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/" + app.getString(R.string.app_name));
        dir.mkdirs();
        photo = new File(dir, "202401011700000000000.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8 by 8 blank bitmap at quality 90 still makes a real JPEG that decodes, so the
            // preview check finds a bitmap.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private Save open() {
        // The data Uri is the bare absolute path with no file scheme. setup() runs the activity
        // through create, start and resume, so its views are ready when it is returned.
        Intent intent = new Intent(app, Save.class).setData(Uri.parse(photo.getAbsolutePath()));
        return Robolectric.buildActivity(Save.class, intent).setup().get();
    }

    @Test
    public void previewsThePhotoAndSharesItThroughTheProvider() {
        Save save = open();
        ImageView preview = save.findViewById(R.id.ivsharephoto);
        // The cast fails the test with a ClassCastException if the preview holds any drawable
        // other than a BitmapDrawable.
        assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());
        // Only the latest toast is read, so this passes only if the saving message was the last
        // toast shown during setup.
        assertEquals(save.getString(R.string.saving_succes), ShadowToast.getTextOfLatestToast());

        save.findViewById(R.id.ll_share).performClick();
        // The started intent carries the send intent under EXTRA_INTENT, the way a chooser intent
        // does, so the checks below read that inner intent.
        Intent send = shadowOf(save).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("Фото сделано в приложении Фоторедактор?", send.getStringExtra(Intent.EXTRA_TEXT));
        // The photo must travel as a content Uri of the app's provider that ends in the file name,
        // not as the raw path, and the intent must grant the receiver read permission.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.torvalor.goneflud.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/" + photo.getName()));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void homeGoesToMainAndBackIconClosesSave() {
        Save save = open();
        save.findViewById(R.id.saveHome).performClick();
        // One click must both start Main and finish Save.
        assertEquals(Main.class.getName(), shadowOf(save).getNextStartedActivity().getComponent().getClassName());
        assertTrue(save.isFinishing());

        // A fresh Save is opened because the first one is already finishing.
        save = open();
        save.findViewById(R.id.saveBack).performClick();
        assertTrue(save.isFinishing());
        // The back icon starts nothing, so the queue is empty and null comes back.
        assertNull(shadowOf(save).getNextStartedActivity());
    }

    @Test
    public void rateAndMoreAppsTilesOpenStorePagesOnMainAndSave() {
        // Main is built without an Intent. Both screens must wire the same tile ids to the same
        // store links.
        Activity[] screens = {Robolectric.buildActivity(Main.class).setup().get(), open()};
        for (Activity screen : screens) {
            screen.findViewById(R.id.ll_rate).performClick();
            Intent rate = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, rate.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.torvalor.goneflud", rate.getDataString());
            screen.findViewById(R.id.ll_moreapps).performClick();
            Intent more = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, more.getAction());
            // Compared against the string resource, so the test does not pin the link's value.
            assertEquals(screen.getString(R.string.accaunt_link), more.getDataString());
        }
    }
}
