package android.app.wallpaper;

/**
 * Empty test-only class: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class, and
 * WallpaperManager fails to load under SDK 35 without it.
 */
public class WallpaperDescription {
}
