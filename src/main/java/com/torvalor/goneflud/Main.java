/*
 * Runs the home screen. onCreate inflates the layout, starts the Mobile Ads SDK and calls
 * initViews, which binds the views and then hands off to initAds and setupClickListeners. The
 * start tile asks for storage write access through the inherited requestPermission with request
 * code 102. Either that grant or an access already held launches the cropper. Before the request,
 * the static AppState.pendingAction is set to 1 so the permission callback can tell which action
 * to resume. A successful crop opens Edit, and a back press shows a loaded interstitial and an
 * exit sheet.
 */
package com.torvalor.goneflud;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.crowdfire.cfalertdialog.CFAlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.kobakei.ratethisapp.RateThisApp;
import com.torvalor.goneflud.util.AppState;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

/**
 * Extends PermissionActivity to reuse its rationale dialog and permission request. It overrides
 * the permission callback to finish what the start tile began.
 */
public class Main extends PermissionActivity {
    /**
     * Loaded in initAds and shown only from onBackPressed, and only once isLoaded reports it
     * ready.
     */
    private InterstitialAd interstitialAd;
    private AdView bannerAd;
    /**
     * Home tiles; setupClickListeners gives each one the shared bubble animation on tap.
     */
    private LinearLayout startLayout, shareLayout, rateLayout, moreAppsLayout;
    /**
     * Shown until a banner loads, then hidden so bannerAd can take its place.
     */
    private RelativeLayout bannerLayout;
    private Animation bubbleAnimation;

    /**
     * Needs initViews to have bound bannerAd and bannerLayout first, because it loads into and
     * listens on them. It ends by wiring the tile listeners.
     */
    public void initAds(){
        // The config must be set before onCreate and showRateDialogIfNeeded, which rely on it, so
        // these three calls must stay in this order.
        RateThisApp.init(new RateThisApp.Config(1, 4));
        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(this);

        // One request object serves both the interstitial load and the first banner load.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading interstitial ads.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ads_inter));
        interstitialAd.loadAd(adRequest);

        // Start loading banner ads.
        bannerAd.loadAd(adRequest);

        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Swaps the placeholder layout for the banner as soon as an ad is available.
                bannerLayout.setVisibility(View.GONE);
                bannerAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
                // Reload the banner ad
                AdRequest adRequest = new AdRequest.Builder().build();
                bannerAd.loadAd(adRequest);
            }
        });

        // Loaded before setupClickListeners so that every tile handler starts a non-null
        // animation.
        bubbleAnimation = AnimationUtils.loadAnimation(this, R.anim.bubble_animation);
        setupClickListeners();
    }

    public void setupClickListeners() {
        startLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startLayout.startAnimation(bubbleAnimation);
                try {
                    // Records the start action so onRequestPermissionsResult resumes cropping only
                    // for this tile. The code 102 passed below must match the code that callback
                    // checks.
                    AppState.pendingAction = 1;
                    if (ContextCompat.checkSelfPermission(Main.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                getString(R.string.permission_write_storage_rationale),
                                102);
                    } else {
                        startCrop();
                    }
                } catch (Exception e) {
                }
            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareLayout.startAnimation(bubbleAnimation);
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(
                            Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    // The shared text is the app name, a blank line, then the store URL built from
                    // the package name, e.g. "...details?id=com.torvalor.goneflud".
                    intent.putExtra(
                            Intent.EXTRA_TEXT,
                            getString(R.string.app_name)
                                    + "\n\nhttps://play.google.com/store/apps/details?id="
                                    + getPackageName());
                    startActivity(Intent.createChooser(intent, getString(R.string.sharevia)));
                } catch (Exception e) {
                }
            }
        });
        // Opens this app's store page, with the Uri built from getPackageName in the same way as
        // the shared text.
        rateLayout
                .setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                rateLayout.startAnimation(bubbleAnimation);
                                startActivity(
                                        new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(
                                                        "https://play.google.com/store/apps/details?id="
                                                                + getPackageName())));
                            }
                        });
        // Opens the link held in R.string.accaunt_link, the same target as the exit sheet's second
        // button.
        moreAppsLayout
                .setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                moreAppsLayout.startAnimation(bubbleAnimation);
                                startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.accaunt_link))));
                            }
                        });
    }

    /**
     * Must run after setContentView in onCreate, because every lookup here is made against the
     * inflated layout. initAds is called last because it uses these views.
     */
    public void initViews() {
        startLayout = findViewById(R.id.ll_start);
        shareLayout = findViewById(R.id.ll_share);
        rateLayout = findViewById(R.id.ll_rate);
        moreAppsLayout = findViewById(R.id.ll_moreapps);
        bannerAd = findViewById(R.id.admobBannerAll);
        bannerLayout = findViewById(R.id.rl_bannerlayout);

        initAds();

    }

    /**
     * Starts the cropper with a free aspect ratio and guidelines turned on. Because it is started
     * from this activity, the result comes back to onActivityResult under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void startCrop() {
        CropImage.ActivityBuilder builder = CropImage.activity();
        builder.setFixAspectRatio(false);
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only an OK result for the crop request is read as a crop result;
        // cancelled crops and other request codes fall through untouched.
        if (resultCode == RESULT_OK && requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(intent);
            if (resultCode == RESULT_OK) {
                // Edit receives the cropped image's Uri as its intent data.
                Uri uri = result.getUri();
                Intent editIntent = new Intent(Main.this, Edit.class);
                editIntent.setData(uri);
                startActivity(editIntent);
            }
        }
    }

    /**
     * If the interstitial has already loaded it is shown first, but the exit sheet is built and
     * shown in every case, so both can appear on one press. super.onBackPressed is never called,
     * so the activity closes only through the sheet's first button.
     */
    public void onBackPressed() {
        if(interstitialAd.isLoaded()){
            if (interstitialAd != null) {
                interstitialAd.show();
            }
        }
        
        CFAlertDialog.Builder dialog = new CFAlertDialog.Builder(this);
        dialog.setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET);
        dialog.setMessage("Хотите выйти?\n");
        
        // The first button dismisses the sheet and finishes this activity.
        dialog.addButton("ДА", -1, getResources().getColor(R.color.red), CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });
        // The second button dismisses the sheet and opens the R.string.accaunt_link page, leaving
        // this activity open.
        dialog.addButton("ДРУГИЕ ПРИЛОЖЕНИЯ", -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.accaunt_link))));
                    }
                });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quore_main);

        // The completion listener is empty, and initViews runs straight after without waiting for
        // it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only request 102 is handled here. Cropping starts only when the first result is a grant
        // and the start tile's pending action is still 1. An empty result is no grant.
        if (requestCode == 102) {
            try {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (AppState.pendingAction != 1) {
                    return;
                }
                // This is the normal path: access is granted and the start tile is still the
                // pending action, so the cropper starts. Execution then falls through to the super
                // call below.
                startCrop();
            } catch (Exception e) {
                // If the checks or startCrop threw, pendingAction decides again. A value of 1 or 2
                // starts the cropper, any other value returns, and a second failure is printed
                // before returning.
                try {
                    if (AppState.pendingAction != 1) {
                        if (AppState.pendingAction == 2) {
                            startCrop();
                        }
                        return;
                    }
                    startCrop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
        }
        // Reached for every other request code. For 102 it is reached only on paths that end in
        // startCrop without an explicit return.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
