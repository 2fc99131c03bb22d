/*
 * Shows the saved image and offers share, rate, more-apps, home and back actions. onCreate reads
 * toolbar colour and title extras from the launching Intent to style the toolbar. It then binds
 * the tiles, wires their listeners and adds a banner when AdHelper allows it. Last, it decodes the
 * file named by the Intent's data Uri for display. imagePath is set from that Uri and later shared
 * through a FileProvider Uri. Home returns to a fresh Main and closes the activities beneath this
 * one, while back only finishes this screen.
 */
package com.torvalor.goneflud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.torvalor.goneflud.imaging.BitmapUtils;
import com.torvalor.goneflud.util.AppState;

import java.io.File;

public class Save extends AppCompatActivity {

  private ImageView backButton, homeButton;
  private String title, imagePath;
  /**
   * Colour for the toolbar title text, taken from an Intent extra with a resource colour as the
   * fallback.
   */
  private int toolbarColor;
  private LinearLayout shareLayout, rateLayout, moreAppsLayout;
  private Animation bubbleAnimation;

  /**
   * Relies on toolbarColor and title being set first, which applyToolbarExtras does before it
   * calls this method.
   */
  private void setupToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setBackgroundResource(R.drawable.bg_toolbar);
    toolbar.setTitleTextColor(toolbarColor);

    final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
    toolbarTitle.setTextColor(toolbarColor);
    toolbarTitle.setText(title);
    
    // createFromAsset throws if AppState.defaultFontPath names no existing asset, so that path must
    // point to a bundled font.
    toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(), AppState.defaultFontPath));

    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    // The built-in title is turned off so that only the custom toolbar_title view shows text.
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(false);
    }
  }

  @SuppressLint("PrivateResource")
  private void applyToolbarExtras(Intent intent) {
    intent.getIntExtra(
        "com.yalantis.ucrop.ToolbarColor",
        ContextCompat.getColor(this, R.color.appcolor));
    toolbarColor =
        intent.getIntExtra(
            "com.yalantis.ucrop.UcropToolbarWidgetColor",
            ContextCompat.getColor(this, R.color.ucrop_color_toolbar_widget));
    String title = intent.getStringExtra("com.yalantis.ucrop.UcropToolbarTitleText");
    // An absent or empty title extra falls back to R.string.savephoto.
    this.title = !TextUtils.isEmpty(title) ? title : getResources().getString(R.string.savephoto);

    setupToolbar();
  }

  /**
   * Builds the banner in code and adds it to bannerLayout. The container is hidden when loading
   * fails.
   */
  public void loadBannerAd(final RelativeLayout bannerLayout, Context context) {
    AdView bannerAd = new AdView(context);

    // The size and unit id are both set before loadAd is called on the view.
    bannerAd.setAdSize(AdSize.BANNER);
    bannerAd.setAdUnitId(getString(R.string.ads_bnr));

    AdRequest adRequest = new AdRequest.Builder().build();
    bannerAd.loadAd(adRequest);

    bannerLayout.addView(bannerAd);

    // Add AdListener and do the visibility operations here.
    bannerAd.setAdListener(
        new AdListener() {
          @Override
          public void onAdFailedToLoad(int errorcode) {
            bannerLayout.setVisibility(View.GONE);
          }

          @Override
          public void onAdLoaded() {
            bannerLayout.setVisibility(View.VISIBLE);
            super.onAdLoaded();
          }
        });
  }

  public void setupClickListeners() {
    shareLayout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        shareLayout.startAnimation(bubbleAnimation);
        try {
          Intent intent = new Intent();
          intent.setAction(Intent.ACTION_SEND);
          // The text is the share message, followed by the app name and a question mark.
          intent.putExtra(
              Intent.EXTRA_TEXT,
              getString(R.string.save_share_text)
                  + getString(R.string.app_name)
                  + "?");
          // The file is exposed through the FileProvider authority given here, which must match
          // the provider declared for the app. imagePath must already have been set by onCreate.
          intent.putExtra(
              Intent.EXTRA_STREAM,
              FileProvider.getUriForFile(
                  Save.this,
                  "com.torvalor.goneflud.provider",
                  new File(imagePath)));
          intent.setType("image/jpeg");
          // Lets the receiving app read the content Uri.
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(Intent.createChooser(intent, getString(R.string.sharevia)));
        } catch (Exception e) {
        }
      }
    });
    rateLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        rateLayout.startAnimation(bubbleAnimation);
        startActivity(
            new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + getPackageName())));
      }
    });
    moreAppsLayout
        .setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View v) {
                moreAppsLayout.startAnimation(bubbleAnimation);
                startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.accaunt_link))));
              }
            });
    // Home goes through onBackPressed, which restarts Main instead of returning down the stack.
    homeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onBackPressed();
      }
    });
    // Back only closes this screen, leaving any earlier activities in place.
    backButton.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            finish();
          }
        });
  }

  /**
   * Starts Main from the application context, then finishAffinity closes this activity and the
   * ones beneath it that share its affinity, so Main is left on top.
   */
  public void onBackPressed() {
    startActivity(new Intent(getApplicationContext(), Main.class));
    finishAffinity();
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.quore_save);
    final Intent intent = getIntent();
    // Runs right after setContentView because setupToolbar looks up the toolbar in the inflated
    // layout.
    applyToolbarExtras(intent);

    shareLayout = findViewById(R.id.ll_share);
    moreAppsLayout = findViewById(R.id.ll_moreapps);
    rateLayout = findViewById(R.id.ll_rate);
    homeButton = findViewById(R.id.saveHome);
    backButton = findViewById(R.id.saveBack);

    // Loaded before setupClickListeners so that the tile handlers can start it.
    bubbleAnimation = AnimationUtils.loadAnimation(this, R.anim.bubble_animation);
    setupClickListeners();

    if (AdHelper.canShowAds(getBaseContext())) {
      // native1 is looked up and filled as the banner container only when AdHelper.canShowAds
      // allows ads.
      loadBannerAd(findViewById(R.id.native1), this);
    }
    ImageView shareImageView = findViewById(R.id.ivsharephoto);
    // getData must be non-null here, and the path part of its Uri is used directly as a local file
    // path.
    File file = new File(intent.getData().getPath());
    imagePath = file.getAbsolutePath();
    Bitmap sharedImage = BitmapUtils.decodeSampledFile(this, new int[]{720, 720}, this.imagePath);
    shareImageView.setImageBitmap(sharedImage);
    // The success toast appears each time this screen is created, after the image has been set.
    Toast.makeText(this, getString(R.string.saving_succes), Toast.LENGTH_SHORT).show();
  }
}
