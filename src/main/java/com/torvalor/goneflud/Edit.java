/*
 * Builds a photo editing screen: the photo named by the intent's data URI is decoded, shown
 * through a GPUImageView inside photoLayout, and the user stacks StickerView children on top of
 * it. The stickers are either image stickers taken from asset folders or text stickers drawn from
 * the AutofitTextView preview. dispatchTouchEvent looks at each tap before normal dispatch and
 * hands it to the topmost sticker under the finger, which leads to recoloring, selection or text
 * editing. The editMode field (0 for the normal view, 1 for text editing) decides what the back
 * key and the toolbar's menu item do, and hasEdits decides whether leaving asks to save. Saving
 * turns photoLayout's drawing cache into a JPEG, registers it in MediaStore, and then either opens
 * EditFilter or closes the screen. cropMenuItem is set in onCreateOptionsMenu, and the touch and
 * menu paths that change its icon depend on it.
 */
package com.torvalor.goneflud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.torvalor.goneflud.c.ColorAdapter;
import com.torvalor.goneflud.c.ColorGridAdapter;
import com.torvalor.goneflud.c.FontAdapter;
import com.torvalor.goneflud.c.StickerAdapter;
import com.torvalor.goneflud.imaging.BitmapScaler;
import com.torvalor.goneflud.imaging.BitmapUtils;
import com.torvalor.goneflud.util.AppState;
import com.torvalor.goneflud.util.DisplayUtils;
import com.torvalor.goneflud.e.StickerView;
import com.torvalor.goneflud.f.CategoryAdapter;
import com.torvalor.goneflud.f.CategoryListener;
import com.torvalor.goneflud.f.StickerCategory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import me.grantland.widget.AutofitTextView;

/**
 * Acts as the CategoryListener for the artist sticker dialog: onCategorySelected loads that
 * category's asset folder and title, and showArtistDialog calls it itself with 0 to fill the
 * dialog at once.
 */
public class Edit extends PermissionActivity implements CategoryListener {
    /**
     * Time of the first tap of a possible double tap, taken from System.currentTimeMillis in
     * milliseconds.
     */
    private long lastTapTime;
    /**
     * True after one tap on a sticker body. A second tap within 300 ms of lastTapTime clears it
     * and opens the text editor.
     */
    private boolean tapPending = false;
    /**
     * Is 1 while the stickerButton panel counts as open. It starts at 1, so the first click on
     * stickerButton takes the hide branch, and setStickerPanelVisible(0) then sets it to 0. The
     * next click shows the panel again.
     */
    private int currentTab = 1;
    /**
     * alignButton and circleButton keep their state in their view tags: align 1 is center, 2 is
     * left and 3 is right; circle 0 means no shadow and 1 means a white shadow.
     */
    private ImageView stickerButton, stickerTwoButton, textButton, circleButton, alignButton;
    private AutofitTextView textView;
    /**
     * photoLayout holds the GPU image, photoView and every sticker child. Its drawing cache is the
     * picture that saveEditedPhoto writes.
     */
    private RelativeLayout textEditLayout, backLayout, photoLayout;
    private RecyclerView stickerRecycler, fontRecycler, artistStickerRecycler;
    private Animation slideUpAnim, slideDownAnim, fromMiddleAnim;
    /**
     * sourceBitmap is the decoded photo, scaled in onCreate so that it is never wider than
     * screenWidth. The layout sizing works from its proportions.
     */
    private Bitmap sourceBitmap, maskBitmap;
    /**
     * Starts true so the loader item would show. setupToolbar sets it to false, and SaveImageTask
     * sets it to true before saving and back to false afterwards. onPrepareOptionsMenu reads it to
     * choose between the loader and the crop item.
     */
    private boolean isSaving = true;
    /**
     * Set on ACTION_DOWN when any sticker control or body was hit. ACTION_UP reads it to decide
     * whether to drop every sticker's focus.
     */
    private boolean stickerTouched;
    private EditText textInput;
    private ImageView photoView;
    private LinearLayout controlLayout;
    private int screenWidth;
    private GPUImageView gpuImageView;
    private Drawable doneIcon, nextIcon;
    /**
     * Set in onCreateOptionsMenu. It shows doneIcon while text editing and nextIcon otherwise.
     */
    private MenuItem cropMenuItem;
    private TextView toolbarTitleView, artistNameView;
    /**
     * Kept so that picking a sticker can close the dialog and its close button can dismiss it.
     */
    private AlertDialog artistDialog;
    private boolean saveAfterDialog;
    private int toolbarColor;
    private String toolbarTitle;
    private StickerAdapter stickerAdapter;
    private ColorGridAdapter colorGridAdapter;
    /**
     * Chooses which branch SaveImageTask.onPostExecute takes. The exit dialog's save button sets
     * it, and a failed save-and-exit clears it.
     */
    private boolean saveAndExit = false;
    /**
     * Becomes true once a sticker of any kind is added. While it is false, showExitConfirm
     * finishes at once without asking.
     */
    private boolean hasEdits = false;
    /**
     * Name of the last saved JPEG. It goes to EditFilter in the "filenomi" extra.
     */
    String savedFileName = "";
    /**
     * The text editor's current text, color string and font asset path. applyTextStyle writes
     * them, and they are copied into a text sticker when it is created or updated.
     */
    private String textContent, textColor, fontPath;
    /**
     * loadStickerSet and loadArtistStickers share stickerFiles and overwrite it, so it holds
     * whichever list was loaded last.
     */
    private String[] stickerFiles, fontFiles;
    private List<String> stickerCategoryNames;
    private List<StickerCategory> artistCategories;
    private String savedPath;
    /**
     * Used by the sticker recolor grid and by the text ColorAdapter. Each entry goes through
     * Color.parseColor, so each one must stay a #rrggbb string.
     */
    private String[] textColorPalette = new String[]{
            "#ffffff", "#d4d4d4", "#828282", "#515A5A", "#444444", "#000000", "#873600", "#9C640C", "#9A7D0A",
            "#1D8348", "#0E6655", "#1A5276", "#2980B9", "#5B2C6F", "#F08080", "#7B241C", "#CB4335",
            "#e60012", "#499157", "#f44444", "#d38f23", "#0099cc", "#f9d1fa", "#c3e2cc", "#50e3c2", "#f24c4c", "#ffa0f5", "#3ebde0",
            "#f8d9f7", "#e3ac55", "#00cc9e", "#cc5200", "#8b00cc", "#cc008b", "#a3cc00"
    };
    /**
     * Loaded in onCreate and shown from onBackPressed before the exit confirmation.
     */
    InterstitialAd interstitialAd;
    /**
     * 0 is the normal view and 1 is text editing. onKeyDown also handles 2.
     */
    private int editMode = 0;

