/*
 * Runs the app's video screen and set-as-wallpaper screen under Robolectric with made-up media and
 * prints what each shows. A MediaHost serves a temp folder and sets the JVM's HTTP proxy
 * properties in its constructor, so it is built before the video screen starts and that screen's
 * plain-HTTP requests reach it. Each screen is polled with waitFor until its late state appears: a
 * video URI on one, a cropped image on the other. The wallpaper part clicks Set, then Home in the
 * latest dialog, and idles the main looper before reading the shadows.
 */
package com.dradavia.wallpaper.activities;

import static android.os.Looper.getMainLooper;
import static com.dradavia.wallpaper.activities.ActivitySetAsWallpaperTest.waitFor;
import static com.dradavia.wallpaper.activities.ActivityVideoTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.dradavia.wallpaper.R;
import com.dradavia.wallpaper.models.Wallpaper;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import mediahost.MediaHost;

/**
 * Starts the app's two screens under Robolectric, their host here, as the app's list screen would,
 * and prints what each shows. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens {

    private static void writeImage(File file, Bitmap.CompressFormat format) throws Exception {
        // One 90x160 solid-colour picture serves both as the JPEG thumbnail and as the PNG handed
        // to the wallpaper screen.
        Bitmap image = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(30, 90, 160));
        // Creates upload/thumbs under the temp folder; the result is unchecked, so a failure shows
        // up as FileOutputStream throwing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(format, 90, out);
        }
    }

    private static Wallpaper wallpaper(String id, String name, String size, String tags) {
        Wallpaper wallpaper = new Wallpaper();
        wallpaper.image_id = id;
        // A path under the media host's root: "waves" maps to media/upload/waves.mp4, written in
        // start, while "forest" has no file and MediaHost answers it with 404.
        wallpaper.image_upload = "upload/" + name + ".mp4";
        wallpaper.size = size;
        wallpaper.tags = tags;
        wallpaper.views = 120;
        wallpaper.category_name = "Nature";
        wallpaper.mime = "video/mp4";
        return wallpaper;
    }

    @Test
    public void start() throws Exception {
        File media = Files.createTempDirectory("media").toFile();
        writeImage(new File(media, "upload/thumbs/waves.jpg"), Bitmap.CompressFormat.JPEG);
        // 850 KB of zero bytes, the same figure as the size string given to item 2.
        Files.write(new File(media, "upload/waves.mp4").toPath(), new byte[850 * 1024]);
        MediaHost host = new MediaHost(media);

        ArrayList<Wallpaper> items = new ArrayList<>();
        items.add(wallpaper("1", "forest", "3.4 MB", "trees"));
        items.add(wallpaper("2", "waves", "850 KB", "sea,waves"));
        Bundle bundle = new Bundle();
        bundle.putSerializable("key.ARRAY_LIST", items);
        // POSITION_ID 1 is the zero-based index of the waves item, which is why the print speaks
        // of item 2 and reads host.views("2").
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityVideo.class)
                .putExtra("POSITION_ID", 1).putExtra("key.BUNDLE", bundle);
        ActivityVideo video = Robolectric.buildActivity(ActivityVideo.class, intent).setup().get();
        VideoView videoView = video.findViewById(R.id.videoView);
        // Polls until the shadow VideoView reports a URI before any view is read.
        waitFor(() -> shadowOf(videoView).getVideoURIString() != null);
        System.out.println("Video screen, item 2: size " + text(video.findViewById(R.id.size)) + ", views " + text(video.findViewById(R.id.downloads))
                + ", downloaded " + text(video.findViewById(R.id.txtSize)) + ", playing " + shadowOf(videoView).getVideoURIString()
                + ", banner " + ((ViewGroup) video.findViewById(R.id.banner_ad_view)).getChildAt(0).getClass().getSimpleName()
                + ", views counted by the media host: " + host.views("2"));
        // Stopped here; the next screen reads its image from a file URI, not over HTTP.
        host.stop();

        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "waves.png");
        writeImage(image, Bitmap.CompressFormat.PNG);
        ActivitySetAsWallpaper setAs = Robolectric.buildActivity(ActivitySetAsWallpaper.class, new Intent()
                .putExtra("WALLPAPER_IMAGE_URL", Uri.fromFile(image).toString())).setup().get();
        CropImageView cropImageView = setAs.findViewById(R.id.CropImageView);
        // Polls until the crop view holds a bitmap before the Set button is pressed.
        waitFor(() -> cropImageView.getCroppedImage() != null);
        setAs.findViewById(R.id.btn_set_wallpaper).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.Home).performClick();
        // Runs main-looper tasks due within two seconds so work posted by the Home click has
        // finished before the shadows are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Bitmap home = shadowOf(WallpaperManager.getInstance(setAs)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        System.out.println("Set-as-wallpaper screen: crop view shows " + cropImageView.getCroppedImage().getWidth() + "x"
                + cropImageView.getCroppedImage().getHeight() + ", Home set a " + home.getWidth() + "x" + home.getHeight()
                + " home-screen wallpaper, then opened " + shadowOf(setAs).getNextStartedActivity().getComponent().getShortClassName()
                + " with the toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
    }
}
