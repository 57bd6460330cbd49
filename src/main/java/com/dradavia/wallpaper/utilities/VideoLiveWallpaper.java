/*
 * Plays a video file as a live wallpaper. setToWallPaper only asks the system chooser to offer
 * this service. Once it is chosen, the system calls onCreateEngine, and each engine builds a
 * MediaPlayer when its surface appears and releases it when the surface goes away. The video is
 * read from the app's files directory, so file.mp4 must be written there before a surface is
 * created.
 */
package com.dradavia.wallpaper.utilities;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/** A live wallpaper that plays files/file.mp4 looped and muted. */
public class VideoLiveWallpaper extends WallpaperService {

    /** Opens the system's live-wallpaper chooser with this wallpaper selected. */
    public static void setToWallPaper(Context context) {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(context, VideoLiveWallpaper.class));
        context.startActivity(intent);
    }

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    /**
     * An inner, non-static class, so getFilesDir is called on the enclosing service.
     */
    class VideoEngine extends Engine {
        private MediaPlayer mediaPlayer;

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setSurface(holder.getSurface());
            try {
                mediaPlayer.setDataSource(getFilesDir() + "/file.mp4");
                mediaPlayer.setLooping(true);
                mediaPlayer.setVolume(0f, 0f);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                // Only IOException is caught here. The player stays unstarted and is still
                // released when the surface is destroyed.
                Log.e("VideoLiveWallpaper", "Cannot play the video", e);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}
