// Stand-in for the Android Image Cropper library (not served from Maven Central).
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.net.Uri;

public class CropImage {
    /** The extra of a crop activity's result intent that holds the error of a failed crop. */
    public static final String CROP_IMAGE_EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    /** Reads a crop activity's result: the cropped image's URI is the intent's data. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            // A null intent gives an empty result here; the library returns null.
            return new ActivityResult(null, null);
        }
        return new ActivityResult(data.getData(), (Exception) data.getSerializableExtra(CROP_IMAGE_EXTRA_ERROR));
    }

    public static class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
