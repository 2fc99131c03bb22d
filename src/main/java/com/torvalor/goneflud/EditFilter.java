/*
 * Shows a decoded image in a GPU view and lets the user stack adjustments and one lookup-table
 * effect on it, then saves the rendered result as a JPEG and opens the Save screen. onCreate
 * decodes the intent's file into sourceBitmap and wires the toolbar buttons, the slider and the
 * effects list. Each adjustment button points currentAdjustment at one value field, and releasing
 * the slider stores into that field before applyFilter rebuilds a filter group from all of them.
 * Saving goes through the write-storage permission check and then SaveTask, which captures the
 * photo layout, writes the file and registers it with the media store. A banner is shown when
 * allowed, and an interstitial is shown before the Save screen when one has loaded.
 */
package com.torvalor.goneflud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.torvalor.goneflud.effects.EffectAdapter;
import com.torvalor.goneflud.imaging.BitmapScaler;
import com.torvalor.goneflud.imaging.BitmapUtils;
import com.torvalor.goneflud.util.AppState;
import com.torvalor.goneflud.util.DisplayUtils;
import com.torvalor.goneflud.util.NoFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

/**
 * Holds all editor state in fields shared by the click listeners, slider callbacks, menu handlers
 * and SaveTask. The save work itself runs in SaveTask.onPostExecute, on the main thread, not in
 * doInBackground.
 */
public class EditFilter extends PermissionActivity{
    /**
     * Screen width in pixels, read in onCreate before the bitmap scaling, setupSlider and the
     * layout listener use it for sizes and slider spacing.
     */
    private int screenWidth;
    /**
     * Tint for the toolbar title, back arrow, save icon and loader; read from the intent in
     * readIntentExtras before setupToolbar and the icon setup in onCreate use it.
     */
    private int toolbarWidgetColor;
    private String titleText;
    /**
     * Renders sourceBitmap through the current filter group; its GPUImage also produces the
     * filtered bitmap that saveFilteredImage copies into previewImage.
     */
    private GPUImageView gpuImageView;
    private TextView titleView;
    /**
     * Holds a bitmap only during saveFilteredImage, where it briefly shows the filtered image so
     * the photo layout's drawing cache captures it; the finally block clears it again.
     */
    private ImageView previewImage;
    private RelativeLayout backLayout;
    private RelativeLayout photoLayout;
    /**
     * The save item of the toolbar menu, assigned in onCreateOptionsMenu, so it is null until the
     * menu has been created; onKeyDown and onOptionsItemSelected reset its icon.
     */
    private MenuItem cropMenuItem;
    private Drawable doneIcon;
    private Drawable saveIcon;
    /**
     * Replaced each time loadEffectThumbnails' layout callback fires, and null until the effects
     * recycler has been laid out once.
     */
    private EffectAdapter effectAdapter;

    // effects
    private int exposureValue = 6;
    /**
     * Name of the chosen effect thumbnail; a name containing thumb_effect_00001, like this
     * default, means no lookup effect is applied.
     */
    private String selectedEffect = "thumb_effect_00001";
    /**
     * Every adjustment field stores a raw slider position from 0 to 12. Exposure and temperature
     * are neutral at 6 and displayed as progress minus 6; contrast, sharpen, highlight, shadow and
     * vignette are off at 0. applyFilter adds a filter only for a value away from its neutral
     * point.
     */
    private int contrastValue = 0;
    private int sharpenValue = 0;
    private int highlightValue = 0;
    private int shadowValue = 0;
    private int temperatureValue = 6;
    private int vignetteValue = 0;
    /**
     * Asset names listed from the effects folder, then replaced in loadEffectThumbnails by only
     * the thumb_ entries, each prefixed with effects/.
     */
    private String[] effectAssets;

    private RecyclerView effectsRecycler;
    private RelativeLayout sliderLayout;
    private SeekBar sliderBar;
    private TextView sliderValueView;
    /**
     * Decoded input image, no wider than screenWidth after onCreate; its width and height decide
     * how the photo area is sized.
     */
    private Bitmap sourceBitmap;
    /**
     * Decoded in onCreate and scaled to a square two fifths of the screen width, for example 432
     * by 432 on a 1080 pixel screen.
     */
    private Bitmap maskBitmap;
    private Animation slideDownAnim, slideUpAnim, fadeInAnim;
    private ImageView effectButton, exposureButton, contrastButton, sharpenButton, temperatureButton, highlightButton, shadowButton, vignetteButton;

    /**
     * Output file name written by saveFilteredImage inside the save directory, read from the
     * launching intent's extras.
     */
    String fileName;

    // state tracking
    private int selectedTool = 1;
    /**
     * Chooses what Back and the menu do. 0 is plain editing, where Back closes the screen and the
     * menu item saves; 1 or 2 make Back return to 0; 3 is an adjustment session whose values are
     * kept or rolled back against the backup fields. The handlers below set it back to 0.
     */
    private int panelState = 0;


    /**
     * Last committed adjustment values, equal to the field defaults at start. In panelState 3 the
     * menu save item copies current values here, while Back or another menu item copies them back
     * and re-renders.
     */
    private int contrastBackup = 0;
    private int exposureBackup = 6;
    private int highlightBackup = 0;
    private int shadowBackup = 0;
    private int temperatureBackup = 6;
    private int vignetteBackup = 0;
    /**
     * Which value the slider edits, in a numbering that differs from selectedTool: 1 exposure, 2
     * contrast, 3 sharpen, 4 highlight, 5 shadow, 6 temperature, 7 vignette, 0 none. The slider
     * listener, updateSliderTitle and updateSliderValue all branch on it.
     */
    private int currentAdjustment = 0;
    /**
     * When true, onPrepareOptionsMenu hides the save item and shows the loader instead. Starts
     * true, cleared by setupToolbar, set while SaveTask runs and cleared once it finishes.
     */
    private boolean cropDisabled = true;
    /**
     * Path returned by saveFilteredImage, empty when the save failed; the ad-closed listener reads
     * it later to open the Save screen.
     */
    private String savedPath;

