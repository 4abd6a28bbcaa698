/*
 * Writes each event as one info log line, with the three parts joined by slashes, and wires a help
 * button to open a dialog built on the activity it was given.
 */
package braderia;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.jallania.mybabyxmasdrum.R;

/**
 * No analytics service here: events go to the log.
 */
public class Tracker {
    private final Activity activity;

    public Tracker(Activity activity) {
        this.activity = activity;
    }

    public void sendEvent(String category, String action, String label) {
        // For example, sendEvent("pad", "down", "2") logs pad/down/2 under the Tracker tag.
        Log.i("Tracker", category + "/" + action + "/" + label);
    }

    public void setupHelpButton(ImageButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity).setMessage(R.string.help_text).show();
            }
        });
    }
}
