package braderia;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import com.jallania.mybabyxmasdrum.R;

import util.BitmapUtil;

/**
 * Prepares what subclasses read right after super.onCreate: the content view, activityManager and
 * tracker.
 */
public class BaseActivity extends Activity {
    protected ActivityManager activityManager;
    protected Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pads load their bitmaps while the layout is inflated.
        BitmapUtil.setAssets(getAssets());
        setContentView(R.layout.main);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        tracker = new Tracker(this);
    }

    public void showLockTaskEscapeMessage() {
        Toast.makeText(this, R.string.lock_task_message, Toast.LENGTH_SHORT).show();
    }

    public void onSoundPlayed() {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30);
    }
}