    /**
     * Slider geometry computed in setupSlider and reused by updateSliderValue to place the value
     * label over the current step.
     */
    private int sliderCenter;
    private int sliderStep;
    private int thumbSize;

    /**
     * Created and loaded in onCreate; SaveTask shows it after a successful save if it has finished
     * loading.
     */
    InterstitialAd interstitialAd;

    /**
     * Registers an already written JPEG with the media store by its file path so gallery apps can
     * list it. saveFilteredImage catches and logs any failure from here without treating the save
     * as failed.
     */
    private void addToMediaStore(String savedPath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, savedPath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Starts the save only when write-storage permission is held. Otherwise it asks for it with
     * code 102, and onRequestPermissionsResult calls this method again once granted, which then
     * starts SaveTask; a denial does nothing more.
     */
    private void checkPermissionAndSave() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(R.string.permission_write_storage_rationale),
                    102);
        } else {
            new SaveTask().execute();
        }
    }


    /**
     * Used by the Back and menu handlers when they return to panelState 0.
     */
    private void setPhotoClickable(boolean enabled) {
        photoLayout.setClickable(enabled);
    }


    /**
     * Must run after effectAdapter exists, so loadEffectThumbnails calls it right after creating
     * the adapter. Selections whose name lacks thumb_effect_ are ignored; any other becomes
     * selectedEffect and is rendered at once.
     */
    private void setEffectSelectListener() {
        effectAdapter.setOnEffectSelectListener(new EffectAdapter.EffectSelectListener() {
            @Override
            public void onEffectSelected(View v, String effect) {
                if (effect.contains("thumb_effect_")) {
                    selectedEffect = effect;
                    applyFilter();
                }
            }
        });
    }



    /**
     * Rebuilds the whole chain from the current field values on every call, so changing one value
     * re-renders with all the others still applied. Filters are added in a fixed order: gamma,
     * contrast, sharpen, highlight/shadow, white balance, vignette, lookup. Any exception,
     * including one from decoding the lookup asset, is swallowed before setFilter, leaving the
     * view's filter as it was.
     */
    private void applyFilter() {
        try {
            // Records whether any filter was added; when none was, NoFilter is set instead of the
            // empty group.
            boolean effectApplied = false;
            GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
            if (exposureValue != 6) {
                effectApplied = true;
                // Exposure maps to gamma: val is the offset from the neutral 6, fIn is 1 + 0.1 ×
                // val and gamma is 2 - fIn. For example exposureValue 8 gives val 2, fIn 1.2 and
                // gamma 0.8, while exposureValue 0 gives gamma 1.6.
                int val = exposureValue - 6;
                float fIn = 1f + 0.1f * val;
                float fOut = 2 - fIn;
                GPUImageGammaFilter filter = new GPUImageGammaFilter();
                filter.setGamma(fOut);
                filterGroup.addFilter(filter);
            }
            if (contrastValue != 0) {
                effectApplied = true;
                // Contrast 1 to 12 maps to 1.1 to 2.2, so a value of 3 gives 1.3; zero skips the
                // filter.
                float fOut = 1f + 0.1f * contrastValue;
                GPUImageContrastFilter filter = new GPUImageContrastFilter();
                filter.setContrast(fOut);
                filterGroup.addFilter(filter);
            }
            if (sharpenValue != 0) {
                effectApplied = true;
                // Sharpness is a tenth of the slider value, so 5 gives 0.5 and 12 gives 1.2.
                float fOut = 0.1f * sharpenValue;
                GPUImageSharpenFilter filter = new GPUImageSharpenFilter();
                filter.setSharpness(fOut);
                filterGroup.addFilter(filter);
            }
            if (highlightValue != 0 || shadowValue != 0) {
                effectApplied = true;
                // Both values share one filter. Highlights start at 1 and drop 0.08 per step,
                // shadows rise 0.08 per step from 0; a slider value of 4 gives highlights 0.68 or
                // shadows 0.32, and 12 gives 0.04 or 0.96.
                float fHighlight = 1f - 0.08f * highlightValue;
                float fShadow = 0.08f * shadowValue;
                GPUImageHighlightShadowFilter filter = new GPUImageHighlightShadowFilter();
                filter.setHighlights(fHighlight);
                filter.setShadows(fShadow);
                filterGroup.addFilter(filter);
            }
            if (temperatureValue != 6) {
                effectApplied = true;
                // Around a base of 5000, steps above neutral move the temperature 400 each and
                // steps below move it 200 each. Value 9 gives 5000 + 400 × 3 = 6200; value 3 gives
                // 5000 - 200 × 3 = 4400.
                float multiplier = 200;
                if (temperatureValue > 6)
                    multiplier = 400;
                float fTemp = 5000.0f + multiplier * (temperatureValue - 6);
                GPUImageWhiteBalanceFilter filter = new GPUImageWhiteBalanceFilter();
                filter.setTemperature(fTemp);
                filterGroup.addFilter(filter);
            }
            if (vignetteValue != 0) {
                effectApplied = true;
                PointF pt = new PointF();
                pt.x = 0.5f;
                pt.y = 0.5f;
                // Centred black vignette starting 0.30 from the centre; its end distance shrinks
                // 0.01 per step, so value 10 ends at 0.90 and 12 at 0.88.
                GPUImageVignetteFilter filter = new GPUImageVignetteFilter(pt, new float[]{0.0f, 0.0f, 0.0f}, 0.30f, 1.0f - 0.01f * vignetteValue);
                filterGroup.addFilter(filter);
            }
            // Any effect other than thumb_effect_00001 loads a lookup table whose asset name comes
            // from the thumbnail name by dropping thumb_ and turning jpg into png, so a name like
            // effects/thumb_effect_00003.jpg becomes effects/effect_00003.png, decoded within a
            // 512 by 512 bound.
            if (!selectedEffect.contains("thumb_effect_00001")) {
                effectApplied = true;
                GPUImageLookupFilter filter = new GPUImageLookupFilter();
                Bitmap result = BitmapUtils.decodeSampledAsset(this, new int[]{512, 512},
                        selectedEffect.replace("thumb_", "").replace("jpg", "png"));
                filter.setBitmap(result);
                filterGroup.addFilter(filter);
            }

            if (effectApplied) {
                gpuImageView.setFilter(filterGroup);
                gpuImageView.requestRender();
            } else {
                gpuImageView.setFilter(new NoFilter());
                gpuImageView.requestRender();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Lists the effects asset folder, keeps only names containing thumb_ with an effects/ prefix,
     * and builds the adapter once the recycler has been laid out, because the adapter takes the
     * recycler's height, which is zero before layout. If listing throws while effectAssets is
     * still null, nothing else happens.
     */
    private void loadEffectThumbnails() {
        try {
            effectAssets = getAssets().list("effects");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (effectAssets != null) {
            List<String> thumbOnly = new ArrayList<>();
            for (String f : effectAssets) {
                if (f.contains("thumb_")) {
                    thumbOnly.add("effects/" + f);
                }
            }
            effectAssets = thumbOnly.toArray(new String[thumbOnly.size()]);

            effectsRecycler.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself on its first call, so each
                            // loadEffectThumbnails call builds one adapter; the branch picks the
                            // removal method available on the running API level.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                effectsRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                effectsRecycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            // The new adapter replaces any earlier one, which is why the select
                            // listener is attached again right after.
                            effectAdapter = new EffectAdapter(effectAssets, EditFilter.this, effectsRecycler.getHeight());
                            effectsRecycler.setAdapter(effectAdapter);
                            setEffectSelectListener();
                        }
                    });
        }
    }

    // Setup slider UI
    private void setupSlider() {
        // Dots are spaced for 13 positions, 0 to 12. On a 1080 pixel screen where 30dp is 90
        // pixels, dots are 30 pixels wide and 120 pixels down, the step is (1080 - 180) / 12 = 75,
        // and the dots run from 75 to 75 + 12 × 75 = 975. Any exception leaves the slider partly
        // set up with nothing shown to the user.
        try {
            int min, max;
            min = 0;
            max = 12;
            Bitmap sliderThumb = BitmapFactory.decodeResource(getResources(), R.drawable.slidersmall);
            thumbSize = DisplayUtils.dpToPx(EditFilter.this, 30);
            Drawable icon = new BitmapDrawable(getResources(),
                    BitmapScaler.scale(sliderThumb, thumbSize, thumbSize));
            sliderBar.setThumb(icon);

            int dotSize = thumbSize / 3;
            int topMargin = thumbSize + dotSize;
            sliderCenter = screenWidth / 2;
            sliderStep = (screenWidth - thumbSize * 2) / max;
            int leftMargin = thumbSize - dotSize / 2;

            for (int i = min; i < max + 1; i++) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dotSize, dotSize);
                params.setMargins(leftMargin, topMargin, 0, 0);
                ImageView dot = new ImageView(EditFilter.this);
                dot.setLayoutParams(params);
                dot.setImageBitmap(sliderThumb);
                sliderLayout.addView(dot);
                leftMargin += sliderStep;
            }
            // The dots were added after the bar, so the bar is raised to stay drawn above them.
            sliderBar.bringToFront();
            sliderBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A value is stored only when the finger lifts: the matching field is set, the
                    // label is placed and the whole filter chain is rebuilt once. With
                    // currentAdjustment 0 nothing is stored, but the filter is still rebuilt.
                    if (currentAdjustment == 1)
                        exposureValue = seekBar.getProgress();
                    else if (currentAdjustment == 2)
                        contrastValue = seekBar.getProgress();
                    else if (currentAdjustment == 3)
                        sharpenValue = seekBar.getProgress();
                    else if (currentAdjustment == 4)
                        highlightValue = seekBar.getProgress();
                    else if (currentAdjustment == 5)
                        shadowValue = seekBar.getProgress();
                    else if (currentAdjustment == 6)
                        temperatureValue = seekBar.getProgress();
                    else if (currentAdjustment == 7)
                        vignetteValue = seekBar.getProgress();
                    updateSliderValue(seekBar.getProgress());
                    applyFilter();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While dragging, only the label moves. Checking fromUser skips the calls
                    // caused by updateSliderValue's own setProgress, which would otherwise
                    // re-enter here.
                    if (fromUser) {
                        updateSliderValue(progress);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Uses a folder named after the app under the external Pictures directory when external
     * storage is mounted, a folder at the external root if building that path throws, and the
     * app's private files directory when storage is not mounted. The caller creates the folder.
     */
    private String getSaveDirectory() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                return Environment.getExternalStorageDirectory()
                        + File.separator + Environment.DIRECTORY_PICTURES
                        + File.separator + getString(R.string.app_name);
            } catch (Exception e) {
                return Environment.getExternalStorageDirectory()
                        + File.separator + getString(R.string.app_name);
            }
        }
        return getFilesDir() + File.separator + getString(R.string.app_name);
    }


    /**
     * Renders the filtered image on the GPU, places it in previewImage and captures photoLayout's
     * drawing cache, so the JPEG holds what that layout draws at its on-screen size rather than
     * sourceBitmap's size. Returns the written path, or an empty string on any failure, which
     * SaveTask reports as a saving error.
     */
    private String saveFilteredImage() {
        try {
            previewImage.setImageBitmap(gpuImageView.getGPUImage().getBitmapWithFilterApplied());
            photoLayout.setDrawingCacheEnabled(true);
            photoLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            Bitmap capturedBitmap = photoLayout.getDrawingCache();

            File outputDir = new File(getSaveDirectory());
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            String filePath = "";
            try {
                // The JPEG is encoded at quality 100 into memory and then written in one call; the
                // stream is closed even if the write throws.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                // A file with the same name is overwritten: createNewFile then returns false, but
                // the output stream still replaces its contents.
                File destination = new File(outputDir.getAbsolutePath() + File.separator + fileName);
                destination.createNewFile();

                FileOutputStream fos = new FileOutputStream(destination);
                try {
                    fos.write(baos.toByteArray());
                    fos.flush();
                } finally {
                    fos.close();
                }
                // Set only after the write succeeded, so any failure above leaves the returned
                // path empty.
                filePath = outputDir.getAbsolutePath() + File.separator + fileName;

                try {
                    addToMediaStore(filePath);
                } catch (Exception ex) {
                    Log.i("Photos to Collage", ex.getMessage());
                }
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            } finally {
                // Runs whether or not the write worked, so the drawing cache is turned off and the
                // preview bitmap is not kept after the save.
                photoLayout.setDrawingCacheEnabled(false);
                previewImage.setImageBitmap(null);
            }
            return filePath;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Hides the save item while saving and shows it again afterwards. doInBackground does no work
     * and its empty result is not used; onPostExecute does the save.
     */
    class SaveTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            cropDisabled = true;
        }

        @Override
        protected String doInBackground(Void... params) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty path means saveFilteredImage failed. Otherwise the user reaches the Save
            // screen with the saved file path as intent data, either directly or after the
            // interstitial closes.
            savedPath = saveFilteredImage();
            cropDisabled = false;
            if (savedPath.equals("")) {
                Toast.makeText(EditFilter.this, getString(R.string.saving_error), Toast.LENGTH_SHORT).show();
            } else {
                if (interstitialAd.isLoaded()) {
                    if (interstitialAd != null) {
                        interstitialAd.show();
                    }
                } else {
                    Intent in = new Intent()
                            .setClass(EditFilter.this, Save.class);
                    in.setData(Uri.parse(savedPath));
                    startActivity(in);
                }
                // The Save screen is also opened from this listener's onAdClosed() callback.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        Intent in = new Intent()
                                .setClass(EditFilter.this, Save.class);
                        in.setData(Uri.parse(savedPath));
                        startActivity(in);

                    }
                });
            }
        }
    }


    // Update slider title
    private void updateSliderTitle() {
        // Sets the toolbar title to the name of the adjustment selected by currentAdjustment; 0
        // leaves the title unchanged.
        try {
            if (currentAdjustment == 1)
                titleView.setText(getResources().getString(R.string.editexposure));
            else if (currentAdjustment == 2)
                titleView.setText(getResources().getString(R.string.editcontrast));
            else if (currentAdjustment == 3)
                titleView.setText(getResources().getString(R.string.editsharpen));
            else if (currentAdjustment == 4)
                titleView.setText(getResources().getString(R.string.edithightlightsave));
            else if (currentAdjustment == 5)
                titleView.setText(getResources().getString(R.string.editshadowsave));
            else if (currentAdjustment == 6)
                titleView.setText(getResources().getString(R.string.edittemperature));
            else if (currentAdjustment == 7)
                titleView.setText(getResources().getString(R.string.editvignette));
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Moves the bar, sets the label text and positions the label. Exposure and temperature show
     * progress minus 6, so 6 shows 0 and 0 shows -6, while the others show the raw value. The left
     * margin is sliderCenter - thumbSize + (progress - 6) × sliderStep: with the setupSlider
     * example, progress 6 gives 540 - 90 = 450, 12 gives 900 and 0 gives 0.
     */
    private void updateSliderValue(int progress) {
        try {
            sliderBar.setProgress(progress);
            if (currentAdjustment == 1)
                sliderValueView.setText(String.valueOf(progress - 6));
            else if (currentAdjustment == 2)
                sliderValueView.setText(String.valueOf(progress));
            else if (currentAdjustment == 3)
                sliderValueView.setText(String.valueOf(progress));
            else if (currentAdjustment == 4)
                sliderValueView.setText(String.valueOf(progress));
            else if (currentAdjustment == 5)
                sliderValueView.setText(String.valueOf(progress));
            else if (currentAdjustment == 6)
                sliderValueView.setText(String.valueOf(progress - 6));
            else if (currentAdjustment == 7)
                sliderValueView.setText(String.valueOf(progress));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sliderValueView.getLayoutParams();
            params.setMargins(sliderCenter - thumbSize + (progress - 6) * sliderStep, DisplayUtils.dpToPx(EditFilter.this, 5), 0, 0);
            sliderValueView.setLayoutParams(params);
        } catch (Exception e) {
        }
    }

    // Animate effects panel
    private void animateEffectsPanel(int state) {
        // State 0 slides the effects list out and hides it, state 1 slides it in and hides the
        // slider, and other values do nothing. Visibility changes at once and the animation plays
        // over it.
        switch (state) {
            case 0:
                effectsRecycler.startAnimation(slideDownAnim);
                effectsRecycler.setVisibility(View.GONE);
                break;

            case 1:
                effectsRecycler.startAnimation(slideUpAnim);
                sliderLayout.setVisibility(View.GONE);
                effectsRecycler.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    // Animate slider panel
    private void animateSliderPanel(int state) {
        // State 1 animates only when the slider is not already showing, so switching between
        // adjustment buttons leaves it in place; it also hides the effects list. State 0 slides
        // the slider out.
        switch (state) {
            case 0:
                sliderLayout.startAnimation(slideDownAnim);
                sliderLayout.setVisibility(View.GONE);
                break;
            case 1:
                if (sliderLayout.getVisibility() != View.VISIBLE) {
                    sliderLayout.startAnimation(slideUpAnim);
                    sliderLayout.setVisibility(View.VISIBLE);
                    effectsRecycler.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }


    // Highlight selected tool
    private void highlightToolbarIcon(int tool) {
        // Gives the chosen tool the highlight background and a fade-in and clears every other
        // button, in selectedTool's numbering: 1 effects, 2 exposure, 3 contrast, 4 sharpen, 5
        // temperature, 6 highlight, 7 shadow, 8 vignette. Other values, including 0, change
        // nothing, so a tool closed by a second tap keeps its highlight.
        switch (tool) {
            case 1:
                effectButton.startAnimation(fadeInAnim);
                effectButton.setBackgroundResource(R.drawable.selected_item_yellow);
                exposureButton.setBackgroundResource(0);
                contrastButton.setBackgroundResource(0);
                highlightButton.setBackgroundResource(0);
                shadowButton.setBackgroundResource(0);
                vignetteButton.setBackgroundResource(0);
                sharpenButton.setBackgroundResource(0);
                temperatureButton.setBackgroundResource(0);
                break;
            case 2:
                effectButton.setBackgroundResource(0);
                exposureButton.startAnimation(fadeInAnim);
                exposureButton.setBackgroundResource(R.drawable.selected_item_yellow);
                contrastButton.setBackgroundResource(0);
                highlightButton.setBackgroundResource(0);
                shadowButton.setBackgroundResource(0);
                vignetteButton.setBackgroundResource(0);
                sharpenButton.setBackgroundResource(0);
                temperatureButton.setBackgroundResource(0);
                break;
            case 3:
                effectButton.setBackgroundResource(0);
                exposureButton.setBackgroundResource(0);
                contrastButton.startAnimation(fadeInAnim);
                contrastButton.setBackgroundResource(R.drawable.selected_item_yellow);
                highlightButton.setBackgroundResource(0);
                shadowButton.setBackgroundResource(0);
                vignetteButton.setBackgroundResource(0);
                sharpenButton.setBackgroundResource(0);
                temperatureButton.setBackgroundResource(0);
                break;
            case 4:
                effectButton.setBackgroundResource(0);
                exposureButton.setBackgroundResource(0);
                contrastButton.setBackgroundResource(0);
                highlightButton.setBackgroundResource(0);
                shadowButton.setBackgroundResource(0);
                vignetteButton.setBackgroundResource(0);
                sharpenButton.startAnimation(fadeInAnim);
                sharpenButton.setBackgroundResource(R.drawable.selected_item_yellow);
                temperatureButton.setBackgroundResource(0);
                break;
            case 5:
                effectButton.setBackgroundResource(0);
                exposureButton.setBackgroundResource(0);
                contrastButton.setBackgroundResource(0);
                highlightButton.setBackgroundResource(0);
                shadowButton.setBackgroundResource(0);
                vignetteButton.setBackgroundResource(0);
                sharpenButton.setBackgroundResource(0);
                temperatureButton.startAnimation(fadeInAnim);
                temperatureButton.setBackgroundResource(R.drawable.selected_item_yellow);
                break;
            case 6:
                effectButton.setBackgroundResource(0);
                exposureButton.setBackgroundResource(0);
                contrastButton.setBackgroundResource(0);
                highlightButton.startAnimation(fadeInAnim);
                highlightButton.setBackgroundResource(R.drawable.selected_item_yellow);
                shadowButton.setBackgroundResource(0);
                vignetteButton.setBackgroundResource(0);
                sharpenButton.setBackgroundResource(0);
                temperatureButton.setBackgroundResource(0);
                break;
            case 7:
                effectButton.setBackgroundResource(0);
                exposureButton.setBackgroundResource(0);
                contrastButton.setBackgroundResource(0);
                highlightButton.setBackgroundResource(0);
                shadowButton.startAnimation(fadeInAnim);
                shadowButton.setBackgroundResource(R.drawable.selected_item_yellow);
                vignetteButton.setBackgroundResource(0);
                sharpenButton.setBackgroundResource(0);
                temperatureButton.setBackgroundResource(0);
                break;
            case 8:
                effectButton.setBackgroundResource(0);
                exposureButton.setBackgroundResource(0);
                contrastButton.setBackgroundResource(0);
                highlightButton.setBackgroundResource(0);
                shadowButton.setBackgroundResource(0);
                sharpenButton.setBackgroundResource(0);
                temperatureButton.setBackgroundResource(0);
                vignetteButton.startAnimation(fadeInAnim);
                vignetteButton.setBackgroundResource(R.drawable.selected_item_yellow);
                break;
            default:
                break;
        }
    }

    /**
     * Needs toolbarWidgetColor and titleText set first, which is why readIntentExtras calls it
     * last. Clearing cropDisabled here lets the save item show once the menu is prepared.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.drawable.bg_toolbar);
        toolbar.setTitleTextColor(toolbarWidgetColor);

        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setTextColor(toolbarWidgetColor);
        titleView.setText(titleText);

        Typeface font = Typeface.createFromAsset(getAssets(), AppState.defaultFontPath);
        titleView.setTypeface(font);

        // mutate gives this drawable its own state, so the tint does not reach other users of the
        // same resource.
        final Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.ic_back).mutate();
        backIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(backIcon);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        cropDisabled = false;
    }


    /**
     * Reads the toolbar colours and title from the intent; an empty or missing title falls back to
     * the edit photo string. onCreate calls it before reading screenWidth.
     */
    @SuppressLint("PrivateResource")
    private void readIntentExtras(Intent intent) {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, getResources().getDisplayMetrics());
        intent.getIntExtra("com.yalantis.ucrop.ToolbarColor", ContextCompat.getColor(this, R.color.appcolor));
        toolbarWidgetColor = intent.getIntExtra("com.yalantis.ucrop.UcropToolbarWidgetColor", ContextCompat.getColor(this, R.color.ucrop_color_toolbar_widget));
        titleText = intent.getStringExtra("com.yalantis.ucrop.UcropToolbarTitleText");
        titleText = !TextUtils.isEmpty(titleText) ? titleText : getResources().getString(R.string.editphoto);
        setupToolbar();
    }

    /**
     * The container is hidden when loading fails and made visible again from onAdLoaded().
     */
    public void showBannerAd(final RelativeLayout container, Context context) {
        // Each call creates a new AdView with the banner unit id from resources and adds it to the
        // container.
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.ads_bnr));
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        container.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                container.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Order matters: readIntentExtras must set toolbarWidgetColor before the icons are tinted,
     * screenWidth must be known before the bitmap is scaled and setupSlider runs, and the slider
     * views must be found before setupSlider. The image comes from the intent's data URI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quore_edit_effect);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // The interstitial starts loading here so it may be ready by the time a save finishes.
        interstitialAd = new InterstitialAd(EditFilter.this);
        interstitialAd.setAdUnitId(EditFilter.this.getString(R.string.ads_inter));
        interstitialAd.loadAd(adRequest);


        slideDownAnim = AnimationUtils.loadAnimation(this, R.anim.slidedown);
        slideUpAnim = AnimationUtils.loadAnimation(this, R.anim.slideup);
        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.from_middle);

        Intent intent = getIntent();
        readIntentExtras(intent);
        screenWidth = DisplayUtils.getScreenWidth(this);

        // The launching intent must carry extras; a missing filenomi value leaves fileName null.
        fileName = getIntent().getExtras().getString("filenomi");


        Uri inputUri = intent.getData();
        // Only the path part of the data URI is used, so the input has to be a URI whose path is a
        // readable file.
        String filePath = new File(inputUri.getPath()).getAbsolutePath();
        // Decoded within a 1440 by 1440 bound. If decoding gives null, a toast is shown, the screen
        // closes and the rest of onCreate does not run.
        sourceBitmap = BitmapUtils.decodeSampledFile(this, new int[]{1440, 1440}, filePath);

        if (sourceBitmap == null) {
            finish();
            try {
                Toast.makeText(this, getString(R.string.saving_error_large), Toast.LENGTH_SHORT).show();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Images wider than the screen are scaled to the screen width with the same aspect ratio:
        // a 1440 by 960 decode on a 1080 pixel screen becomes 1080 by 720.
        if (sourceBitmap.getWidth() > screenWidth) {
            sourceBitmap = BitmapScaler.scale(sourceBitmap,
                    screenWidth, screenWidth * sourceBitmap.getHeight() / sourceBitmap.getWidth());
        }

        // Each icon is mutated before tinting so its colour filter stays on this instance;
        // saveIcon is the one the menu item shows.
        doneIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_done);
        doneIcon.mutate();
        doneIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        saveIcon = ContextCompat.getDrawable(this, R.drawable.ic_save);
        saveIcon.mutate();
        saveIcon.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        backLayout = findViewById(R.id.rlback);
        photoLayout = findViewById(R.id.rlphoto);
        gpuImageView = findViewById(R.id.gpuview);
        gpuImageView.setImage(sourceBitmap);
        previewImage = findViewById(R.id.ivphoto);
        maskBitmap = BitmapUtils.decodeSampledResource(this, new int[]{300, 300},
                R.drawable.mask);
        maskBitmap = BitmapScaler.scale(maskBitmap, screenWidth * 2 / 5, screenWidth * 2 / 5);
        effectsRecycler = findViewById(R.id.rvselect);
        effectsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // The banner is requested only when AdHelper.canShowAds allows it for this context.
        if (AdHelper.canShowAds(getBaseContext())) {
            showBannerAd(findViewById(R.id.adView), this);
        }
        effectButton = findViewById(R.id.iceffect);
        // Tapping while another tool is active switches to effects, clears currentAdjustment and
        // reloads the thumbnails, which builds a new adapter. Tapping while effects is active sets
        // selectedTool to 0, slides the list away and tints the icon white. Since selectedTool
        // starts at 1, the first tap closes the list.
        effectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTool != 1) {
                    selectedTool = 1;
                    highlightToolbarIcon(selectedTool);
                    currentAdjustment = 0;
                    titleView.setText(getResources().getString(R.string.effects));
                    loadEffectThumbnails();
                    animateEffectsPanel(1);
                } else {
                    selectedTool = 0;
                    animateEffectsPanel(0);
                    effectButton.setColorFilter(ContextCompat.getColor(EditFilter.this, R.color.white));
                }
            }
        });
        // Set up seekbar
        exposureButton = findViewById(R.id.ivchangeexposure);
        contrastButton = findViewById(R.id.ivchangecontrast);
        sharpenButton = findViewById(R.id.ivchangesharpen);
        temperatureButton = findViewById(R.id.ivchangetemperature);
        highlightButton = findViewById(R.id.ivchangehighlight);
        shadowButton = findViewById(R.id.ivchangeshadow);
        vignetteButton = findViewById(R.id.ivchangevignette);
        sliderLayout = findViewById(R.id.rlslider);
        sliderBar = findViewById(R.id.sbslider);
        sliderValueView = findViewById(R.id.tvslider);
        setupSlider();

        // Every adjustment button follows this pattern: the first tap highlights it, shows the
        // slider and sets currentAdjustment before updateSliderValue and updateSliderTitle, which
        // both read it; tapping the active button again sets selectedTool to 0 and hides the
        // slider. Opening the slider does not change the stored value.
        exposureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTool != 2) {
                    selectedTool = 2;
                    highlightToolbarIcon(selectedTool);
                    animateSliderPanel(1);
                    currentAdjustment = 1;
                    updateSliderValue(exposureValue);
                    updateSliderTitle();
                } else {
                    selectedTool = 0;
                    animateSliderPanel(0);
                }
            }
        });

        contrastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTool != 3) {
                    selectedTool = 3;
                    highlightToolbarIcon(selectedTool);
                    animateSliderPanel(1);
                    currentAdjustment = 2;
                    updateSliderValue(contrastValue);
                    updateSliderTitle();
                } else {
                    selectedTool = 0;
                    animateSliderPanel(0);
                }
            }
        });

        // Sharpen is tool 4 in the toolbar numbering and adjustment 3 in the slider numbering.
        sharpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTool != 4) {
                    highlightToolbarIcon(4);
                    animateSliderPanel(1);
                    selectedTool = 4;
                    currentAdjustment = 3;
                    updateSliderValue(sharpenValue);
                    updateSliderTitle();
                } else {
                    selectedTool = 0;
                    animateSliderPanel(0);
                }
            }
        });

        // Temperature is tool 5 in the toolbar numbering but adjustment 6 in the slider numbering.
        temperatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTool != 5) {
                    animateSliderPanel(1);
                    selectedTool = 5;
                    highlightToolbarIcon(selectedTool);
                    currentAdjustment = 6;
                    updateSliderValue(temperatureValue);
                    updateSliderTitle();
                } else {
                    selectedTool = 0;
                    animateSliderPanel(0);
                }
            }
        });


        // Highlight is tool 6 in the toolbar numbering but adjustment 4 in the slider numbering.
        highlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTool != 6) {
                    selectedTool = 6;
                    animateSliderPanel(1);
                    highlightToolbarIcon(6);
                    currentAdjustment = 4;
                    updateSliderValue(highlightValue);
                    updateSliderTitle();
                } else {
                    selectedTool = 0;
                    animateSliderPanel(0);
                }
            }
        });

        // Shadow is tool 7 in the toolbar numbering but adjustment 5 in the slider numbering.
        shadowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTool != 7) {
                    selectedTool = 7;
                    highlightToolbarIcon(7);
                    animateSliderPanel(1);
                    currentAdjustment = 5;
                    updateSliderValue(shadowValue);
                    updateSliderTitle();
                } else {
                    selectedTool = 0;
                    animateSliderPanel(0);
                }
            }
        });


        // Vignette is tool 8 in the toolbar numbering but adjustment 7 in the slider numbering.
        vignetteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTool != 8) {
                    selectedTool = 8;
                    animateSliderPanel(1);
                    highlightToolbarIcon(8);
                    currentAdjustment = 7;
                    updateSliderValue(vignetteValue);
                    updateSliderTitle();
                } else {
                    selectedTool = 0;
                    animateSliderPanel(0);
                }
            }
        });

        // Runs once after the first layout, when backLayout's measured size is known, to fit the
        // photo area to the image's aspect ratio inside it. Portrait images get a 10dp top margin
        // taken out of the available height.
        backLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                backLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            else
                                backLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    backLayout.getMeasuredWidth(), backLayout.getMeasuredHeight()
                            );
                            int marginHeight = DisplayUtils.dpToPx(EditFilter.this, 10);
                            if (sourceBitmap.getHeight() > sourceBitmap.getWidth()) {
                                params = new RelativeLayout.LayoutParams(
                                        backLayout.getMeasuredWidth(), backLayout.getMeasuredHeight() - marginHeight
                                );
                                params.setMargins(0, marginHeight, 0, 0);
                            }
                            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            params.addRule(RelativeLayout.BELOW, R.id.toolbar);
                            backLayout.setLayoutParams(params);

                            // Landscape or square: fill the screen width unless the matching
                            // height exceeds the available height, in which case fit the height
                            // and narrow the width. A 1080 by 720 image in a 1500 pixel high area
                            // needs 1080 × 720 / 1080 = 720, which fits, so the area is 1080 by
                            // 720, centred vertically.
                            if (sourceBitmap.getWidth() >= sourceBitmap.getHeight()) {
                                if ((screenWidth * sourceBitmap.getHeight() / sourceBitmap.getWidth() > params.height)) {
                                    params = new RelativeLayout.LayoutParams(
                                            params.height * sourceBitmap.getWidth() / sourceBitmap.getHeight(), params.height
                                    );
                                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                    photoLayout.setLayoutParams(params);
                                } else {
                                    params = new RelativeLayout.LayoutParams(screenWidth, screenWidth * sourceBitmap.getHeight() / sourceBitmap.getWidth());
                                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                                    photoLayout.setLayoutParams(params);
                                }
                            } else {
                                // Portrait: fit the available height unless the matching width
                                // exceeds the screen. An 810 by 1440 image with 1470 pixels of
                                // height gives 1470 × 810 / 1440 = 826 wide, under 1080, so the
                                // area is 826 by 1470, centred horizontally.
                                if ((params.height * sourceBitmap.getWidth() / sourceBitmap.getHeight() > screenWidth)) {
                                    params = new RelativeLayout.LayoutParams(screenWidth, screenWidth * sourceBitmap.getHeight() / sourceBitmap.getWidth());
                                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                                    photoLayout.setLayoutParams(params);
                                } else {
                                    params = new RelativeLayout.LayoutParams(
                                            params.height * sourceBitmap.getWidth() / sourceBitmap.getHeight(), params.height
                                    );
                                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                    photoLayout.setLayoutParams(params);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Starts with the effects tool highlighted and its thumbnails loading, matching
        // selectedTool's initial value of 1.
        highlightToolbarIcon(1);
        loadEffectThumbnails();
    }

    /**
     * Tints the loader icon and starts its animation, and the cast requires that icon to be
     * Animatable. The save item is kept in cropMenuItem and shows the tinted save icon.
     */
    @SuppressLint("PrivateResource")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ucrop_menu_activity, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_loader);
        Drawable menuItemLoader = menuItem.getIcon();

        if (menuItemLoader != null) {
            try {
                menuItemLoader.mutate();
                menuItemLoader.setColorFilter(toolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
                menuItem.setIcon(menuItemLoader);
            } catch (IllegalStateException e) {
                Log.i("Photos to Collage", e.getMessage());
            }
            ((Animatable) menuItem.getIcon()).start();
        }

        cropMenuItem = menu.findItem(R.id.menu_crop);
        cropMenuItem.setIcon(saveIcon);
        return true;
    }

    @Override

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in panelState 0 finishes the screen and still passes the key to super. States 1 or
        // 2 return to state 0 and return false without calling super. State 3 restores the
        // adjustments from their backups, re-renders and shows the effects list again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (panelState == 0)
                finish();
            else {
                if (panelState == 1 || panelState == 2) {
                    panelState = 0;
                    titleView.setText(getResources().getString(R.string.editphoto));
                    setPhotoClickable(true);
                    cropMenuItem.setIcon(saveIcon);
                    return false;
                } else if (panelState == 3) {
                    exposureValue = exposureBackup;
                    contrastValue = contrastBackup;
                    highlightValue = highlightBackup;
                    shadowValue = sharpenValue = shadowBackup;
                    temperatureValue = temperatureBackup;
                    vignetteValue = vignetteBackup;

                    applyFilter();
                    panelState = 0;
                    currentAdjustment = 0;

                    effectsRecycler.setVisibility(View.VISIBLE);
                    sliderLayout.setVisibility(View.GONE);

                    titleView.setText(getResources().getString(R.string.editphoto));
                    setPhotoClickable(true);
                    cropMenuItem.setIcon(saveIcon);
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In panelState 0 the save item starts the permission check and save, and the home button
        // closes the screen. In state 3 the save item commits the current values to the backups
        // while any other item rolls them back and re-renders; both hide the slider and return to
        // state 0. cropMenuItem must exist by the time this runs.
        if (panelState == 0) {
            if (item.getItemId() == R.id.menu_crop) {
                checkPermissionAndSave();
            } else if (item.getItemId() == android.R.id.home) {
                finish();
            }
        } else if (panelState == 3) {
            if (item.getItemId() == R.id.menu_crop) {
                exposureBackup = exposureValue;
                contrastBackup = contrastValue;
                highlightBackup = highlightValue;
                shadowBackup = shadowValue;
                temperatureBackup = temperatureValue;
                vignetteBackup = vignetteValue;
            } else {
                exposureValue = exposureBackup;
                contrastValue = contrastBackup;
                highlightValue = highlightBackup;
                shadowValue = sharpenValue = shadowBackup;
                temperatureValue = temperatureBackup;
                vignetteValue = vignetteBackup;
                applyFilter();
            }
            effectsRecycler.setVisibility(View.VISIBLE);
            sliderLayout.setVisibility(View.GONE);
            panelState = 0;
            currentAdjustment = 0;
            titleView.setText(getResources().getString(R.string.editphoto));
            setPhotoClickable(true);
        }
        cropMenuItem.setIcon(saveIcon);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The save item and the loader are never shown together; cropDisabled picks one each time
        // the menu is prepared.
        menu.findItem(R.id.menu_crop).setVisible(!cropDisabled);
        menu.findItem(R.id.menu_loader).setVisible(cropDisabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only code 102, the storage request from checkPermissionAndSave, is handled here, and
        // running the check again then starts the save. Other codes go to the superclass.
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionAndSave();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
