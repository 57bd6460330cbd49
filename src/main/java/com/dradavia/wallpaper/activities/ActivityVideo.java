/*
 * Shows one video wallpaper picked from a list passed in the intent: it caches the video file,
 * plays it muted in a loop, and lets the user favorite it, view its details or install it as a
 * live wallpaper. Control runs as a chain. onCreate loads a blurred backdrop and the thumbnail,
 * and a successful thumbnail load calls loadvideo. loadvideo either downloads the file with
 * DownloadFileFromURL or reuses the cached copy, and both paths end in playVideo. The first
 * rendered frame sets readySet, which gates the set-wallpaper button. onResumeActivity, set once
 * the wallpaper is handed over, makes onResume replay the chain and show an interstitial from the
 * ad type chosen in Config.
 */
package com.dradavia.wallpaper.activities;

import android.Manifest;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.SpacingItemDecoration;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dradavia.wallpaper.R;
import com.dradavia.wallpaper.adapters.AdapterTags;
import com.dradavia.wallpaper.models.Wallpaper;
import com.dradavia.wallpaper.utilities.Ads;
import com.dradavia.wallpaper.utilities.Config;
import com.dradavia.wallpaper.utilities.DBHelper;
import com.dradavia.wallpaper.utilities.SharedPref;
import com.dradavia.wallpaper.utilities.Tools;
import com.dradavia.wallpaper.utilities.VideoLiveWallpaper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.startapp.sdk.adsbase.StartAppAd;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import hk.ids.gws.android.sclick.SClick;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityVideo extends AppCompatActivity {

    VideoView videoView;
    ProgressBar progressBar;
    RelativeLayout relativeLayoutProgress;
    TextView txtSize;
    CoordinatorLayout container;

    /**
     * FirstFavAndValue sets these; together they form the cache path that the download writes to,
     * playVideo reads and setVideoWallpaper copies from.
     */
    public String fileDirectory = "";
    public String fileName = "";
    public String fileUrl = "";
    /**
     * Same path as fileDirectory plus fileName; whether it exists after a download is the only
     * success signal onPostExecute checks.
     */
    File fileWallpaper;
    String fileSize;
    /**
     * Bytes written so far, updated on the download thread and read on the UI thread by
     * onProgressUpdate for the size label.
     */
    long totalDownload;

    ImageButton btn_favorite, info, close, set_wallpaper;
    TextView valueSize, valueView, valueResolution;
    Wallpaper wallpaper;
    int position;
    Tools tools;
    DBHelper dbHelper;
    public SharedPref sharedPref;
    Ads ads;

    ImageView blur_image, image_slider_thumb;
    /**
     * Thumbnail URL built in onCreate; both LoadBlur and LoadThumb load it.
     */
    String thumbs = "";
    /**
     * readySet turns true at the first rendered frame and gates the set-wallpaper button.
     * onResumeActivity turns true once the wallpaper is handed to VideoLiveWallpaper and is never
     * reset here. It switches playVideo and onResume to their return-from-setting behavior.
     */
    Boolean readySet = false, onResumeActivity = false;

    List<Wallpaper> items = new ArrayList<>();
    AdapterTags adapterTags;
    ArrayList<String> arrayListTags;

    /**
     * The running or last download, or null when the cached file was reused; checkStatusTask and
     * onResume both cope with null.
     */
    private AsyncTask mTask;
    private StartAppAd startAppAd;
    private InterstitialAd adMobInterstitialAd;
    private MaxInterstitialAd maxInterstitialAd;
    /**
     * Count of interstitial load failures in a row, used for the backoff delay and reset to 0 on a
     * successful load.
     */
    private int retryAttempt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        sharedPref = new SharedPref(this);
        tools = new Tools(this);
        dbHelper = new DBHelper(this);

        videoView = findViewById(R.id.videoView);
        blur_image = findViewById(R.id.blur_image);
        image_slider_thumb = findViewById(R.id.imgThumb);
        progressBar = findViewById(R.id.pBar);
        btn_favorite = findViewById(R.id.favorite);
        info = findViewById(R.id.info);
        close = findViewById(R.id.close);
        set_wallpaper = findViewById(R.id.setwall);
        valueSize = findViewById(R.id.size);
        valueView = findViewById(R.id.downloads);
        valueResolution = findViewById(R.id.resolution);
        relativeLayoutProgress = findViewById(R.id.relativeLayoutProgress);
        txtSize = findViewById(R.id.txtSize);
        container = findViewById(R.id.container);

        // The intent must carry the bundle with the list and a position inside it; a missing
        // bundle or an out-of-range position throws here.
        Intent intent = getIntent();
        position = intent.getIntExtra("POSITION_ID", 0);
        wallpaper = (Wallpaper) intent.getSerializableExtra("key.EXTRA_OBJC");
        Bundle args = intent.getBundleExtra("key.BUNDLE");
        items = (List<Wallpaper>) args.getSerializable("key.ARRAY_LIST");
        // The list entry replaces the object read from key.EXTRA_OBJC, so the list and position
        // alone decide what is shown.
        wallpaper = items.get(position);

        MobileAds.initialize(this, initializationStatus -> {
        });
        ads = new Ads(this);
        // Must run before LoadThumb, because the load chain reads fileWallpaper and fileUrl.
        FirstFavAndValue();

        // image_upload needs at least one slash. The part after the first slash, up to its first
        // dot, names the thumbnail, e.g. "videos/abc.mp4" gives "abc" and a thumbnail abc.jpg
        // under upload/thumbs.
        String[] url = wallpaper.image_upload.split("/");
        String name = url[1].split("\\.")[0];
        thumbs = "http://media-host.example" + "/upload/thumbs/" + name + ".jpg";
        // The blur only fills the backdrop; LoadThumb is the call whose success continues to
        // loadvideo.
        LoadBlur();
        LoadThumb();

        if (tools.isNetworkAvailable()) {
            // Skipped when offline, and runs on its own task; its result is never fed back into
            // this screen.
            new ViewCountTask().execute("http://media-host.example" + "/api/api.php?action=view_count&id=" + wallpaper.image_id);
        }
        // An empty tags string still yields a one-element list holding "", so the info dialog
        // decides whether to show tags from wallpaper.tags, not from the list size.
        arrayListTags = new ArrayList<>(Arrays.asList(wallpaper.tags.split(",")));
        adapterTags = new AdapterTags(this, arrayListTags);

        loadViewed(position);
    }

    /**
     * Reads the favorite state from the database each time, so the star matches what is stored
     * after every add or delete.
     */
    private void favToggle(Wallpaper wallpaper) {
        if (dbHelper.isFavoritesExist(wallpaper.image_id)) {
            btn_favorite.setImageResource(R.drawable.ic_star_red);
        } else {
            btn_favorite.setImageResource(R.drawable.ic_star_white);
        }
    }

    /**
     * Fills the size and view labels and derives the cache paths. The cache folder is the app
     * cache dir plus the app name plus "cache", created if missing. fileName is the last segment
     * of the download URL, so "videos/abc.mp4" becomes abc.mp4 in that folder.
     */
    public void FirstFavAndValue() {
        favToggle(wallpaper);
        valueSize.setText(wallpaper.size);
        valueView.setText(String.valueOf(wallpaper.views));
        // Kept as the listed text, e.g. "2.5 MB", for the download progress label.
        fileSize = wallpaper.size;

        final ContextWrapper cw = new ContextWrapper(getApplicationContext());
        final File directory = cw.getCacheDir();
        final File file = new File(directory, getApplicationContext().getString(R.string.app_name) + File.separator + "cache");
        fileDirectory = file.toString();
        if (!file.exists()) {
            file.mkdirs();
        }
        fileUrl = "http://media-host.example" + "/" + wallpaper.image_upload;
        fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length());
        fileWallpaper = new File(fileDirectory + "/" + fileName);
    }

    public void loadViewed(int position) {
        btn_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four buttons pass the same SClick key, so they share one 1000 ms window: a
                // tap on any button blocks taps on the others for that time.
                if (!SClick.check("sclick:button-click", 1000)) return;

                // Checks the database rather than a field, so repeated taps alternate correctly
                // between add and remove.
                if (dbHelper.isFavoritesExist(wallpaper.image_id)) {
                    dbHelper.deleteFavorites(wallpaper);
                    Tools.toastMessage(ActivityVideo.this, getResources().getString(R.string.favorite_removed));
                } else {
                    dbHelper.addOneFavorite(wallpaper);
                    Tools.toastMessage(ActivityVideo.this, getResources().getString(R.string.favorite_added));
                }
                favToggle(wallpaper);
            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SClick.check("sclick:button-click", 1000)) return;

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityVideo.this);
                View view = getLayoutInflater().inflate(R.layout.display_item_info, null);
                builder.setView(view);

                final AlertDialog dialog = builder.show();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView itemId = view.findViewById(R.id.itemid);
                TextView category = view.findViewById(R.id.txt_category_name);
                TextView size = view.findViewById(R.id.txt_size);
                TextView mimeType = view.findViewById(R.id.txt_mime_type);
                TextView view_count = view.findViewById(R.id.txt_view_count);
                LinearLayout linearLayout = view.findViewById(R.id.linerCategory);
                LinearLayout download = view.findViewById(R.id.linerDownload);
                // Category and download rows are hidden in this dialog; only id, size, type, views
                // and tags are filled in.
                linearLayout.setVisibility(View.GONE);
                download.setVisibility(View.GONE);

                LinearLayout lyt_tags = view.findViewById(R.id.lyt_tags);
                RecyclerView recyclerView = view.findViewById(R.id.recycler_view_tags);
                ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(getApplicationContext()).setOrientation(ChipsLayoutManager.HORIZONTAL).build();
                recyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelOffset(R.dimen.chips_space), getResources().getDimensionPixelOffset(R.dimen.chips_space)));
                recyclerView.setLayoutManager(chipsLayoutManager);

                itemId.setText(wallpaper.image_id);
                category.setText(wallpaper.category_name);
                size.setText(wallpaper.size);
                mimeType.setText(wallpaper.mime);
                view_count.setText(String.valueOf(wallpaper.views));
                // Reuses the adapterTags built in onCreate, so every dialog shows the same tag
                // list.
                recyclerView.setAdapter(adapterTags);
                if (wallpaper.tags.equals("")) {
                    lyt_tags.setVisibility(View.GONE);
                } else {
                    lyt_tags.setVisibility(View.VISIBLE);
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SClick.check("sclick:button-click", 1000)) return;

                // Cancels a running download before closing; a cancelled AsyncTask skips
                // onPostExecute, so playback is not started on a finishing screen.
                checkStatusTask();
                finish();
            }
        });

        set_wallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SClick.check("sclick:button-click", 1000)) return;

                // Below Android 11 the write permission is checked first. If it is missing it is
                // requested and this tap ends, so the user must tap again after granting.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    if (!verifyPermissions()) {
                        return;
                    }
                }

                // readySet becomes true only after the video renders a frame, so an unfinished or
                // failed download cannot be set.
                if (readySet) {
                    setVideoWallpaper();
                } else {
                    Tools.toastMessage(ActivityVideo.this, getResources().getString(R.string.msg_set));
                }
            }
        });
    }

    /**
     * When the permission is missing, returns false and starts the request with code 1; the answer
     * arrives in onRequestPermissionsResult.
     */
    public Boolean verifyPermissions() {
        int checkPerm = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkPerm != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // A grant restarts the whole chain from the thumbnail, because loadvideo returned
                // early while waiting; a denial leaves the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LoadThumb();
                } else {
                    onBackPressed();
                }
                break;
        }
    }

    /**
     * Reached from LoadThumb's success callback. A missing file starts a download kept in mTask;
     * an existing file is first checked against the listed size.
     */
    public void loadvideo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!verifyPermissions()) {
                return;
            }
        }

        if (!fileWallpaper.exists()) {
            mTask = new DownloadFileFromURL().execute(fileUrl);
        } else {
            // Reuse the cached file only if its size is within 10 KB of the listed size
            Double online_size = 0.0;
            // wallpaper.size must be a number and a unit separated by one space, and any unit
            // other than KB is treated as MB. Example: "2.5 MB" is 2560 KB, so a cached file of
            // 2555 KB (integer KB, rounded down) plays, while one of 2400 KB is deleted.
            String[] size = wallpaper.size.split(" ");
            if (size[1].equals("KB")) {
                online_size = Double.parseDouble(size[0]);
            } else {
                online_size = Double.parseDouble(size[0]) * 1024;
            }
            long file_size = fileWallpaper.length() / 1024;
            if (file_size >= online_size - 10 && file_size <= online_size + 10) {
                playVideo();
            } else {
                // The mismatched file is deleted and the retry bar shown; retrying reloads the
                // thumbnail, comes back here, finds no file and downloads it again.
                try {
                    if (fileWallpaper.exists()) {
                        fileWallpaper.delete();
                        showRetrySnackbar();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Formats a byte count with binary prefixes and one decimal; below 1024 it returns plain
     * bytes, so 512 gives "512 B". Each loop step shifts value right by 10 bits and moves to the
     * next prefix letter. For 1536 the first comparison already fails, so the prefix stays K and
     * 1536 / 1024.0 gives "1.5 KB". Long.MIN_VALUE is mapped to Long.MAX_VALUE because its
     * absolute value does not fit in a long.
     */
    public static String humanReadableByteCountBin(long bytes) {
        long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        if (absB < 1024) {
            return bytes + " B";
        }
        long value = absB;
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
            value >>= 10;
            ci.next();
        }
        value *= Long.signum(bytes);
        return String.format("%.1f %cB", value / 1024.0, ci.current());
    }

    /**
     * Downloads fileUrl into the cache path while reporting percent and bytes, then plays the file
     * or offers a retry. It is an inner class because every step reads the activity's fields and
     * views.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            relativeLayoutProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                // Identity encoding keeps the reported content length equal to the bytes actually
                // read, so the percentage stays accurate.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setDefaultUseCaches(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(1000);
                connection.connect();

                int lengthOfFile = connection.getContentLength();
                input = new BufferedInputStream(url.openStream(), 8192);
                output = new FileOutputStream(fileDirectory + "/" + fileName);

                long s = 0;
                byte[] data = new byte[1024 * 4];
                while ((count = input.read(data)) != -1) {
                    s += count;
                    totalDownload = s;
                    // Percent is computed in long before the cast, e.g. 2048 of 8192 bytes gives
                    // 25; an unknown length (-1 or 0) always reports 0.
                    publishProgress("" + (lengthOfFile > 0 ? (int) ((s * 100) / lengthOfFile) : 0));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // Deleting the partial file is how failure reaches onPostExecute, which only tests
                // whether the file exists.
                fileWallpaper.delete();
            } finally {
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressBar.setProgress(Integer.parseInt(progress[0]));
            // Shows text such as "1.5 KB / 2,5 MB"; the listed size has its dots replaced with
            // commas.
            txtSize.setText(humanReadableByteCountBin(totalDownload) + " / " + fileSize.replace(".", ","));
        }

        @Override
        protected void onPostExecute(String file_url) {

            progressBar.setVisibility(View.GONE);
            relativeLayoutProgress.setVisibility(View.GONE);
            if (fileWallpaper.exists()) {
                playVideo();
            } else {
                showRetrySnackbar();
            }
        }
    }

    /**
     * Static, so it holds no reference to the activity. It fetches the view-count URL off the main
     * thread and logs when the answer is empty.
     */
    private static class ViewCountTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            return Tools.getJSONString(args[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null || result.length() == 0) {
                Log.d("TAG", "no data found!");
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("result");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonArray.getJSONObject(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the resolution from the cached file, then plays it muted in a loop. The thumbnail
     * stays on top until the first frame renders, and that frame also enables setting the
     * wallpaper.
     */
    public void playVideo() {
        final MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Metadata failures are ignored, leaving the resolution label unchanged, and playback
            // is attempted anyway.
            retriever.setDataSource(fileDirectory + "/" + fileName);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            valueResolution.setText(width + " x " + height);
            retriever.release();
        } catch (Exception ignored) {
        }

        videoView.setMediaController(null);
        videoView.setVideoURI(Uri.parse(fileDirectory + "/" + fileName));
        videoView.requestFocus();
        videoView.start();

        // Returning true marks errors as handled, so VideoView shows no error dialog and calls no
        // completion listener.
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            Log.d("video", "setOnErrorListener ");
            return true;
        });
        videoView.setOnPreparedListener(mp -> {
            // Looping and mute are set in onPrepared because the MediaPlayer is only available
            // once the file is prepared.
            mp.setLooping(true);
            mp.setVolume(0.0f, 0.0f);
        });

        videoView.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // On the first showing the thumbnail fades out over one second; after returning
                // from setting the wallpaper it is hidden at once.
                if (!onResumeActivity) {
                    Animation fadeOut = new AlphaAnimation(1f, 0f);
                    fadeOut.setDuration(1000);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            image_slider_thumb.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    image_slider_thumb.startAnimation(fadeOut);
                } else {
                    image_slider_thumb.setVisibility(View.GONE);
                }
                // Set only here, so the set-wallpaper button works only once playback has really
                // started.
                readySet = true;
                return true;
            }
            return false;
        });

        // Ads load only on the first playback; replays started from onResume reuse what was
        // already loaded.
        if (!onResumeActivity) {
            ads.loadBanner(Config.BANNER_ON_IMAGE_SLIDER);
            LoadInterstitial();
        }
    }


    private void LoadThumb() {
        // Spaces become %20 so the URL is valid. Success continues to loadvideo, which makes this
        // the entry point of the whole load chain, called from onCreate, the permission result,
        // the retry action and onResume. Returning false lets Glide still set the image.
        Glide.with(this).load(thumbs.replace(" ", "%20")).addListener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                showRetrySnackbar();
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                loadvideo();
                return false;
            }
        }).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.ic_transparent).into(image_slider_thumb);
    }

    private void LoadBlur() {
        // Uses BlurTransformation with radius 25 and sampling 3. A failure only shows the retry
        // bar, and retry reloads the thumbnail, not the blur.
        Glide.with(this).load(thumbs.replace(" ", "%20")).transform(new BlurTransformation(25, 3)).addListener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                showRetrySnackbar();
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.ic_transparent).into(blur_image);
    }

    private void showRetrySnackbar() {
        // The bar stays until dismissed or retried; its text depends on whether the network is
        // reachable at that moment.
        String msg = !tools.isNetworkAvailable() ? getResources().getString(R.string.msg_offline) : getResources().getString(R.string.msg_error);
        Snackbar snackbar = Snackbar.make(container, msg, Snackbar.LENGTH_INDEFINITE);
        snackbar.setBackgroundTint(getResources().getColor(R.color.extraGrey));
        snackbar.setActionTextColor(getResources().getColor(R.color.light));
        snackbar.setAction(getResources().getString(R.string.option_retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadThumb();
            }
        });
        snackbar.show();
    }

    /**
     * Copies the cached video to file.mp4 in the app's private files folder, replacing any earlier
     * copy. Only then does it set onResumeActivity and call VideoLiveWallpaper.setToWallPaper. If
     * the copy fails, a failure toast is shown and the flag stays unchanged.
     */
    public void setVideoWallpaper() {
        File src = new File(fileDirectory + "/" + fileName);
        File dest = new File(getFilesDir() + "/file.mp4");

        if (!copyFile(src, dest)) {
            Tools.toastMessage(this, getResources().getString(R.string.msg_failed));
            return;
        }

        onResumeActivity = true;
        VideoLiveWallpaper.setToWallPaper(this);
    }

    /**
     * Copies src to dst with one transferTo over the whole source size. Returns true on success
     * and false after any IOException, and the finally block closes all four handles either way.
     */
    public boolean copyFile(File src, File dst) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inStream != null) inStream.close();
                if (inChannel != null) inChannel.close();
                if (outStream != null) outStream.close();
                if (outChannel != null) outChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        checkStatusTask();
    }

    /**
     * Pausing stops a running download, including when another screen opens over this one;
     * onResume starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        checkStatusTask();
    }

    /**
     * Cancels the download only while it is running. When no download was started, mTask is null
     * and the exception is swallowed, so the call does nothing. Called from close, back, onPause
     * and onDestroy.
     */
    public void checkStatusTask() {
        try {
            if (mTask.getStatus() == AsyncTask.Status.RUNNING) {
                mTask.cancel(true);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        checkStatusTask();
        finish();
    }

    /**
     * A download cancelled by onPause starts again from the beginning. After a wallpaper was set,
     * the thumbnail chain is replayed and an interstitial is shown. Any AD_TYPE other than the
     * three named ones takes the Unity path.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mTask != null && mTask.isCancelled()) {
            mTask = new DownloadFileFromURL().execute(fileUrl);
        }
        if (onResumeActivity) {
            LoadThumb();

            if (Config.AD_TYPE.equals("admob")) {
                showInterstitialAd();
            } else if (Config.AD_TYPE.equals("applovin")) {
                showInterstitialApplovinAd();
            } else if (Config.AD_TYPE.equals("startapp")) {
                showStartAppInterstitialAd();
            } else {
                showUnityInterstitialAd();
            }
        }
    }

    /**
     * Loads only when both interstitial flags allow it. The startapp type needs only an instance
     * here, and the Unity path has no load step in this class; it relies on UnityAds.isReady at
     * show time.
     */
    public void LoadInterstitial() {
        if (Config.INTERSTITIAL_ON_IMAGE_SLIDER && Config.AD_STATUS.equals("on")) {
            if (Config.AD_TYPE.equals("admob")) {
                loadInterstitialAd();
            } else if (Config.AD_TYPE.equals("applovin")) {
                loadInterstitialAdApplovin();
            } else if (Config.AD_TYPE.equals("startapp")) {
                startAppAd = new StartAppAd(this);
            }
        }
    }

    private void loadInterstitialAd() {
        InterstitialAd.load(this, Config.ADMOB_INTERSTITIAL_UNIT_ID, Tools.getAdRequest(this), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // Kept only until shown, because onAdShowedFullScreenContent clears it; later show
                // calls do nothing until another load.
                adMobInterstitialAd = interstitialAd;
                adMobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d("Interstitial", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        adMobInterstitialAd = null;
                        Log.d("Interstitial", "The ad was shown.");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                    }
                });
                Log.i("Interstitial", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("Interstitial", loadAdError.getMessage());
                adMobInterstitialAd = null;
                Log.d("Interstitial", "Failed load AdMob Interstitial Ad");
            }
        });
    }

    private void loadInterstitialAdApplovin() {
        maxInterstitialAd = new MaxInterstitialAd(Config.APPLOVIN_INTERSTITIAL_UNIT_ID, this);
        maxInterstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                retryAttempt = 0;
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // Loading again after the ad closes keeps one ready for the next return to this
                // screen.
                maxInterstitialAd.loadAd();
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // No retries are scheduled once the activity is destroyed.
                if (isDestroyed()) return;
                // Retry with exponential backoff, capped at 64 seconds
                retryAttempt++;
                // For example, the first failure waits 2 s and the third 8 s; from the sixth on
                // the exponent is capped at 6, giving 64 s.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
                new Handler().postDelayed(() -> maxInterstitialAd.loadAd(), delayMillis);
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                maxInterstitialAd.loadAd();
            }
        });
        maxInterstitialAd.loadAd();
    }

    private void showInterstitialAd() {
        if (adMobInterstitialAd != null) {
            adMobInterstitialAd.show(this);
        }
    }

    private void showInterstitialApplovinAd() {
        // isReady stops a show call from firing before a load has finished.
        if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
            maxInterstitialAd.showAd();
        }
    }

    private void showStartAppInterstitialAd() {
        // Non-null only when LoadInterstitial ran with the startapp type and interstitials
        // enabled.
        if (startAppAd != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> startAppAd.showAd(), 1500);
        }
    }

    private void showUnityInterstitialAd() {
        // Shown only when the placement is already ready; the listener callbacks are empty, so
        // results are ignored.
        if (UnityAds.isReady(Config.UNITY_INTERSTITIAL_PLACEMENT_ID)) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> UnityAds.show(ActivityVideo.this, Config.UNITY_INTERSTITIAL_PLACEMENT_ID, new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                }

                @Override
                public void onUnityAdsShowStart(String placementId) {
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                }
            }), 1500);
        }
    }
}
