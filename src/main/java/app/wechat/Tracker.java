package app.wechat;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Tracks the back key in the game: a first press warns, a second press within two seconds closes
 * the game.
 */
public class Tracker {
    private static final long EXIT_WINDOW_MS = 2000;
    private final Activity activity;
    /**
     * -1 means no press yet, so the first press always warns.
     */
    private long firstPressTime = -1;

    public Tracker(Activity activity) {
        this.activity = activity;
    }

    public boolean isReady() {
        return !activity.isFinishing();
    }

    public void start() {
        long now = SystemClock.uptimeMillis();
        // uptimeMillis never goes back, so changing the wall clock can't widen or shrink the
        // window.
        if (firstPressTime >= 0 && now - firstPressTime < EXIT_WINDOW_MS) {
            activity.finish();
            return;
        }
        firstPressTime = now;
        Toast.makeText(activity, "再按一次退出游戏", Toast.LENGTH_SHORT).show();
    }
}
