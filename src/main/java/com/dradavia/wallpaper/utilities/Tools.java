/*
 * Small helpers. An instance checks connectivity through its stored Context, while the static
 * methods apply the app theme, show short toasts, build a plain AdMob request for Ads, and fetch a
 * URL's body as text.
 */
package com.dradavia.wallpaper.utilities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.dradavia.wallpaper.R;
import com.google.android.gms.ads.AdRequest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Tools {

    private final Context context;

    public Tools(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active. That counts as offline, the
        // same as a network that is present but not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void getTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    public static void toastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static AdRequest getAdRequest(Activity activity) {
        return new AdRequest.Builder().build();
    }

    /** The body of a GET of {@code url}, or null when the request fails. */
    public static String getJSONString(String url) {
        StringBuilder body = new StringBuilder();
        // Reads the stream as UTF-8 in 4096-char chunks, and the try closes the reader and its
        // stream. Any IOException, a malformed URL included, makes the method return null rather
        // than a partial body.
        try (Reader reader = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                body.append(buffer, 0, count);
            }
            return body.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
