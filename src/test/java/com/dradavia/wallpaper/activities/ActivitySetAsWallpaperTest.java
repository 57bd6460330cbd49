/*
 * Robolectric tests of the screen that sets a still image as wallpaper. Each test writes a small
 * PNG to the cache, opens the screen with that file's uri and waits for the crop view to hold the
 * image. It then drives the set button and its dialogs, checking which WallpaperManager slots the
 * shadow recorded, what was started afterwards and which toast appeared. waitFor is shared with
 * ActivityVideoTest.
 */
package com.dradavia.wallpaper.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.dradavia.wallpaper.R;
import com.dradavia.wallpaper.utilities.Config;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ActivitySetAsWallpaperTest {

    /**
     * The application's WallpaperManager. Its shadow records the bitmap set for each of
     * FLAG_SYSTEM and FLAG_LOCK, and a slot never set reads null.
     */
    private final WallpaperManager wallpaperManager = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
    private Bitmap image;
    private File imageFile;

    @Before
    public void setUp() throws Exception {
        // Config is static and other tests change AD_TYPE, so every test starts from admob.
        Config.AD_TYPE = "admob";
        // A 40 x 30 blue image with one red pixel at (3, 4). A uniform image would also match a
        // flipped or shifted copy under sameAs; the single pixel makes such a copy differ.
        image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        image.setPixel(3, 4, Color.RED);
        imageFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            // PNG is lossless, so the decoded bitmap keeps the exact pixels that sameAs compares.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        // Glide keeps a process-wide instance; tearing it down stops one test's loads from
        // reaching the next.
        Glide.tearDown();
    }

    /**
     * Alternates running the main looper's queued work with 10 ms sleeps that let background
     * threads progress. It does this up to 1500 rounds (at least 15 s of sleep), then fails if the
     * condition still isn't true.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private ActivitySetAsWallpaper open(String uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySetAsWallpaper.class)
                .putExtra("WALLPAPER_IMAGE_URL", uri);
        // setup() takes the activity through create, start and resume, so its views exist and
        // loading has begun.
        return Robolectric.buildActivity(ActivitySetAsWallpaper.class, intent).setup().get();
    }

    private ActivitySetAsWallpaper openImage() throws InterruptedException {
        ActivitySetAsWallpaper activity = open(Uri.fromFile(imageFile).toString());
        CropImageView cropImageView = activity.findViewById(R.id.CropImageView);
        // getCroppedImage stays null until the crop view holds an image, so this waits for the
        // file to be decoded and shown.
        waitFor(() -> cropImageView.getCroppedImage() != null);
        return activity;
    }

    /** Opens the image, taps the set button and the given row of the options dialog. */
    private ActivitySetAsWallpaper setVia(int rowId) throws InterruptedException {
        ActivitySetAsWallpaper activity = openImage();
        activity.findViewById(R.id.btn_set_wallpaper).performClick();
        ShadowDialog.getLatestDialog().findViewById(rowId).performClick();
        return activity;
    }

    @Test
    public void imageOpensInCropView() throws Exception {
        ActivitySetAsWallpaper activity = openImage();
        // The crop view starts with the whole image selected, so its crop equals the original
        // pixel for pixel.
        assertTrue(((CropImageView) activity.findViewById(R.id.CropImageView)).getCroppedImage().sameAs(image));
    }

    @Test
    public void unreadableFileGivesErrorToast() throws Exception {
        // The uri names a file that doesn't exist in the cache directory; the screen is expected
        // to toast "error".
        open(Uri.fromFile(new File(imageFile.getParent(), "missing.png")).toString());
        waitFor(() -> "error".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void homeSetsOnlyTheHomeScreen() throws Exception {
        setVia(R.id.Home);
        assertTrue(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM).sameAs(image));
        assertNull(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void lockSetsOnlyTheLockScreen() throws Exception {
        setVia(R.id.Lock);
        assertTrue(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK).sameAs(image));
        assertNull(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void bothSetsBothScreens() throws Exception {
        setVia(R.id.Both);
        assertTrue(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM).sameAs(image));
        assertTrue(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK).sameAs(image));
    }

    @Test
    public void olderDevicesSetTheWallpaperAfterYes() throws Exception {
        ActivitySetAsWallpaper activity = openImage();
        // Called directly rather than through the set button. The wallpaper must stay unset until
        // the alert's positive button is pressed and the main looper has run the work it posts.
        activity.dialogSetWallpaper();
        assertNull(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM).sameAs(image));
    }

    @Test
    public void twoSecondsAfterSettingTheMainScreenOpensWhenNoAdIsReady() throws Exception {
        // Each of these networks is expected to act the same when no ad is ready, so each gets a
        // fresh activity; adType is the assertion message naming the one that fails.
        for (String adType : new String[]{"admob", "applovin", "unity"}) {
            Config.AD_TYPE = adType;
            ActivitySetAsWallpaper activity = setVia(R.id.Home);
            // Nothing has started at 1999 ms, and MainActivity has started one millisecond later,
            // which pins the delay at exactly 2000 ms after the Home row is tapped.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1999));
            assertNull(shadowOf(activity).getNextStartedActivity());
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(adType, MainActivity.class.getName(), started.getComponent().getClassName());
            // CLEAR_TOP together with SINGLE_TOP brings back an existing MainActivity instead of
            // stacking a new one on top.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
            assertEquals(activity.getString(R.string.msg_success), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void startAppClosesTheScreenForItsAd() throws Exception {
        Config.AD_TYPE = "startapp";
        ActivitySetAsWallpaper activity = setVia(R.id.Home);
        // With startapp, the screen finishes itself after the same two seconds and starts nothing
        // in its place.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cropResultIsReadWithoutFailing() {
        ActivitySetAsWallpaper activity = open(Uri.fromFile(imageFile).toString());
        // Two results are passed in directly: one with code -1 (Activity.RESULT_OK) carrying the
        // image's uri, and one with another code and no data. Neither may close the screen.
        activity.onActivityResult(203, -1, new Intent().setData(Uri.fromFile(imageFile)));
        activity.onActivityResult(203, 204, new Intent());
        assertFalse(activity.isFinishing());
    }
}
