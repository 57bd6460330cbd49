/*
 * Shows a local image file in a crop view and sets the cropped region as the wallpaper, then shows
 * a full-screen ad from the configured network before returning to the main screen. onCreate reads
 * the image URI from the intent, loads it through Glide into the crop view, prepares the ad object
 * for the configured network and wires the button. On API 24 and up the button opens a home, lock
 * or both chooser; older releases get a yes/no dialog. After a wallpaper is set, a 2-second
 * delayed runnable calls the show method picked by Config.AD_TYPE. The AdMob and AppLovin ad
 * callbacks end in closeApp, while the StartApp and Unity paths finish this activity before
 * showing their ad. The bitmap field and the ad fields are shared: load callbacks fill them and
 * the set and show methods read them.
 */
package com.dradavia.wallpaper.activities;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dradavia.wallpaper.R;
import com.dradavia.wallpaper.utilities.Config;
import com.dradavia.wallpaper.utilities.Tools;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.startapp.sdk.adsbase.StartAppAd;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ActivitySetAsWallpaper extends AppCompatActivity {

    /**
     * Holds the loaded image; getCroppedImage() on it supplies the bitmap that is actually set, so
     * the user's crop rectangle at tap time decides the result.
     */
    private CropImageView mCropImageView;
    /**
     * Glide first stores the full decoded image here, and each set action then overwrites it with
     * the cropped image before WallpaperManager reads it.
     */
    Bitmap bitmap = null;
    Button btn_set_wallpaper;
    /**
     * URI string from the "WALLPAPER_IMAGE_URL" extra; loadWallpaper uses only its path part, as a
     * file path.
     */
    String str_image;
    /**
     * Non-null only between a successful load and the moment the ad is shown; showInterstitialAd
     * falls back to closeApp while it is null.
     */
    private InterstitialAd adMobInterstitialAd;
    private MaxInterstitialAd maxInterstitialAd;
    /**
     * Counts consecutive AppLovin load failures, is reset to 0 on a successful load, and sets the
     * retry delay in onAdLoadFailed.
     */
    private int retryAttempt;
    /**
     * Stays null unless ads are on and the network is StartApp; showStartAppInterstitialAd checks
     * this.
     */
    private StartAppAd startAppAd;

    /**
     * Visible from a tap on a chooser tile until the delayed ad runnable runs or setBitmap fails.
     */
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.getTheme(this);
        setContentView(R.layout.activity_set_as_wallpaper);
        this.str_image = getIntent().getStringExtra("WALLPAPER_IMAGE_URL");
        this.mCropImageView = findViewById(R.id.CropImageView);
        // Glide delivers its result later on the main thread, so the view lookups below are done
        // before onResourceReady can run.
        loadWallpaper();
        this.btn_set_wallpaper = findViewById(R.id.btn_set_wallpaper);
        this.progressBar = findViewById(R.id.lyt_progress);

        // Initialize the AdMob SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Prepare the interstitial ad of the configured network.
        if (Config.INTERSTITIAL_ON_SET_WALLPAPER && Config.AD_STATUS.equals("on")) {
            if (Config.AD_TYPE.equals("admob")) {
                loadInterstitialAd();
            } else if (Config.AD_TYPE.equals("applovin")) {
                loadInterstitialAdApplovin();
            } else if(Config.AD_TYPE.equals("startapp")) {
                // Only constructs the StartApp object; showing it later needs nothing else from
                // this class.
                startAppAd = new StartAppAd(this);
            }
        }

        this.btn_set_wallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // API 24 is where WallpaperManager gained the overload with a FLAG_SYSTEM or
                // FLAG_LOCK target, so older releases can only set the one wallpaper through
                // dialogSetWallpaper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ActivitySetAsWallpaper.this.dialogSetWallpaperOption();
                } else {
                    ActivitySetAsWallpaper.this.dialogSetWallpaper();
                }
            }
        });
    }

    public void loadWallpaper() {
        Glide.with(this).load(new File(Uri.parse(str_image).getPath())).into(new CustomTarget<Drawable>() {
            // Nothing is released here; the bitmap field and the crop view keep their image.
            public void onLoadCleared(Drawable drawable) {
            }

            @Override
            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                // The drawable is read as a BitmapDrawable so that its Bitmap can be handed to the
                // crop view and kept in the field.
                ActivitySetAsWallpaper.this.bitmap = ((BitmapDrawable) drawable).getBitmap();
                ActivitySetAsWallpaper.this.mCropImageView.setImageBitmap(ActivitySetAsWallpaper.this.bitmap);
            }

            @Override
            public void onLoadFailed(Drawable drawable) {
                super.onLoadFailed(drawable);
                // On failure only a toast is shown; the crop view stays empty.
                Tools.toastMessage(ActivitySetAsWallpaper.this, "error");
            }
        });
    }

    /**
     * Inflates the chooser layout, hides its other-app and crop tiles, and wires the home, lock
     * and both tiles to the same sequence with a different wallpaper target.
     */
    public void dialogSetWallpaperOption() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.setwallpaper, null);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.show();
        // The window exists once builder.show() has returned; a transparent window background lets
        // the inflated layout's own background show.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        RelativeLayout lyt_home = dialogView.findViewById(R.id.Home);
        RelativeLayout lyt_lock = dialogView.findViewById(R.id.Lock);
        RelativeLayout lyt_both = dialogView.findViewById(R.id.Both);
        RelativeLayout lyt_crop = dialogView.findViewById(R.id.crop);
        RelativeLayout lyt_other_app = dialogView.findViewById(R.id.Otherapp);
        lyt_other_app.setVisibility(View.GONE);
        lyt_crop.setVisibility(View.GONE);

        lyt_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is closed first so the progress bar is visible during the synchronous
                // setBitmap call.
                alertDialog.dismiss();
                progressBar.setVisibility(View.VISIBLE);
                ActivitySetAsWallpaper.this.bitmap = ActivitySetAsWallpaper.this.mCropImageView.getCroppedImage();
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(ActivitySetAsWallpaper.this.getApplicationContext());
                // The runnable is queued before setBitmap runs on this thread and fires 2000 ms
                // after the tap unless setBitmap throws, which removes it.
                final Handler handler = new Handler();
                // Each set flow dispatches on AD_TYPE; any value other than admob, applovin or
                // startapp goes to the Unity path.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if(Config.AD_TYPE.equals("admob")) {
                            showInterstitialAd();
                        } else if(Config.AD_TYPE.equals("applovin")) {
                            showInterstitialApplovinAd();
                        } else if(Config.AD_TYPE.equals("startapp")) {
                            showStartAppInterstitialAd();
                        } else {
                            showUnityInterstitialAd();
                        }
                    }
                }, 2000);

                try {
                    // Only the home screen changes; a null crop hint uses the whole bitmap, and true
                    // allows backup.
                    wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Drops the pending ad runnable, so after a failure the user stays on this
                    // screen with a toast and no ad or redirect follows.
                    handler.removeCallbacksAndMessages(null);
                    progressBar.setVisibility(View.GONE);
                    Tools.toastMessage(ActivitySetAsWallpaper.this, ActivitySetAsWallpaper.this.getResources().getString(R.string.msg_failed));
                }
            }
        });
        // Same sequence as the home tile, but setBitmap targets the lock screen only.
        lyt_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                progressBar.setVisibility(View.VISIBLE);
                ActivitySetAsWallpaper.this.bitmap = ActivitySetAsWallpaper.this.mCropImageView.getCroppedImage();
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(ActivitySetAsWallpaper.this.getApplicationContext());
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if(Config.AD_TYPE.equals("admob")) {
                            showInterstitialAd();
                        } else if(Config.AD_TYPE.equals("applovin")) {
                            showInterstitialApplovinAd();
                        } else if(Config.AD_TYPE.equals("startapp")) {
                            showStartAppInterstitialAd();
                        } else {
                            showUnityInterstitialAd();
                        }
                    }
                }, 2000);

                try {
                    // Only the lock screen changes.
                    wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.removeCallbacksAndMessages(null);
                    progressBar.setVisibility(View.GONE);
                    Tools.toastMessage(ActivitySetAsWallpaper.this, ActivitySetAsWallpaper.this.getResources().getString(R.string.msg_failed));
                }
            }
        });
        // Same sequence as the other tiles, but setBitmap uses the one-argument overload, which
        // passes no target flag.
        lyt_both.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                progressBar.setVisibility(View.VISIBLE);
                ActivitySetAsWallpaper.this.bitmap = ActivitySetAsWallpaper.this.mCropImageView.getCroppedImage();
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(ActivitySetAsWallpaper.this.getApplicationContext());
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if(Config.AD_TYPE.equals("admob")) {
                            showInterstitialAd();
                        } else if(Config.AD_TYPE.equals("applovin")) {
                            showInterstitialApplovinAd();
                        } else if(Config.AD_TYPE.equals("startapp")) {
                            showStartAppInterstitialAd();
                        } else {
                            showUnityInterstitialAd();
                        }
                    }
                }, 2000);

                try {
                    wallpaperManager.setBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    // As in the other tiles, cancelling the runnable keeps a failed set from
                    // moving on to the ad and closeApp.
                    handler.removeCallbacksAndMessages(null);
                    alertDialog.dismiss();
                    progressBar.setVisibility(View.GONE);
                    Tools.toastMessage(ActivitySetAsWallpaper.this, ActivitySetAsWallpaper.this.getResources().getString(R.string.msg_failed));
                }
            }
        });
    }

    /**
     * Used below API 24. Unlike the chooser, setBitmap runs before the progress dialog and the
     * delayed runnable are created, so a failure skips straight to the catch block and no ad is
     * scheduled.
     */
    public void dialogSetWallpaper() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_title_set_wallpaper).setCancelable(true).setPositiveButton(getResources().getString(R.string.option_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The cropped image is taken when the user confirms, not when the dialog
                    // opens.
                    bitmap = ActivitySetAsWallpaper.this.mCropImageView.getCroppedImage();
                    WallpaperManager.getInstance(ActivitySetAsWallpaper.this.getApplicationContext()).setBitmap(bitmap);
                    final ProgressDialog progressDialog = new ProgressDialog(ActivitySetAsWallpaper.this);
                    progressDialog.setMessage(ActivitySetAsWallpaper.this.getResources().getString(R.string.msg_apply_wallpaper));
                    progressDialog.show();
                    // The progress dialog stays up for 2000 ms after the wallpaper is already set,
                    // then the ad for AD_TYPE is shown.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            if(Config.AD_TYPE.equals("admob")) {
                                showInterstitialAd();
                            } else if(Config.AD_TYPE.equals("applovin")) {
                                showInterstitialApplovinAd();
                            } else if(Config.AD_TYPE.equals("startapp")) {
                                showStartAppInterstitialAd();
                            } else {
                                showUnityInterstitialAd();
                            }
                        }
                    }, 2000);
                } catch (IOException e) {
                    e.printStackTrace();
                    Tools.toastMessage(ActivitySetAsWallpaper.this, ActivitySetAsWallpaper.this.getResources().getString(R.string.msg_failed));
                }
            }
        });
        builder.create().show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 203 is handled; its data is unpacked with CropImage.getActivityResult.
        if (requestCode == 203) {
            CropImage.ActivityResult activityResult = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri uri = activityResult.getUri();
            } else if (resultCode == 204) {
                Exception error = activityResult.getError();
            }
        }
    }

    // Close app and redirect to main activity.
    private void closeApp() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and finishes the
        // activities above it, this one included, instead of stacking a new main screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Reached only after a wallpaper was set, so the success message is shown on every path
        // that calls closeApp.
        Tools.toastMessage(this, getResources().getString(R.string.msg_success));
    }

    /**
     * Loads one AdMob interstitial per activity, with no retry. The callback stores the ad and
     * routes both dismissal and show failure to closeApp, so the main screen follows whether or
     * not the ad appeared.
     */
    private void loadInterstitialAd() {
        InterstitialAd.load(this, Config.ADMOB_INTERSTITIAL_UNIT_ID, Tools.getAdRequest(this), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                adMobInterstitialAd = interstitialAd;
                // Set full screen content callback.
                adMobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        closeApp();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when ad fails to show.
                        Log.d("Interstitial", "The ad failed to show.");
                        closeApp();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        // Set the ad reference to null so you don't show the ad a second time.
                        adMobInterstitialAd = null;
                        Log.d("Interstitial", "The ad was shown.");
                    }
                });
                Log.i("Interstitial", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("Interstitial", loadAdError.getMessage());
                // Clearing the field on failure makes showInterstitialAd go straight to closeApp.
                adMobInterstitialAd = null;
                Log.d("Interstitial", "Failed load AdMob Interstitial Ad");
            }
        });
    }

    /**
     * AD_STATUS is checked again because the set flows call this whenever AD_TYPE is admob, even
     * if no ad was loaded.
     */
    private void showInterstitialAd() {
        if (Config.AD_STATUS.equals("on")) {
            if (adMobInterstitialAd != null) {
                adMobInterstitialAd.show(this);
            } else {
                closeApp();
            }
        } else {
            closeApp();
        }
    }

    /**
     * One MaxInterstitialAd per activity; the same listener handles the first load and every
     * retry, and closing a shown ad leads to closeApp.
     */
    private void loadInterstitialAdApplovin() {
        maxInterstitialAd = new MaxInterstitialAd(Config.APPLOVIN_INTERSTITIAL_UNIT_ID, this);
        maxInterstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                retryAttempt = 0;
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {
                closeApp();
            }

            @Override
            public void onAdClicked(MaxAd ad) {

            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // Stops scheduling new loads once the activity is gone.
                if (isDestroyed()) return;
                // Retry with exponential backoff, capped at 64 seconds.
                retryAttempt++;
                // Delay is 2 to the power min(6, retryAttempt) seconds: attempt 1 waits 2000 ms,
                // attempt 3 waits 8000 ms, and attempt 6 and later wait 64000 ms.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

                new Handler().postDelayed(() -> maxInterstitialAd.loadAd(), delayMillis);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                // Reloads, and goes on to the main screen as after a hidden ad.
                maxInterstitialAd.loadAd();
                closeApp();
            }
        });
        maxInterstitialAd.loadAd();
    }

    private  void showInterstitialApplovinAd() {
        // An ad that is not ready yet is skipped rather than waited for, so the user goes straight
        // to the main screen.
        if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
            maxInterstitialAd.showAd();
        } else {
            closeApp();
        }
    }

    /**
     * This activity is finished before the StartApp ad is shown, so this path never calls closeApp
     * and shows no success toast.
     */
    private void showStartAppInterstitialAd() {
        if (startAppAd != null) {
            finish();
            startAppAd.showAd();
        } else {
            closeApp();
        }
    }

    /**
     * Readiness is checked for the configured placement; when it is not ready, closeApp runs
     * instead.
     */
    private void showUnityInterstitialAd() {
        if (UnityAds.isReady(Config.UNITY_INTERSTITIAL_PLACEMENT_ID)) {
            // The activity is finished before the ad appears, and the show listener does nothing,
            // so nothing in this class runs after the Unity ad ends.
            finish();
            UnityAds.show(this, Config.UNITY_INTERSTITIAL_PLACEMENT_ID, new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowStart(String placementId) {

                }

                @Override
                public void onUnityAdsShowClick(String placementId) {

                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {

                }

                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {

                }
            });
        } else {
            closeApp();
        }
    }
}
