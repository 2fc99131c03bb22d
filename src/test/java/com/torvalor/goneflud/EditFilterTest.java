package com.torvalor.goneflud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.torvalor.goneflud.imaging.BitmapUtils;
import com.torvalor.goneflud.util.NoFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.*;

@RunWith(RobolectricTestRunner.class)
public class EditFilterTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private File picture;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Pictures/" + app.getString(R.string.app_name));
        dir.mkdirs();
        picture = new File(dir, "20240101123.jpg");
        writeJpeg(picture, 400, 300);
    }

    private static void writeJpeg(File f, int w, int h) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private EditFilter start(File f) {
        Intent intent = new Intent(app, EditFilter.class)
                .setData(Uri.parse(f.getAbsolutePath())).putExtra("filenomi", f.getName());
        EditFilter a = Robolectric.buildActivity(EditFilter.class, intent).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static GPUImageFilter filter(EditFilter a) {
        return ((GPUImageView) a.findViewById(R.id.gpuview)).getFilter();
    }

    private static void slide(EditFilter a, int tool, int value) {
        a.findViewById(tool).performClick();
        SeekBar bar = a.findViewById(R.id.sbslider);
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void effectAndSlidersBuildFilterGroupInFixedOrder() {
        EditFilter a = start(picture);
        RecyclerView list = a.findViewById(R.id.rvselect);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(3, list.getChildCount());
        assertNotNull(((ImageView) list.getChildAt(0)).getDrawable());

        list.getChildAt(1).performClick();
        GPUImageFilterGroup group = (GPUImageFilterGroup) filter(a);
        assertEquals(1, group.getFilters().size());
        assertNotNull(((GPUImageLookupFilter) group.getFilters().get(0)).getBitmap());

        int[] tools = {R.id.ivchangevignette, R.id.ivchangeshadow, R.id.ivchangehighlight,
                R.id.ivchangetemperature, R.id.ivchangesharpen, R.id.ivchangecontrast, R.id.ivchangeexposure};
        int[] values = {5, 12, 12, 3, 12, 12, 9};
        for (int i = 0; i < tools.length; i++) {
            slide(a, tools[i], values[i]);
        }
        TextView label = a.findViewById(R.id.tvslider);
        assertEquals("3", label.getText().toString());
        List<GPUImageFilter> filters = ((GPUImageFilterGroup) filter(a)).getFilters();
        List<Class<?>> order = new ArrayList<>();
        for (GPUImageFilter f : filters) {
            order.add(f.getClass());
        }
        assertEquals(List.of(GPUImageGammaFilter.class, GPUImageContrastFilter.class, GPUImageSharpenFilter.class,
                GPUImageHighlightShadowFilter.class, GPUImageWhiteBalanceFilter.class,
                GPUImageVignetteFilter.class, GPUImageLookupFilter.class), order);
        assertEquals(0.7f, ((GPUImageGammaFilter) filters.get(0)).getGamma(), 1e-4);
        assertEquals(2.2f, ((GPUImageContrastFilter) filters.get(1)).getContrast(), 1e-4);
        assertEquals(1.2f, ((GPUImageSharpenFilter) filters.get(2)).getSharpness(), 1e-4);
        assertEquals(0.04f, ((GPUImageHighlightShadowFilter) filters.get(3)).getHighlights(), 1e-4);
        assertEquals(0.96f, ((GPUImageHighlightShadowFilter) filters.get(3)).getShadows(), 1e-4);
        assertEquals(4400f, ((GPUImageWhiteBalanceFilter) filters.get(4)).getTemperature(), 1e-2);

        a.findViewById(R.id.ivchangetemperature).performClick();
        assertEquals("-3", label.getText().toString());
        int[] neutral = {0, 0, 0, 6, 0, 0, 6};
        for (int i = 0; i < tools.length; i++) {
            slide(a, tools[i], neutral[i]);
        }
        assertTrue(filter(a) instanceof GPUImageFilterGroup);
        list.getChildAt(0).performClick();
        assertTrue(filter(a) instanceof NoFilter);
    }

    @Test
    public void saveRewritesTheFileAndOpensSave() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] before = Files.readAllBytes(picture.toPath());
        EditFilter a = start(picture);
        shadowOf(a).clickMenuItem(R.id.menu_crop);
        idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Save.class.getName(), next.getComponent().getClassName());
        assertEquals(picture.getAbsolutePath(), next.getData().toString());
        assertFalse(Arrays.equals(before, Files.readAllBytes(picture.toPath())));
    }

    @Test
    public void saveWithoutPermissionRequestsItAndSavesOnGrant() {
        EditFilter a = start(picture);
        shadowOf(a).clickMenuItem(R.id.menu_crop);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        shadowOf(a).clearNextStartedActivities();

        a.onRequestPermissionsResult(102, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(102, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(Save.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingPictureShowsErrorAndBindsNothing() {
        EditFilter a = start(new File(picture.getParentFile(), "missing.jpg"));
        assertEquals(app.getString(R.string.saving_error_large), ShadowToast.getTextOfLatestToast());
        assertNull(((RecyclerView) a.findViewById(R.id.rvselect)).getAdapter());
    }

    @Test
    public void bannerOnlyWithConnectedNetwork() {
        ViewGroup banner = start(picture).findViewById(R.id.adView);
        assertTrue(banner.getChildAt(0) instanceof AdView);

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(AdHelper.canShowAds(app));
        banner = start(picture).findViewById(R.id.adView);
        assertEquals(0, banner.getChildCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sampledDecodeStaysWithinTwiceTheBound() throws Exception {
        writeJpeg(picture, 450, 300);
        Bitmap b = BitmapUtils.decodeSampledFile(app, new int[]{100, 100}, picture.getAbsolutePath());
        assertEquals(225, b.getWidth());
        assertEquals(150, b.getHeight());
        b = BitmapUtils.decodeSampledFile(app, new int[]{300, 300}, picture.getAbsolutePath());
        assertEquals(450, b.getWidth());
    }
}
