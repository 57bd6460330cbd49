/*
 * Robolectric tests of the video wallpaper screen, run against a MediaHost built on a temporary
 * folder that holds upload/clip.mp4 and its thumbnail upload/thumbs/clip.jpg. Each test opens the
 * screen on a two-item list (ids 3 and 7) at a chosen position. It then waits for the download,
 * the VideoView or a snackbar, and checks the cached file, the view texts, the host's view count,
 * favourites in DBHelper, banners from Ads and the live-wallpaper service.
 */
package com.dradavia.wallpaper.activities;

import static android.os.Looper.getMainLooper;
import static com.dradavia.wallpaper.activities.ActivitySetAsWallpaperTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dradavia.wallpaper.R;
import com.dradavia.wallpaper.models.Wallpaper;
import com.dradavia.wallpaper.utilities.Config;
import com.dradavia.wallpaper.utilities.DBHelper;
import com.dradavia.wallpaper.utilities.VideoLiveWallpaper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import hk.ids.gws.android.sclick.SClick;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class ActivityVideoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediaHost host;
    /**
     * 20 * 1024 = 20480 bytes. setUp fills them with i cast to byte (0, 1 … 255, 0 …), so a copy
     * that is cut short or shifted fails the comparison.
     */
    private final byte[] video = new byte[20 * 1024];
    private final ArrayList<Wallpaper> items = new ArrayList<>();
    /**
     * Where the screen is expected to save the download: the cache directory's Wallpaper/cache/
     * plus the upload's file name.
     */
    private File cached;

    @Before
    public void setUp() throws Exception {
        // Config fields are static, so the ad network is reset for every test; AD_STATUS is
        // restored in tearDown.
        Config.AD_TYPE = "admob";
        // Robolectric resets the clock for each test, SClick's record of the last taps stays.
        ReflectionHelpers.<Map<?, ?>>getStaticField(SClick.class, "passedAt").clear();
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        // The folder mirrors the host's paths, so "upload/clip.mp4" in an item maps to this file.
        File upload = folder.newFolder("upload");
        Files.write(new File(upload, "clip.mp4").toPath(), video);
        writeThumb("clip");
        host = new MediaHost(folder.getRoot());
        // Item 3 at position 0 has no tags and points at a file that is never written. Item 7 at
        // position 1 is the real clip, tagged "sea,sunset" and listed as "20 KB" with 41 views.
        items.add(wallpaper("3", "upload/other.mp4", ""));
        items.get(0).size = "5 KB";
        items.get(0).views = 8;
        items.add(wallpaper("7", "upload/clip.mp4", "sea,sunset"));
        cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Wallpaper/cache/clip.mp4");
        // The shadow retriever answers only for registered paths, so these give the cached file a
        // 720 x 1280 size for the resolution text.
        ShadowMediaMetadataRetriever.addMetadata(cached.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(cached.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
    }

    @After
    public void tearDown() {
        Glide.tearDown();
        host.stop();
        // Only one test switches ads off; setting AD_STATUS back keeps later tests showing
        // banners.
        Config.AD_STATUS = "on";
    }

    private void writeThumb(String name) throws Exception {
        // Thumbnails sit under upload/thumbs, named after the clip with .jpg, as a 64 x 48 green
        // JPEG.
        File thumbs = new File(folder.getRoot(), "upload/thumbs");
        thumbs.mkdirs();
        Bitmap thumb = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(thumbs, name + ".jpg"))) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    private static Wallpaper wallpaper(String id, String upload, String tags) {
        Wallpaper wallpaper = new Wallpaper();
        wallpaper.image_id = id;
        wallpaper.image_upload = upload;
        wallpaper.tags = tags;
        wallpaper.size = "20 KB";
        wallpaper.views = 41;
        wallpaper.category_name = "Nature";
        wallpaper.mime = "video/mp4";
        return wallpaper;
    }

    private ActivityController<ActivityVideo> start(int position) {
        Bundle bundle = new Bundle();
        // The whole list goes in a bundle under key.ARRAY_LIST, nested in the intent as
        // key.BUNDLE, and POSITION_ID picks the item shown.
        bundle.putSerializable("key.ARRAY_LIST", items);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityVideo.class)
                .putExtra("POSITION_ID", position)
                .putExtra("key.BUNDLE", bundle);
        return Robolectric.buildActivity(ActivityVideo.class, intent).setup();
    }

    private static ActivityVideo playing(ActivityController<ActivityVideo> controller) throws Exception {
        VideoView videoView = controller.get().findViewById(R.id.videoView);
        // The screen counts as playing once its VideoView has been handed a uri.
        waitFor(() -> shadowOf(videoView).getVideoURIString() != null);
        return controller.get();
    }

    /** True when the view shows a bitmap that Glide loaded, not the placeholder. */
    private static boolean loaded(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Glide first shows the ic_transparent placeholder, which is also a BitmapDrawable, so the
        // resource id tells the two apart.
        return drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() != R.drawable.ic_transparent;
    }

    static String text(View textView) {
        return ((TextView) textView).getText().toString();
    }

    private static String snackbarText(ActivityVideo activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static void click(ActivityVideo activity, int id) {
        // Moves the main clock on by 1001 ms before each tap, so consecutive taps in a test are
        // spaced just over a second apart.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1001));
        activity.findViewById(id).performClick();
    }

    private static int star(ActivityVideo activity) {
        // The resource the favourite button shows: ic_star_white when the item isn't a favourite,
        // ic_star_red when it is.
        return shadowOf(((ImageButton) activity.findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensTheItemAtItsPositionAndCountsAView() throws Exception {
        ActivityVideo activity = start(1).get();
        assertEquals("20 KB", text(activity.findViewById(R.id.size)));
        assertEquals("41", text(activity.findViewById(R.id.downloads)));
        assertEquals(R.drawable.ic_star_white, star(activity));
        waitFor(() -> loaded(activity.findViewById(R.id.imgThumb)) && loaded(activity.findViewById(R.id.blur_image)));
        // Opening item 7 should count exactly one view on the host and none for its neighbour,
        // item 3.
        waitFor(() -> host.views("7") == 1);
        assertEquals(0, host.views("3"));
    }

    @Test
    public void downloadsThenPlaysLoopedAndMuted() throws Exception {
        ActivityVideo activity = playing(start(1));
        // The cached copy must equal all 20480 bytes. The progress text shows 20480 / 1024 = 20.0
        // KB downloaded against the listed "20 KB".
        assertArrayEquals(video, Files.readAllBytes(cached.toPath()));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.pBar)).getProgress());
        assertEquals("20.0 KB / 20 KB", text(activity.findViewById(R.id.txtSize)));
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutProgress).getVisibility());
        VideoView videoView = activity.findViewById(R.id.videoView);
        assertEquals(cached.getPath(), shadowOf(videoView).getVideoURIString());
        assertEquals("720 x 1280", text(activity.findViewById(R.id.resolution)));
        // A fresh player is passed to the VideoView's prepared listener to read back what the
        // screen sets: looping on and both volumes at 0.
        MediaPlayer player = new MediaPlayer();
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume() + shadowOf(player).getRightVolume(), 0f);
    }

    @Test
    public void aDroppedDownloadIsNotPlayedButTheSnackbarOffered() throws Exception {
        // The host is told to drop the clip at 8 * 1024 = 8192 of its 20480 bytes. The partial
        // file must not stay in the cache, and nothing is played.
        host.drop("/upload/clip.mp4", 8 * 1024);
        ActivityVideo activity = start(1).get();
        waitFor(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.msg_error), snackbarText(activity));
        assertFalse(cached.exists());
        assertNull(shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void aDownloadStoppedByLeavingTheScreenStartsAgainOnReturn() throws Exception {
        ActivityController<ActivityVideo> controller = start(1);
        // Waits for the screen's mTask field to be set before pausing, so leaving and returning
        // happen after that point; the whole file must still arrive.
        waitFor(() -> ReflectionHelpers.getField(controller.get(), "mTask") != null);
        controller.pause().resume();
        playing(controller);
        assertArrayEquals(video, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void aCachedFileOfTheListedSizePlaysWithoutDownload() throws Exception {
        cached.getParentFile().mkdirs();
        // A 25600-byte file (20480 + 5 * 1024) is expected to be played and left unchanged against
        // the listed "20 KB".
        byte[] kept = new byte[video.length + 5 * 1024];
        Files.write(cached.toPath(), kept);
        playing(start(1));
        assertArrayEquals(kept, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void aCachedFileOfAnotherSizeIsDeletedAndTheSnackbarOffered() throws Exception {
        cached.getParentFile().mkdirs();
        // Here the file is 20480 + 11 * 1024 = 31744 bytes. Unlike the 25600-byte case, it must be
        // deleted and the error snackbar shown.
        Files.write(cached.toPath(), new byte[video.length + 11 * 1024]);
        ActivityVideo activity = start(1).get();
        waitFor(() -> !cached.exists() && snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.msg_error), snackbarText(activity));
    }

    @Test
    public void infoShowsTheDetailsAndOneChipATag() throws Exception {
        ActivityVideo activity = start(1).get();
        activity.findViewById(R.id.info).performClick();
        shadowOf(getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("7", text(dialog.findViewById(R.id.itemid)));
        assertEquals("41", text(dialog.findViewById(R.id.txt_view_count)));
        assertEquals("Nature", text(dialog.findViewById(R.id.txt_category_name)));
        assertEquals("20 KB", text(dialog.findViewById(R.id.txt_size)));
        assertEquals("video/mp4", text(dialog.findViewById(R.id.txt_mime_type)));
        RecyclerView tags = dialog.findViewById(R.id.recycler_view_tags);
        // "sea,sunset" splits at the comma into two chips, with "sunset" second.
        assertEquals(2, tags.getChildCount());
        assertEquals("sunset", text(tags.getChildAt(1)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lyt_tags).getVisibility());

        // Item 3's tags are empty, so the tags section is hidden; click() spaces this tap from the
        // earlier one.
        ActivityVideo untagged = start(0).get();
        click(untagged, R.id.info);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.lyt_tags).getVisibility());
    }

    @Test
    public void aMissingThumbnailGivesTheSnackbarWhoseRetryLoadsAgain() throws Exception {
        // Deleting the thumbnail makes the first load fail. After it is written again, the
        // snackbar's action must load it.
        new File(folder.getRoot(), "upload/thumbs/clip.jpg").delete();
        ActivityVideo activity = start(1).get();
        waitFor(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.msg_error), snackbarText(activity));
        writeThumb("clip");
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> loaded(activity.findViewById(R.id.imgThumb)));
    }

    @Test
    public void offlineTheViewIsNotCountedAndTheSnackbarSaysSo() throws Exception {
        new File(folder.getRoot(), "upload/thumbs/clip.jpg").delete();
        ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // No active network makes Tools.isNetworkAvailable return false. The thumbnail was deleted
        // too, so its load fails even though the local host is still reachable. The snackbar must
        // say offline, and no view may be counted.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        ActivityVideo activity = start(1).get();
        waitFor(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.msg_offline), snackbarText(activity));
        assertEquals(0, host.views("7"));
    }

    @Test
    public void closeFinishesTheScreen() {
        ActivityVideo activity = start(1).get();
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theConfiguredNetworksBannerGoesIntoItsContainer() throws Exception {
        // Pairs each AD_TYPE with the class name Ads.loadBanner adds; "unity" reaches its final
        // else branch.
        String[][] banners = {{"admob", "AdView"}, {"applovin", "MaxAdView"}, {"startapp", "Banner"}, {"unity", "BannerView"}};
        for (String[] banner : banners) {
            Config.AD_TYPE = banner[0];
            android.view.ViewGroup container = playing(start(1)).findViewById(R.id.banner_ad_view);
            // Exactly one child, since every pass opens a fresh activity that loads one banner.
            assertEquals(banner[0], 1, container.getChildCount());
            assertEquals(banner[1], container.getChildAt(0).getClass().getSimpleName());
        }
    }

    @Test
    public void favoriteButtonAddsAndRemovesTheWallpaper() throws Exception {
        ActivityVideo activity = start(1).get();
        DBHelper dbHelper = new DBHelper(activity);
        click(activity, R.id.favorite);
        assertTrue(dbHelper.isFavoritesExist("7"));
        assertEquals(R.drawable.ic_star_red, star(activity));
        assertEquals(activity.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.favorite);
        assertFalse(dbHelper.isFavoritesExist("7"));
        assertEquals(R.drawable.ic_star_white, star(activity));
        assertEquals(activity.getString(R.string.favorite_removed), ShadowToast.getTextOfLatestToast());
        // The third tap leaves item 7 a favourite, so a newly opened screen reads its red star
        // from the database; item 3 was never added.
        click(activity, R.id.favorite);
        assertEquals(R.drawable.ic_star_red, star(start(1).get()));
        assertFalse(dbHelper.isFavoritesExist("3"));
    }

    @Test
    public void setButtonCopiesTheVideoAndOpensTheLiveWallpaperChooser() throws Exception {
        Config.AD_TYPE = "startapp";
        Config.AD_STATUS = "off";
        ActivityController<ActivityVideo> controller = start(1);
        ActivityVideo activity = playing(controller);
        click(activity, R.id.setwall);
        // Before the video reports rendering, a tap only shows msg_set and starts nothing.
        assertEquals(activity.getString(R.string.msg_set), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The VideoView's private info listener is fetched by reflection and sent
        // MEDIA_INFO_VIDEO_RENDERING_START, the first-frame-rendered event.
        MediaPlayer.OnInfoListener onInfo = ReflectionHelpers.getField(activity.findViewById(R.id.videoView), "mOnInfoListener");
        onInfo.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        click(activity, R.id.setwall);
        // The tap copies the clip to files/file.mp4, the path VideoLiveWallpaper plays, then
        // starts the same chooser intent that setToWallPaper builds.
        assertArrayEquals(video, Files.readAllBytes(new File(activity.getFilesDir(), "file.mp4").toPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        ComponentName component = chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(VideoLiveWallpaper.class.getName(), component.getClassName());

        ImageView thumb = activity.findViewById(R.id.imgThumb);
        // Clearing the thumbnail, then pausing and resuming, checks that the screen loads it again
        // after coming back from the chooser.
        thumb.setImageDrawable(null);
        controller.pause().resume();
        waitFor(() -> loaded(thumb));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void liveWallpaperPlaysTheVideoLoopedAndMuted() throws Exception {
        VideoLiveWallpaper service = Robolectric.setupService(VideoLiveWallpaper.class);
        String path = service.getFilesDir() + "/file.mp4";
        // The shadow player needs media info registered for this data source before prepare() can
        // succeed: 1000 ms duration, no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        VideoLiveWallpaper.Engine engine = service.onCreateEngine();
        engine.onSurfaceCreated(new SurfaceView(service).getHolder());
        MediaPlayer player = ReflectionHelpers.getField(engine, "mediaPlayer");
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume() + shadowOf(player).getRightVolume(), 0f);
        // The engine passes the holder only to its superclass, and release() must leave the player
        // in the END state.
        engine.onSurfaceDestroyed(null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