    /**
     * Looks at touches before the views do, but only while the text editor is hidden. ACTION_DOWN
     * walks the stickers from the topmost child down and stops at the first one that claims the
     * touch. ACTION_UP drops every sticker's focus if no sticker was hit. The event is always
     * passed on to the superclass afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (textEditLayout.getVisibility() == View.GONE) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                stickerTouched = false;
                // Координаты относительно photoLayout
                int x = (int) ev.getX() - AppState.getViewX(photoLayout);
                int y = (int) ev.getY() - AppState.getViewY(photoLayout);
                // Итерируем с конца: последний добавленный стикер — сверху
                for (int i = photoLayout.getChildCount() - 1; i >= 0; i--) {
                    try {
                        if (photoLayout.getChildAt(i) instanceof StickerView) {
                            final StickerView st = (StickerView) photoLayout.getChildAt(i);
                            // Кнопки удаления и flip
                            if (st.hitDelete(x, y) && st.isFocusable() || st.hitFlip(x, y) && st.isFocusable()) {
                                // Marks the touch only, so that ACTION_UP keeps focus; nothing
                                // else happens here for these buttons. Each hit counts only on the
                                // focused sticker, because the condition groups as (delete and
                                // focused) or (flip and focused).
                                stickerTouched = true;
                                break;
                            }
                            // Кнопка редактирования
                            if (st.hitEdit(x, y) && st.isFocusable()) {
                                stickerTouched = true;
                                // A sticker whose text is empty gets the color palette in
                                // stickerRecycler. A sticker that has text opens the text editor
                                // filled with its settings.
                                if (st.getText().equals("")) {
                                    // Стикер без текста: палитра для перекраски
                                    colorGridAdapter = new ColorGridAdapter(textColorPalette, this,
                                            stickerRecycler.getHeight());
                                    stickerRecycler.setAdapter(colorGridAdapter);
                                    stickerRecycler.setVisibility(View.VISIBLE);
                                    colorGridAdapter.setOnColorPickListener(new ColorGridAdapter.OnColorPickListener() {
                                        @Override
                                        public void onColorPick(View view, String colorCode) {
                                            // Recolors the first child, in child order, that is a
                                            // focusable and colorable StickerView, and then stops.
                                            // A tap on the palette keeps that sticker focused
                                            // because of the ACTION_UP check below.
                                            for (int index = 0; index < photoLayout.getChildCount(); index++) {
                                                try {
                                                    if (photoLayout.getChildAt(index) instanceof StickerView
                                                            && ((StickerView) photoLayout.getChildAt(index)).isFocusable()
                                                            && ((StickerView) photoLayout.getChildAt(index)).isColorable()) {
                                                        ((StickerView) photoLayout.getChildAt(index))
                                                                .applyColor(Color.parseColor(colorCode));
                                                        return;
                                                    }
                                                } catch (Exception ignored) {}
                                            }
                                        }
                                    });
                                    // Leaves the child loop so that this sticker skips the text
                                    // editor set-up below.
                                    break;
                                }
                                // Marking the sticker as editing is how onOptionsItemSelected
                                // later finds it through isEditing and rewrites it, instead of
                                // adding a new text sticker.
                                toolbarTitleView.setText(getResources().getString(R.string.edittext));
                                editMode = 1;
                                st.setEdit(true);
                                cropMenuItem.setIcon(doneIcon);
                                textEditLayout.setVisibility(View.VISIBLE);
                                fontRecycler.setVisibility(View.GONE);
                                textInput.setVisibility(View.VISIBLE);
                                alignButton.setTag(st.getAlign());
                                textInput.requestFocus();
                                // The tags hold boxed ints, so equals compares the values 1, 2 and
                                // 3. Any other tag leaves both the gravity and the icon unchanged.
                                if (alignButton.getTag().equals(1)) {
                                    textView.setGravity(Gravity.CENTER);
                                    alignButton.setImageResource(R.drawable.iccentertextalignment);
                                } else if (alignButton.getTag().equals(2)) {
                                    textView.setGravity(Gravity.LEFT);
                                    alignButton.setImageResource(R.drawable.icalignleft);
                                } else if (alignButton.getTag().equals(3)) {
                                    textView.setGravity(Gravity.RIGHT);
                                    alignButton.setImageResource(R.drawable.icalignright);
                                }
                                circleButton.setTag(st.getCircle());
                                // Shadow 0 clears the shadow layer. Shadow 1 draws a white shadow
                                // with radius 1.6 and offset 4,4, the same values toggleTextShadow
                                // uses.
                                if (circleButton.getTag().equals(0)) {
                                    circleButton.setImageResource(R.drawable.iccircle);
                                    textView.setShadowLayer(0, 0, 0, Color.WHITE);
                                } else if (circleButton.getTag().equals(1)) {
                                    circleButton.setImageResource(R.drawable.iccirclepressed);
                                    textView.setShadowLayer(1.6f, 4, 4, Color.WHITE);
                                }
                                // Loads the sticker's stored color, font and text into the
                                // preview. Any empty value leaves the current one in place, as
                                // applyTextStyle does.
                                applyTextStyle(st.getColor(), st.getFont(), st.getText());
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                                break;
                            }
                            // Зона resize
                            if (st.hitResize(x, y) && st.isFocusable()) {
                                stickerTouched = true;
                                break;
                            }
                            // Тело стикера (double-tap + select)
                            if (st.getContentRect().contains(x, y)) {
                                stickerTouched = true;
                                // Selecting a sticker drops focus from all the others first, so
                                // the new one is the only sticker this code focuses. Stickers
                                // whose tag contains "balloons" are not brought to front and keep
                                // their place in the stacking order.
                                if (!st.isFocusable()) {
                                    clearStickerFocus();
                                    st.setFocusable(true);
                                    if (!st.getTag().toString().contains("balloons")) {
                                        st.bringToFront();
                                    }
                                }
                                // Double-tap detection
                                if (!tapPending) {
                                    tapPending = true;
                                    lastTapTime = System.currentTimeMillis();
                                } else if (System.currentTimeMillis() - lastTapTime <= 300) {
                                    tapPending = false;
                                    if (!st.getText().equals("")) {
                                        toolbarTitleView.setText(getResources().getString(R.string.edittext));
                                        editMode = 1;
                                        st.setEdit(true);
                                        cropMenuItem.setIcon(doneIcon);
                                        textEditLayout.setVisibility(View.VISIBLE);
                                        fontRecycler.setVisibility(View.GONE);
                                        textInput.setVisibility(View.VISIBLE);
                                        alignButton.setTag(st.getAlign());
                                        textInput.requestFocus();
                                        if (alignButton.getTag().equals(1)) {
                                            textView.setGravity(Gravity.CENTER);
                                            alignButton.setImageResource(R.drawable.iccentertextalignment);
                                        } else if (alignButton.getTag().equals(2)) {
                                            textView.setGravity(Gravity.LEFT);
                                            alignButton.setImageResource(R.drawable.icalignleft);
                                        } else if (alignButton.getTag().equals(3)) {
                                            textView.setGravity(Gravity.RIGHT);
                                            alignButton.setImageResource(R.drawable.icalignright);
                                        }
                                        circleButton.setTag(st.getCircle());
                                        if (circleButton.getTag().equals(0)) {
                                            circleButton.setImageResource(R.drawable.iccircle);
                                            textView.setShadowLayer(0, 0, 0, Color.WHITE);
                                        } else if (circleButton.getTag().equals(1)) {
                                            circleButton.setImageResource(R.drawable.iccirclepressed);
                                            textView.setShadowLayer(1.6f, 4, 4, Color.WHITE);
                                        }
                                        applyTextStyle(st.getColor(), st.getFont(), st.getText());
                                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                                .showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                } else {
                                    tapPending = true;
                                    lastTapTime = System.currentTimeMillis();
                                }
                                // The topmost sticker under the finger takes the tap.
                                break;
                            }
                        }
                    } catch (Exception e) { /* ignore */ }
                }
            }
            // The band runs the full screen width between stickerRecycler's top and bottom. For
            // example, a top of 1500 and a height of 200 covers y from 1500 to 1700.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                Rect r = new Rect(0, stickerRecycler.getTop(), screenWidth,
                        stickerRecycler.getTop() + stickerRecycler.getHeight());
                if (!stickerTouched) {
                    // A tap inside the band while the recolor grid is showing keeps focus, so that
                    // onColorPick can still find the focused sticker.
                    if (stickerRecycler.getAdapter() != colorGridAdapter || !r.contains((int) ev.getX(), (int) ev.getY())) {
                        clearStickerFocus();
                    }
                }
            }
        }
        // An exception thrown while the child views dispatch is swallowed, and the event is
        // reported as not handled.
        try { return super.dispatchTouchEvent(ev); }
        catch (Exception ex) { return false; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quore_edit);

        // The interstitial is requested here so that it may already be loaded when onBackPressed
        // runs.
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ads_inter));
        interstitialAd.loadAd(adRequest);

        slideDownAnim = AnimationUtils.loadAnimation(this, R.anim.slidedown);
        slideUpAnim = AnimationUtils.loadAnimation(this, R.anim.slideup);
        fromMiddleAnim = AnimationUtils.loadAnimation(this, R.anim.from_middle);

        Intent intent = getIntent();
        // Has to run before the icons are tinted, because it sets toolbarColor. Its setupToolbar
        // call also binds toolbarTitleView.
        applyIntentOptions(intent);

        screenWidth = DisplayUtils.getScreenWidth(this);
        // Decodes the file at the data URI's path, sampled toward 1440 by 1440. A null result
        // means the decode failed.
        sourceBitmap = BitmapUtils.decodeSampledFile(this, new int[]{1440, 1440},
                new File(intent.getData().getPath()).getAbsolutePath());

        // On a failed decode the screen closes and the method returns early, so no views are bound
        // and no listeners are set.
        if (sourceBitmap == null) {
            try {
                Toast.makeText(this, getString(R.string.saving_error_large), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
            return;
        } else if (sourceBitmap.getWidth() > screenWidth) {
            // Scales the width down to the screen and keeps the proportions. For example,
            // 1440x1080 with screenWidth 1080 becomes 1080 by 1080*1080/1440, which is 810.
            sourceBitmap = BitmapScaler.scale(sourceBitmap, screenWidth,
                    screenWidth * sourceBitmap.getHeight() / sourceBitmap.getWidth());
        }

        // Each icon is mutated before it is tinted, so the color filter stays on this drawable
        // instance.
        doneIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_done);
        doneIcon.mutate();
        doneIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_ATOP);
        nextIcon = ContextCompat.getDrawable(this, R.drawable.ic_next);
        nextIcon.mutate();
        nextIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_ATOP);

        backLayout = findViewById(R.id.rlback);
        photoLayout = findViewById(R.id.rlphoto);
        gpuImageView = findViewById(R.id.gpuview);
        gpuImageView.setImage(sourceBitmap);
        photoView = findViewById(R.id.ivphoto);
        maskBitmap = BitmapUtils.decodeSampledResource(this, new int[]{300, 300}, R.drawable.mask);
        // Scaled to a square two fifths of the screen width. A width of 1080 gives 432 by 432.
        maskBitmap = BitmapScaler.scale(maskBitmap, screenWidth * 2 / 5, screenWidth * 2 / 5);

        stickerRecycler = findViewById(R.id.rvselect);
        // Horizontal strip for the bottom sticker list. It is also used for the recolor grid.
        stickerRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // The banner is requested only when AdHelper.canShowAds allows it.
        if (AdHelper.canShowAds(getBaseContext())) {
            RelativeLayout bannerLayout = findViewById(R.id.adView);
            loadBannerAd(bannerLayout, this);
        }

        stickerButton = findViewById(R.id.ic_sticker);
        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the panel is marked closed, this click shows it, marks the button yellow and
                // reloads the artistitems list. Otherwise it hides the panel.
                if (currentTab != 1) {
                    currentTab = 1;
                    setStickerPanelVisible(1);
                    stickerButton.startAnimation(fromMiddleAnim);
                    stickerButton.setColorFilter(ContextCompat.getColor(Edit.this, R.color.yellow));
                    stickerTwoButton.setColorFilter(ContextCompat.getColor(Edit.this, R.color.white));
                    stickerTwoButton.setBackgroundResource(0);
                    toolbarTitleView.setText(getResources().getString(R.string.artist_name));
                    // Gives stickerRecycler a new adapter for the artistitems folder, which also
                    // replaces the recolor grid if that was showing.
                    loadArtistStickers();
                } else {
                    setStickerPanelVisible(0);
                    stickerButton.startAnimation(fromMiddleAnim);
                }
            }
        });

        stickerTwoButton = findViewById(R.id.ic_sticker_two);
        stickerTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the categorized sticker dialog and hides the bottom panel.
                showArtistDialog();
                setStickerPanelVisible(0);
            }
        });

        textButton = findViewById(R.id.ic_text);
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new text sticker. Because no sticker is flagged as editing, Done in
                // onOptionsItemSelected adds a new sticker instead of changing one. Alignment
                // resets to center and the shadow to off, and the preview becomes white in the
                // default font.
                editMode = 1;
                updateToolTabs(3);
                toolbarTitleView.setText(getResources().getString(R.string.addtext));
                stickerRecycler.setVisibility(View.GONE);
                textEditLayout.setVisibility(View.VISIBLE);
                fontRecycler.setVisibility(View.GONE);
                textInput.setVisibility(View.VISIBLE);
                textInput.requestFocus();
                textView.setText("");
                textInput.setText("");
                alignButton.setTag(1);
                alignButton.setImageResource(R.drawable.iccentertextalignment);
                circleButton.setTag(0);
                circleButton.setImageResource(R.drawable.iccircle);
                textView.setShadowLayer(0, 0, 0, Color.WHITE);
                // The tool buttons stay unclickable until onOptionsItemSelected or onKeyDown
                // leaves text editing.
                setToolsClickable(false);
                applyTextStyle("#ffffff", AppState.defaultFontPath, "");
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                cropMenuItem.setIcon(doneIcon);
            }
        });

        // Binds the text editor views and its buttons. dispatchTouchEvent and the text button both
        // use these, and the alignButton and circleButton fields are only set here.
        bindViews();
        updateToolTabs(1);
        loadArtistStickers();

        // Sizing needs backLayout's measured size, so it waits for the first layout pass. The
        // listener removes itself first so that it runs only once.
        backLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        backLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        backLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            backLayout.getMeasuredWidth(), backLayout.getMeasuredHeight());
                    // Portrait photos get a 10 dp gap below the toolbar, taken out of the
                    // container's height.
                    int m = DisplayUtils.dpToPx(Edit.this, 10);

                    if (sourceBitmap.getHeight() > sourceBitmap.getWidth()) {
                        params = new RelativeLayout.LayoutParams(
                                backLayout.getMeasuredWidth(), backLayout.getMeasuredHeight() - m);
                        params.setMargins(0, m, 0, 0);
                    }
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.addRule(RelativeLayout.BELOW, R.id.toolbar);
                    backLayout.setLayoutParams(params);

                    RelativeLayout.LayoutParams params2;
                    // Wide or square photos fit the screen width unless the resulting height
                    // exceeds the container; then they fit the height. For example, with
                    // screenWidth 1080 and a 1080x810 photo, a 1200 high container gives 1080x810
                    // centered vertically. A 700 high one gives 700*1080/810, which is 933, by
                    // 700.
                    if (sourceBitmap.getWidth() >= sourceBitmap.getHeight()) {
                        if (screenWidth * sourceBitmap.getHeight() / sourceBitmap.getWidth() > params.height) {
                            params2 = new RelativeLayout.LayoutParams(
                                    params.height * sourceBitmap.getWidth() / sourceBitmap.getHeight(), params.height);
                            params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            photoLayout.setLayoutParams(params2);
                        } else {
                            params2 = new RelativeLayout.LayoutParams(screenWidth,
                                    screenWidth * sourceBitmap.getHeight() / sourceBitmap.getWidth());
                            params2.addRule(RelativeLayout.CENTER_VERTICAL);
                            photoLayout.setLayoutParams(params2);
                        }
                    } else {
                        // Tall photos fit the container height unless the resulting width exceeds
                        // the screen. For example, an 810x1080 photo in a 1400 high container gets
                        // 1400*810/1080, which is 1050, by 1400, centered horizontally.
                        if (params.height * sourceBitmap.getWidth() / sourceBitmap.getHeight() > screenWidth) {
                            params2 = new RelativeLayout.LayoutParams(screenWidth,
                                    screenWidth * sourceBitmap.getHeight() / sourceBitmap.getWidth());
                            params2.addRule(RelativeLayout.CENTER_VERTICAL);
                            photoLayout.setLayoutParams(params2);
                        } else {
                            params2 = new RelativeLayout.LayoutParams(
                                    params.height * sourceBitmap.getWidth() / sourceBitmap.getHeight(), params.height);
                            params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            photoLayout.setLayoutParams(params2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds a StickerView built with the true flag that fills photoLayout between the top and
     * bottom of R.id.image. The full asset is found by removing "thumb_" from the thumbnail path
     * and is decoded toward 720 by 720. Its longer side is then scaled to half the screen width.
     * For example, 600x400 with screenWidth 1080 becomes 540 by 400*540/600, which is 360. The tag
     * keeps the path as given, thumb_ included.
     */
    private void addThumbSticker(String path) {
        StickerView st = new StickerView(this, true);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        lp.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoLayout.addView(st, lp);
        Bitmap b = BitmapUtils.decodeSampledAsset(this, new int[]{720, 720}, path.replace("thumb_", ""));
        Bitmap scaled;
        if (b.getWidth() >= b.getHeight()) {
            scaled = BitmapScaler.scale(b, screenWidth / 2, b.getHeight() * (screenWidth / 2) / b.getWidth());
        } else {
            scaled = BitmapScaler.scale(b, b.getWidth() * (screenWidth / 2) / b.getHeight(), screenWidth / 2);
        }
        st.setStickerBitmap(scaled, true);
        st.setTag(path);
    }

    /**
     * Adds a row that has only the file path and the JPEG MIME type, so the media index lists the
     * saved file.
     */
    private void addImageToMediaStore(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Same as addThumbSticker, but the StickerView is built with false and the decode bound is
     * 1024 by 1024. For a tall 400x800 asset with screenWidth 1080 the result is 400*540/800,
     * which is 270, by 540.
     */
    private void addImageSticker(String path) {
        StickerView st = new StickerView(this, false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        lp.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoLayout.addView(st, lp);
        Bitmap b = BitmapUtils.decodeSampledAsset(this, new int[]{1024, 1024}, path.replace("thumb_", ""));
        Bitmap scaled;
        if (b.getWidth() >= b.getHeight()) {
            scaled = BitmapScaler.scale(b, screenWidth / 2, b.getHeight() * (screenWidth / 2) / b.getWidth());
        } else {
            scaled = BitmapScaler.scale(b, b.getWidth() * (screenWidth / 2) / b.getHeight(), screenWidth / 2);
        }
        st.setStickerBitmap(scaled, true);
        st.setTag(path);
    }

    /**
     * Wraps the rendered preview in a new StickerView tagged "text". It stores the current text,
     * color, font, alignment tag and shadow tag, which dispatchTouchEvent reads back when the
     * sticker is edited again.
     */
    private void addTextSticker(Bitmap b) {
        StickerView st = new StickerView(this, true);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        lp.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        photoLayout.addView(st, lp);
        st.setStickerBitmap(b, true);
        st.setTag("text");
        st.setColor(textColor);
        st.setFont(fontPath);
        st.setText(textContent);
        st.setAlign((Integer) alignButton.getTag());
        st.setCircle((Integer) circleButton.getTag());
        // A text sticker is an edit too, so leaving the screen asks to save it.
        hasEdits = true;
    }

    /**
     * doInBackground does no work and returns an empty string. The actual save runs in
     * onPostExecute on the main thread, after onPreExecute has set isSaving.
     */
    class SaveImageTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // Normal save from the Next item: on success EditFilter opens with the file path as
            // its data URI and the file name as an extra. The edit screen stays open behind it.
            if (!saveAndExit) {
                savedPath = saveEditedPhoto();
                isSaving = false;
                if (TextUtils.isEmpty(savedPath)) {
                    Toast.makeText(Edit.this,
                            Edit.this.getString(R.string.saving_error), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = (new Intent()).setClass(Edit.this, EditFilter.class);
                    intent.setData(Uri.parse(savedPath));
                    intent.putExtra("filenomi", savedFileName);
                    startActivity(intent);
                }
            } else {
                // A save-and-exit save, started from the exit dialog, closes the screen instead of
                // opening EditFilter. A failed one keeps the screen and the edits, and Next opens
                // EditFilter again.
                savedPath = saveEditedPhoto();
                isSaving = false;
                if (TextUtils.isEmpty(savedPath)) {
                    saveAndExit = false;
                    Toast.makeText(Edit.this,
                            Edit.this.getString(R.string.saving_error), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(Edit.this,
                            Edit.this.getString(R.string.saving_succes), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            isSaving = true;
        }
    }

    /**
     * Request code 102 is the one onRequestPermissionsResult watches. When the grant arrives, that
     * method calls this one again, which now starts the task. A denial does nothing, and
     * saveAndExit keeps whatever the exit dialog set.
     */
    private void checkPermissionAndSave() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(R.string.permission_write_storage_rationale),
                    102);
        } else {
            new SaveImageTask().execute();
        }
    }

    /**
     * Locks or unlocks the three tool buttons together.
     */
    private void setToolsClickable(boolean clickable) {
        stickerButton.setClickable(clickable);
        textButton.setClickable(clickable);
        stickerTwoButton.setClickable(clickable);
    }

    /**
     * Lists the fonts asset folder and prefixes each entry so that Typeface.createFromAsset can
     * open it. If the listing throws, the previously loaded array is used again. A picked font
     * changes only the typeface, because the color and text arguments are empty.
     */
    private void loadFontList() {
        try {
            fontFiles = getAssets().list("fonts");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fontFiles != null) {
            for (int i = 0; i < fontFiles.length; i++) {
                fontFiles[i] = "fonts/" + fontFiles[i];
            }
            FontAdapter adapter = new FontAdapter(fontFiles, this);
            fontRecycler.setAdapter(adapter);
            adapter.setOnFontClickListener(new FontAdapter.OnFontClickListener() {
                @Override
                public void onFontClick(View view, String assetPath) {
                    applyTextStyle("", assetPath, "");
                }
            });
        }
    }

    /**
     * An empty argument means "leave unchanged". For example, applyTextStyle("", "fonts/x.ttf",
     * "") changes only the font. An empty text therefore never clears the preview, which is why
     * the text button empties it separately first. The color must be a string Color.parseColor
     * accepts.
     */
    private void applyTextStyle(String color, String assetPath, String text) {
        if (!text.equals("")) {
            textView.setText(text);
            textInput.setText(text);
            textContent = text;
        }
        if (!color.equals("")) {
            textView.setTextColor(Color.parseColor(color));
            textColor = color;
        }
        if (!assetPath.equals("")) {
            Typeface tf = Typeface.createFromAsset(getAssets(), assetPath);
            textView.setTypeface(tf);
            fontPath = assetPath;
        }
    }

    /**
     * Lists the folder "stickers_" plus i, prefixes every entry with it, and shows them in the
     * dialog's grid. artistStickerRecycler is bound only in showArtistDialog, so this must follow
     * that call. Category position 0 maps to stickers_1.
     */
    private void loadStickerSet(int i) {
        try {
            stickerFiles = getAssets().list("stickers_" + i);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (stickerFiles != null) {
            List<String> paths = new ArrayList<>();
            for (String assetPath : stickerFiles) {
                paths.add("stickers_" + i + "/" + assetPath);
            }
            // The new adapter replaces stickerAdapter, and setStickerItemListener attaches to
            // whichever adapter was created last.
            stickerFiles = paths.toArray(new String[paths.size()]);
            stickerAdapter = new StickerAdapter(stickerFiles, this);
            artistStickerRecycler.setAdapter(stickerAdapter);
            setStickerItemListener();
        }
    }

    /**
     * Fills the bottom stickerRecycler with the artistitems asset folder, with each name prefixed
     * by its folder.
     */
    private void loadArtistStickers() {
        try {
            stickerFiles = getAssets().list("artistitems");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (stickerFiles != null) {
            List<String> paths = new ArrayList<>();
            for (String fileName : stickerFiles) {
                if (fileName.contains("")) {
                    paths.add("artistitems/" + fileName);
                }
            }
            stickerFiles = paths.toArray(new String[paths.size()]);
            stickerAdapter = new StickerAdapter(stickerFiles, this);
            stickerRecycler.setAdapter(stickerAdapter);
            setStickerItemListener();
        }
    }

    /**
     * Uses Pictures/<app name> on external storage when it is mounted, and otherwise a folder of
     * the same name under the app's private files directory.
     */
    private String getSaveDirectory() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                return Environment.getExternalStorageDirectory() + File.separator
                        + "Pictures" + File.separator + getString(R.string.app_name);
            } catch (Exception e) {
                return Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name);
            }
        }
        return getFilesDir() + File.separator + getString(R.string.app_name);
    }

    /**
     * Clears the editing flag on every sticker, so a later Done adds a new text sticker instead of
     * overwriting an old one.
     */
    private void clearStickerEditing() {
        for (int i = 0; i < photoLayout.getChildCount(); i++) {
            try {
                if (photoLayout.getChildAt(i) instanceof StickerView) {
                    ((StickerView) photoLayout.getChildAt(i)).setEdit(false);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Drops focus from every sticker, which hides their controls and stops them from taking
     * recolors.
     */
    private void clearStickerFocus() {
        for (int i = 0; i < photoLayout.getChildCount(); i++) {
            try {
                if (photoLayout.getChildAt(i) instanceof StickerView) {
                    photoLayout.getChildAt(i).setFocusable(false);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Copies the filtered GPU image into photoView, so the photo becomes an ImageView inside
     * photoLayout before its drawing cache is read. The cache is encoded as a JPEG at quality 100.
     * Returns the file path on success, an empty string when the set-up or the outer step fails,
     * and null after a Throwable that is not an Exception. Callers use TextUtils.isEmpty, which
     * treats null and empty alike.
     */
    private String saveEditedPhoto() {
        FileOutputStream out;
        String filePath = "";
        Bitmap bitmap;
        String imageFileName;
        File directory;
        try {
            photoView.setImageBitmap(gpuImageView.getGPUImage().getBitmapWithFilterApplied());
            photoLayout.setDrawingCacheEnabled(true);
            photoLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            bitmap = photoLayout.getDrawingCache();
            // The file name is an eight-digit date, then the current millisecond clock, then .jpg.
            // This keeps two saves within the same day apart.
            String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
            imageFileName = date + String.valueOf(System.currentTimeMillis()) + ".jpg";
            savedFileName = imageFileName;
            directory = new File(getSaveDirectory());
            if (!directory.exists()) {
                directory.mkdirs();
            }
        } catch (Exception e) {
            return "";
        }
        try {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The whole image is encoded in memory before the file is created, so a failed
                // encode leaves no empty file behind.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapData = bos.toByteArray();
                File file = new File(directory.getAbsolutePath() + File.separator + imageFileName);
                file.createNewFile();
                out = new FileOutputStream(file);
                try {
                    out.write(bitmapData);
                    out.flush();
                } finally {
                    out.close();
                }
                filePath = directory.getAbsolutePath() + File.separator + imageFileName;
                try {
                    // A failure to register the image with MediaStore is ignored, and the path is
                    // still returned.
                    addImageToMediaStore(filePath);
                } catch (Exception ignored) {}
                photoLayout.setDrawingCacheEnabled(false);
                photoView.setImageBitmap(null);
                return filePath;
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
                return filePath;
            } catch (Throwable t) {
                // Ошибки вроде нехватки памяти: снимаем кэш и возвращаем null
                photoLayout.setDrawingCacheEnabled(false);
                photoView.setImageBitmap(null);
                return null;
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Steps center, then left, then right, then back to center. The tag values 1, 2 and 3 are what
     * StickerView.setAlign stores.
     */
    private void cycleTextAlignment() {
        if (alignButton.getTag().equals(1)) {
            textView.setGravity(Gravity.LEFT);
            alignButton.setImageResource(R.drawable.icalignleft);
            alignButton.setTag(2);
        } else if (alignButton.getTag().equals(2)) {
            textView.setGravity(Gravity.RIGHT);
            alignButton.setImageResource(R.drawable.icalignright);
            alignButton.setTag(3);
        } else if (alignButton.getTag().equals(3)) {
            textView.setGravity(Gravity.CENTER);
            alignButton.setImageResource(R.drawable.iccentertextalignment);
            alignButton.setTag(1);
        }
    }

    /**
     * Switches between tag 0 with no shadow and tag 1 with a white shadow of radius 1.6 offset by
     * 4,4.
     */
    private void toggleTextShadow() {
        if (circleButton.getTag().equals(0)) {
            circleButton.setImageResource(R.drawable.iccirclepressed);
            circleButton.setTag(1);
            textView.setShadowLayer(1.6f, 4, 4, Color.WHITE);
        } else if (circleButton.getTag().equals(1)) {
            circleButton.setTag(0);
            circleButton.setImageResource(R.drawable.iccircle);
            textView.setShadowLayer(0, 0, 0, Color.WHITE);
        }
    }

    /**
     * Clicks are ignored while the text editor is open. The folder name in the path picks the
     * sticker kind: gradientsmokes, artistitems and stickers_N paths become image stickers, while
     * texts and colorsmokes paths become thumbnail stickers. Any click sets hasEdits, even one
     * whose path matches no folder, and then hides the panel and closes the dialog.
     */
    private void setStickerItemListener() {
        stickerAdapter.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onStickerClick(View view, String path) {
                if (textEditLayout.getVisibility() != View.GONE) { return; }
                if (path.contains("gradientsmokes") || path.contains("artistitems") || path.contains("stickers")) {
                    addImageSticker(path);
                } else if (path.contains("texts") || path.contains("colorsmokes")) {
                    addThumbSticker(path);
                }
                hasEdits = true;
                setStickerPanelVisible(0);
                if (artistDialog != null && artistDialog.isShowing()) {
                    artistDialog.dismiss();
                }
            }
        });
    }

    /**
     * 1 slides the panel up. Any other value slides it down, marks it closed and turns both
     * sticker buttons white.
     */
    private void setStickerPanelVisible(int visibility) {
        if (visibility == 1) {
            stickerRecycler.startAnimation(slideUpAnim);
            stickerRecycler.setVisibility(View.VISIBLE);
        } else {
            stickerRecycler.startAnimation(slideDownAnim);
            stickerRecycler.setVisibility(View.GONE);
            currentTab = 0;
            updateToolTabs(3);
        }
    }

    /**
     * 1 marks stickerButton yellow and stickerTwoButton white. 2 moves the highlight background to
     * stickerTwoButton. 3 makes both white and marks the panel closed. Other values do nothing.
     */
    private void updateToolTabs(int position) {
        if (position == 1) {
            stickerButton.setColorFilter(ContextCompat.getColor(Edit.this, R.color.yellow));
            stickerTwoButton.setColorFilter(ContextCompat.getColor(Edit.this, R.color.white));
        } else if (position == 2) {
            stickerButton.setBackgroundResource(0);
            stickerTwoButton.setBackgroundResource(R.drawable.selected_item_yellow);
        } else if (position == 3) {
            stickerButton.setColorFilter(ContextCompat.getColor(Edit.this, R.color.white));
            stickerTwoButton.setColorFilter(ContextCompat.getColor(Edit.this, R.color.white));
            currentTab = 0;
        }
    }

    /**
     * Tints the toolbar title, text and close icon with toolbarColor and uses the default asset
     * font. Setting isSaving to false here makes the first menu show the crop item instead of the
     * loader.
     */
    private void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.drawable.bg_toolbar);
        toolbar.setTitleTextColor(toolbarColor);
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitleView.setTextColor(toolbarColor);
        toolbarTitleView.setText(toolbarTitle);
        Typeface tf = Typeface.createFromAsset(getAssets(), AppState.defaultFontPath);
        toolbarTitleView.setTypeface(tf);
        Drawable toolbarCrossDrawable = ContextCompat.getDrawable(this, R.drawable.ic_close).mutate();
        toolbarCrossDrawable.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(toolbarCrossDrawable);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        isSaving = false;
    }

    /**
     * Reads extras with ucrop-prefixed keys: the widget color becomes toolbarColor, and an empty
     * or missing title falls back to the editphoto string. It ends by building the toolbar.
     */
    @SuppressLint("PrivateResource")
    private void applyIntentOptions(Intent intent) {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        intent.getIntExtra("com.yalantis.ucrop.ToolbarColor",
                ContextCompat.getColor(this, R.color.appcolor));
        toolbarColor = intent.getIntExtra("com.yalantis.ucrop.UcropToolbarWidgetColor",
                ContextCompat.getColor(this, R.color.ucrop_color_toolbar_widget));
        toolbarTitle = intent.getStringExtra("com.yalantis.ucrop.UcropToolbarTitleText");
        toolbarTitle = !TextUtils.isEmpty(toolbarTitle) ? toolbarTitle : getResources().getString(R.string.editphoto);
        setupToolbar();
    }

    /**
     * With edits present, a bottom sheet offers three buttons. The red one finishes without
     * saving, the second saves and then finishes, and the last only closes the sheet. Without
     * edits the screen finishes at once.
     */
    private void showExitConfirm() {
        if (hasEdits) {
            CFAlertDialog.Builder dialog = new CFAlertDialog.Builder(Edit.this);
            dialog.setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET);
            dialog.setMessage("Хотите сохранить изменение?\n");
            dialog.addButton("НЕТ", -1, getResources().getColor(R.color.red),
                    CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    });
            dialog.addButton("ДА", -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            saveAfterDialog = true;
                            // Makes SaveImageTask finish the screen after a successful save
                            // instead of opening EditFilter.
                            saveAndExit = true;
                            checkPermissionAndSave();
                        }
                    });
            dialog.addButton("ОТМЕНА", -1, -1, CFAlertDialog.CFAlertActionStyle.DEFAULT, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            dialog.show();
        } else {
            finish();
        }
    }

    /**
     * Inflates a new dialog on every call. It lists eight categories whose names match
     * setArtistTitle's list in the same order, and shows stickers in a four-column grid.
     * onCategorySelected(0) runs after artistStickerRecycler and artistNameView are bound, so the
     * first category fills the grid and the title.
     */
    private void showArtistDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(Edit.this, R.style.mydialog);
        View view = getLayoutInflater().inflate(R.layout.fragment_stickers, null);
        builder.setView(view);
        artistNameView = view.findViewById(R.id.tv_artist_name);
        RecyclerView categoryRecycler = view.findViewById(R.id.rcv_artists);
        artistStickerRecycler = view.findViewById(R.id.rcv_artis_selfies);
        ImageView closeBtn = view.findViewById(R.id.dialog_close);
        artistCategories = new ArrayList<>();
        artistCategories.add(new StickerCategory("Эмодзи", R.drawable.stc1));
        artistCategories.add(new StickerCategory("Любовь", R.drawable.stc2));
        artistCategories.add(new StickerCategory("Пары", R.drawable.stc3));
        artistCategories.add(new StickerCategory("Игрушки", R.drawable.stc4));
        artistCategories.add(new StickerCategory("Маски", R.drawable.stc5));
        artistCategories.add(new StickerCategory("Комиксы", R.drawable.stc6));
        artistCategories.add(new StickerCategory("Еда", R.drawable.stc7));
        artistCategories.add(new StickerCategory("Разное", R.drawable.stc8));
        categoryRecycler.setLayoutManager(new LinearLayoutManager(this));
        categoryRecycler.setAdapter(new CategoryAdapter(artistCategories, this));
        artistStickerRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        artistDialog = builder.show();
        onCategorySelected(0);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                artistDialog.dismiss();
            }
        });
    }

    private void bindViews() {
        textEditLayout = findViewById(R.id.rltext);
        fontRecycler = findViewById(R.id.rvtext);
        textView = findViewById(R.id.afltext);
        textInput = findViewById(R.id.edtext);
        ImageView changeTextButton = findViewById(R.id.ivchangetext);
        changeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontRecycler.setVisibility(View.GONE);
                textInput.setVisibility(View.VISIBLE);
                textInput.requestFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // The preview mirrors each edit of the input. The preview, not the input, is what gets
        // rasterized into the sticker.
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textView.setText(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        ImageView changeFontButton = findViewById(R.id.ivchangefont);
        changeFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The font button and the color button share fontRecycler and swap its adapter,
                // hiding the text input and the keyboard while the list shows.
                fontRecycler.setVisibility(View.VISIBLE);
                textInput.setVisibility(View.GONE);
                hideKeyboard(textInput);
                fontRecycler.setLayoutManager(new LinearLayoutManager(Edit.this, LinearLayoutManager.HORIZONTAL, false));
                loadFontList();
            }
        });
        ImageView changeColorButton = findViewById(R.id.ivchangecolor);
        changeColorButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                fontRecycler.setVisibility(View.VISIBLE);
                textInput.setVisibility(View.GONE);
                hideKeyboard(textInput);
                fontRecycler.setLayoutManager(new LinearLayoutManager(Edit.this, LinearLayoutManager.HORIZONTAL, false));
                ColorAdapter colorAdapter = new ColorAdapter(textColorPalette, Edit.this);
                fontRecycler.setAdapter(colorAdapter);
                colorAdapter.setOnColorClickListener(new ColorAdapter.OnColorClickListener() {
                    @Override
                    public void onColorClick(View view, String colorCode) {
                        applyTextStyle(colorCode, "", "");
                    }
                });
            }
        });
        alignButton = findViewById(R.id.ivalign);
        alignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleTextAlignment();
            }
        });
        circleButton = findViewById(R.id.ivcircle);
        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTextShadow();
            }
        });
        controlLayout = findViewById(R.id.llcontrol);
    }

    /**
     * Hides the soft keyboard using the field's window token.
     */
    protected void hideKeyboard(EditText editText) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The ad container becomes visible only once the ad loads and is hidden again if loading
     * fails.
     */
    public void loadBannerAd(final RelativeLayout bannerLayout, Context context) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.ads_bnr));
        adView.loadAd(new AdRequest.Builder().build());
        bannerLayout.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerLayout.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
            @Override
            public void onAdFailedToLoad(int i) {
                bannerLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * position is 1-based: onCategorySelected passes position + 1, and the list is read at
     * position - 1, so category 0 shows the first name.
     */
    public void setArtistTitle(int position) {
        stickerCategoryNames = new ArrayList<>();
        stickerCategoryNames.add("Эмодзи");
        stickerCategoryNames.add("Любовь");
        stickerCategoryNames.add("Пары");
        stickerCategoryNames.add("Игрушки");
        stickerCategoryNames.add("Маски");
        stickerCategoryNames.add("Комиксы");
        stickerCategoryNames.add("Еда");
        stickerCategoryNames.add("Разное");
        artistNameView.setText(stickerCategoryNames.get(position - 1));
    }

    /**
     * Loads the folder stickers_(position + 1) and the matching title together.
     */
    @Override
    public void onCategorySelected(int position) {
        loadStickerSet(position + 1);
        setArtistTitle(position + 1);
    }

    /**
     * If an interstitial is loaded it shows first, and the listener attached right after calls
     * showExitConfirm when the ad is closed. Otherwise the exit confirmation shows at once.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAd.isLoaded() && interstitialAd != null) {
            interstitialAd.show();
        } else {
            showExitConfirm();
        }
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                showExitConfirm();
            }
        });
    }

    /**
     * Tints the loader icon and starts its animation. cropMenuItem starts with nextIcon because
     * the screen opens outside text editing.
     */
    @SuppressLint("PrivateResource")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ucrop_menu_activity, menu);
        MenuItem menuItemLoader = menu.findItem(R.id.menu_loader);
        Drawable menuItemLoaderIcon = menuItemLoader.getIcon();
        if (menuItemLoaderIcon != null) {
            try {
                menuItemLoaderIcon.mutate();
                menuItemLoaderIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_ATOP);
                menuItemLoader.setIcon(menuItemLoaderIcon);
            } catch (IllegalStateException e) {}
            ((Animatable) menuItemLoader.getIcon()).start();
        }
        cropMenuItem = menu.findItem(R.id.menu_crop);
        cropMenuItem.setIcon(nextIcon);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editMode == 0) {
                // The key is consumed here, so the superclass does not call onBackPressed again
                // on key up.
                onBackPressed();
                return true;
            } else if (editMode == 1) {
                // Leaving text editing with the back key drops the editing flags, so any sticker
                // being edited keeps its old text and bitmap.
                clearStickerEditing();
                editMode = 0;
                textEditLayout.setVisibility(View.GONE);
                toolbarTitleView.setText(getResources().getString(R.string.editphoto));
                setToolsClickable(true);
                cropMenuItem.setIcon(nextIcon);
                return false;
            } else if (editMode == 2) {
                // Resets the title, tools and icon the same way as mode 1, without touching the
                // stickers.
                editMode = 0;
                toolbarTitleView.setText(getResources().getString(R.string.editphoto));
                setToolsClickable(true);
                cropMenuItem.setIcon(nextIcon);
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Outside text editing, the crop item starts the save with its permission check, and the
        // home button behaves like back.
        if (editMode == 0) {
            if (item.getItemId() == R.id.menu_crop) {
                checkPermissionAndSave();
            } else if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
        } else if (editMode == 1) {
            // Done turns the preview's drawing cache into a bitmap, as laid out with its font,
            // color, gravity and shadow. The sticker flagged as editing gets the new bitmap and
            // style; if none is flagged, a new text sticker is added. An empty text adds or
            // changes nothing.
            if (item.getItemId() == R.id.menu_crop) {
                textContent = textView.getText().toString();
                if (!textContent.equals("")) {
                    textView.setDrawingCacheEnabled(true);
                    textView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    Bitmap bitmap = Bitmap.createBitmap(textView.getDrawingCache());
                    textView.setDrawingCacheEnabled(false);
                    boolean isNew = true;
                    for (int i = 0; i < photoLayout.getChildCount(); i++) {
                        try {
                            if (photoLayout.getChildAt(i) instanceof StickerView
                                    && ((StickerView) photoLayout.getChildAt(i)).isEditing()) {
                                isNew = false;
                                ((StickerView) photoLayout.getChildAt(i)).setEdit(false);
                                ((StickerView) photoLayout.getChildAt(i)).setText(textContent);
                                ((StickerView) photoLayout.getChildAt(i)).setColor(textColor);
                                ((StickerView) photoLayout.getChildAt(i)).setFont(fontPath);
                                ((StickerView) photoLayout.getChildAt(i)).setAlign((Integer) alignButton.getTag());
                                ((StickerView) photoLayout.getChildAt(i)).setCircle((Integer) circleButton.getTag());
                                ((StickerView) photoLayout.getChildAt(i)).setStickerBitmap(bitmap, false);
                                break;
                            }
                        } catch (Exception e) {}
                    }
                    if (isNew) {
                        addTextSticker(bitmap);
                    }
                }
            } else if (item.getItemId() == android.R.id.home) {
                // Home during text editing drops the editing flags and discards the change.
                clearStickerEditing();
            }
            // Both Done and home close the editor, return to mode 0, unlock the tools and hide the
            // keyboard.
            textEditLayout.setVisibility(View.GONE);
            editMode = 0;
            toolbarTitleView.setText(getResources().getString(R.string.editphoto));
            setToolsClickable(true);
            hideKeyboard(textInput);
        }
        // Every path ends with the Next icon, including the save path taken in mode 0.
        cropMenuItem.setIcon(nextIcon);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two items is visible: the loader while saving, and the crop item
        // otherwise.
        menu.findItem(R.id.menu_crop).setVisible(!isSaving);
        menu.findItem(R.id.menu_loader).setVisible(isSaving);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 102 matches the request made in checkPermissionAndSave. A grant retries the save, and a
        // denial or an empty result does nothing.
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionAndSave();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
