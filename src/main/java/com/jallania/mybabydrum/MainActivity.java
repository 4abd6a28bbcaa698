/*
 * Drives the drum screen: a DrumSet and four toggle buttons are tied to a SongController once
 * loading succeeds. onCreate hides the content and adds the loading view; on success onResult
 * builds a SongPlayer, registers itself for state changes and the drum set for beats, then
 * setupViews removes the loading view and installs the click handlers. Controller state callbacks
 * are moved onto the UI thread to keep toggle states and the drum loop in step. Pause and resume
 * are passed on to the controller and the drum set, with null checks because the controller exists
 * only after success.
 */
package com.jallania.mybabydrum;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jallania.widget.ImageButton;
import com.jallania.widget.ImageToggleButten;

import com.jallania.mybabyxmasdrum.R;

import braderia.BaseActivity;
import braderia.BradeRiaView;

import util.ErrorReporter;

/**
 * Shows a loading view until BradeRiaView reports success. Only then does it create the player
 * and activate the controls.
 */
public class MainActivity extends BaseActivity implements DrumSet.VibeCallback, SongController.StateListener, BradeRiaView.UpdateCallback {

    private LinearLayout contentLayout;
    private DrumSet drumSet;
    private ToggleButton modeToggle;
    private ToggleButton playToggle;
    private ImageToggleButten stopToggle;
    private ToggleButton volumeToggle;
    private RelativeLayout rootLayout;
    private BradeRiaView loadingView;
    /**
     * Null until onResult succeeds; the click handlers that use it are installed only after it is
     * set.
     */
    private SongController controller = null;
    private ImageButton helpButton;
    private Animation modeToggleAnimation;
    private Animation playToggleAnimation;
    private Animation stopToggleAnimation;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Lock task mode exists only from Lollipop. From M on, it is read as a state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE){
                    // From M the check reads the state value and a helper shows the message; the
                    // pre-M branch below toasts directly.
                    showLockTaskEscapeMessage();
                }
            }else{
                if(activityManager.isInLockTaskMode()){
                    Toast.makeText(this,getString(R.string.lock_task_message),Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void setupViews() {
        // View work is posted to the UI thread; the tracker event after it is sent at once,
        // possibly before the runnable runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    rootLayout.removeView(loadingView);
                } catch (Exception e) { ErrorReporter.report(e); }
                loadingView = null;
                // Dropping the reference and requesting a collection lets the loading view be
                // reclaimed.
                System.gc();
                contentLayout.setVisibility(View.VISIBLE);
                // Half the button size puts the scale pivot at the center of a square button.
                float pivot = getResources().getDimensionPixelSize(R.dimen.image_button_size) / 2.0f;
                // Each control grows from 80% to full size over 500 ms with an
                // anticipate-overshoot curve.
                modeToggleAnimation
                        = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, pivot, pivot);
                modeToggleAnimation.setDuration(500);
                modeToggleAnimation.setInterpolator(AnimationUtils.loadInterpolator(
                        getApplicationContext(), android.R.anim.anticipate_overshoot_interpolator
                ));
                playToggleAnimation
                        = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, pivot, pivot);
                playToggleAnimation.setDuration(500);
                playToggleAnimation.setInterpolator(AnimationUtils.loadInterpolator(
                        getApplicationContext(), android.R.anim.anticipate_overshoot_interpolator
                ));
                stopToggleAnimation
                        = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, pivot, pivot);
                stopToggleAnimation.setDuration(500);
                stopToggleAnimation.setInterpolator(AnimationUtils.loadInterpolator(
                        getApplicationContext(), android.R.anim.anticipate_overshoot_interpolator
                ));
                modeToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Forcing checked overrides the toggle the click just made, so the button
                        // stays lit while the next song is chosen.
                        modeToggle.setChecked(true);
                        stopToggle.setChecked(false);
                        modeToggle.startAnimation(modeToggleAnimation);
                        controller.nextSong();
                    }
                });
                playToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playToggle.setChecked(true);
                        stopToggle.setChecked(false);
                        playToggle.startAnimation(playToggleAnimation);
                        controller.loadCache();
                        drumSet.startLoop();
                    }
                });
                stopToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopToggle.setChecked(true);
                        // When stop returns true, all three controls are disabled until onFinished
                        // re-enables them.
                        if (controller.stop()) {
                            modeToggle.setClickable(false);
                            playToggle.setClickable(false);
                            stopToggle.setClickable(false);
                        }
                        stopToggle.startAnimation(stopToggleAnimation);
                        drumSet.stopLoop();
                    }
                });
                volumeToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        volumeToggle.setChecked(true);
                        // The volume button stays checked until onCacheLoaded clears it.
                        controller.requestStart();
                    }
                });
            }
        });
        tracker.sendEvent("state", "life", "audioTrackLoadComplete");
    }

    @Override
    protected void onDestroy() {
        // Runs even if loading failed, since drumSet comes from the layout; the controller is
        // stopped only if it was created.
        drumSet.releaseSounds();
        if (controller != null) {
            controller.stop();
        }
        tracker.sendEvent("state", "life", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Returns the controls to the stopped state and undoes the disabling done by the
                // stop handler.
                playToggle.setChecked(false);
                modeToggle.setChecked(false);
                stopToggle.setChecked(true);
                playToggle.setClickable(true);
                modeToggle.setClickable(true);
                stopToggle.setClickable(true);
                drumSet.stopLoop();
            }
        });
    }

    @Override
    public void onCacheLoaded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                volumeToggle.setChecked(false);
            }
        });
    }

    @Override
    public void onStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playToggle.setChecked(true);
                drumSet.startLoop();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentLayout = findViewById(R.id.content_layout);
        // Content stays hidden until setupViews shows it after a successful load.
        contentLayout.setVisibility(View.INVISIBLE);
        drumSet = findViewById(R.id.drum_set);
        drumSet.setVibeCallback(this);
        modeToggle = findViewById(R.id.mode_toggle);
        playToggle = findViewById(R.id.play_toggle);
        stopToggle = findViewById(R.id.stop_toggle);
        volumeToggle = findViewById(R.id.volume_toggle);
        rootLayout = findViewById(R.id.root_layout);
        modeToggle.setChecked(false);
        playToggle.setChecked(false);
        stopToggle.setChecked(true);
        volumeToggle.setChecked(false);
        loadingView = new BradeRiaView(this);
        // The load result comes back through onResult; the view is placed at five button sizes
        // wide by one high.
        loadingView.startUpdate(this);
        RelativeLayout.LayoutParams loadingViewLayoutParams = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.image_button_size) * 5,
                getResources().getDimensionPixelSize(R.dimen.image_button_size)
        );
        rootLayout.addView(loadingView, loadingViewLayoutParams);
        helpButton = findViewById(R.id.help_button);
        tracker.setupHelpButton(helpButton);
        tracker.sendEvent("state", "life", "onCreate");
    }

    @Override
    public void onResult(boolean isSuccess) {
        if (isSuccess) {
            controller = new SongPlayer(this);
            // Both listeners are set before setupViews so the controller can report state and
            // beats as soon as the controls work.
            controller.setStateListener(this);
            controller.setBeatListener(drumSet);
            setupViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) {
            // The drum loop restarts only when the controller accepts the resume and is still
            // playing.
            if (controller.onResume()) {
                if (controller.isPlaying()) {
                    drumSet.startLoop();
                }
            }
        }

    }

    @Override
    protected void onPause() {
        if (controller != null) {
            // The controller pauses first, then the drum animation stops, before the superclass
            // call.
            controller.onPause();
        }
        drumSet.stopLoop();
        super.onPause();
    }
}
