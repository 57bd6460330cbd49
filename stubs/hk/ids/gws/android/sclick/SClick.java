// Stand-in for the SClick library (not served from Maven Central): guards against double taps.
package hk.ids.gws.android.sclick;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class SClick {
    private static final Map<String, Long> passedAt = new HashMap<>();

    /** False when the same tag was let through less than {@code ms} milliseconds ago. */
    public static synchronized boolean check(String tag, long ms) {
        long now = SystemClock.elapsedRealtime();
        Long last = passedAt.get(tag);
        if (last != null && now - last < ms) {
            return false;
        }
        passedAt.put(tag, now);
        return true;
    }
}
