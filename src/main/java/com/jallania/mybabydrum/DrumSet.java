/*
 * Builds an eight-pad drum kit view that plays a short sample when a pad is touched and animates a
 * pad when a song beat arrives. The constructor calls initSounds, which loads one WAV per name
 * into a SoundPool and creates the pads, so sounds and pads exist before any size or beat
 * callback. Each name's position in soundNames is the index shared by soundIds, buttons,
 * onPadTouched and onBeat. On each non-zero size change the pads are scaled against a 1920x720
 * design size and placed around the horizontal center, and a cover-scaled background is drawn.
 * releaseSounds frees the pool and bitmaps afterwards.
 */
package com.jallania.mybabydrum;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import util.BitmapUtil;
import util.ErrorReporter;

public class DrumSet extends RelativeLayout implements DrumPadView.OnPadTouchListener, SongController.BeatListener {

    /**
     * Called after each pad touch that starts a sound, from onPadTouched.
     */
    interface VibeCallback {
        void onSoundPlayed();
    }

    private VibeCallback vibeCallback = null;

    /**
     * Asset base names; each loads pcm/<name>.wav, and its position is the pad index used
     * throughout.
     */
    private static final String[] soundNames = {
            "dh", "db", "ds", "dst", "dlt", "dft", "dr", "dc"
    };
    /**
     * Pool ids indexed like soundNames; an entry stays 0 if loading stopped before reaching it.
     */
    private int [] soundIds;
    private SoundPool soundPool;
    private DrumPadView dhButton;
    private DrumPadView dbButton;
    private DrumPadView dsButton;
    private DrumPadView dstButton;
    private DrumPadView dltButton;
    private DrumPadView dftButton;
    private DrumPadView drButton;
    private DrumPadView dcButton;
    private Bitmap background;
    private DrumPadView[] buttons = null;

    @Override
    public void onBeat(int pos) {
        // pos indexes buttons directly, so it must lie in 0..7.
        buttons[pos].playAnimation();
    }

    @Override
    public void onPadTouched(int index) {
        try {
            // Full volume on both channels, priority 0, no repeat, normal rate. The sound starts
            // before the callback, so with no callback set the sound still plays and the exception
            // from the callback call is swallowed.
            soundPool.play(soundIds[index], 1.0f, 1.0f, 0, 0, 1.0f);
            vibeCallback.onSoundPlayed();
        } catch (Exception ignore) { /* nop */ }
    }

    public void initSounds() {
        // Up to 10 streams at once on the music stream, with converter quality 0.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundIds = new int[soundNames.length];
        try {
            for (int i = 0; i < soundNames.length; ++i) {
                // openFd needs the asset stored uncompressed; on any failure the loop stops, later
                // ids keep 0 and the error is reported, but the pads below are still built.
                AssetFileDescriptor afd = getContext().getAssets().openFd("pcm/" + soundNames[i] + ".wav");
                soundIds[i] = soundPool.load(afd, 1);
                afd.close();
            }
        } catch (Exception e) { ErrorReporter.report(e); }
        // The third argument equals the pad's position in soundNames and buttons.
        dhButton = new DrumPadView(getContext(), soundNames[0], 0, 1);
        dbButton = new DrumPadView(getContext(), soundNames[1], 1, 0);
        dsButton = new DrumPadView(getContext(), soundNames[2], 2, 0);
        dstButton = new DrumPadView(getContext(), soundNames[3], 3, 0);
        dltButton = new DrumPadView(getContext(), soundNames[4], 4, 0);
        dftButton = new DrumPadView(getContext(), soundNames[5], 5, 0);
        drButton = new DrumPadView(getContext(), soundNames[6], 6, 1);
        dcButton = new DrumPadView(getContext(), soundNames[7], 7, 1);
        // Kept in soundNames order, so a beat position and a sound index name the same pad.
        buttons = new DrumPadView[] {
                dhButton, dbButton, dsButton, dstButton,
                dltButton, dftButton, drButton, dcButton
        };
        // Children are drawn in add order, so pads added later (dh, dc, dr) overlap earlier ones
        // where they meet; each pad reports touches back to onPadTouched.
        addView(dbButton);
        dbButton.setCallback(this);
        addView(dsButton);
        dsButton.setCallback(this);
        addView(dftButton);
        dftButton.setCallback(this);
        addView(dltButton);
        dltButton.setCallback(this);
        addView(dstButton);
        dstButton.setCallback(this);
        addView(dhButton);
        dhButton.setCallback(this);
        addView(dcButton);
        dcButton.setCallback(this);
        addView(drButton);
        drButton.setCallback(this);
    }

    public void releaseSounds() {
        try {
            // background stays null until onSizeChanged sees a non-zero size; the catch covers
            // that case.
            background.recycle();
        } catch (Exception ignore) {  /* nop */ }
        // The pool cannot be used after release, so no sound plays from this instance afterwards.
        soundPool.release();
        dhButton.recycleBitmap();
        dbButton.recycleBitmap();
        dsButton.recycleBitmap();
        dstButton.recycleBitmap();
        dltButton.recycleBitmap();
        dftButton.recycleBitmap();
        drButton.recycleBitmap();
        dcButton.recycleBitmap();
    }

    public void startLoop() {
        // Only the dh pad loops its animation; the flag is set first so the started animation
        // repeats.
        dhButton.setLoop(true);
        dhButton.playAnimation();
    }

    public void stopLoop() {
        try {
            dhButton.setLoop(false);
            dhButton.clearAnimation();
        } catch (Exception ignore) { /* nop */ }
    }

    public DrumSet(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pads are created here, so buttons is non-null by the time onSizeChanged runs.
        initSounds();
    }


    @Override
    public void onPause() {
        stopLoop();
    }

    @Override
    public void onResume() {
        startLoop();
    }

    /**
     * Reference size for the pad artwork; the smaller axis ratio scales every pad so the whole set
     * fits both ways.
     */
    private float designWidth = 1920;
    private float designHeight = 720;

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        Log.d("DrumSet", "onSizeChanged: " + w + ", " + h);
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero dimension would give a zero scale, and Bitmap.createBitmap rejects a zero width
        // or height.
        if (w == 0 || h == 0) {
            return;
        }

        float xRatio = w / designWidth;
        float yRatio = h / designHeight;

        // Example: 1280x720 gives ratios 0.667 and 1.0, so every pad scales by 0.667.
        final float ratio = Math.min(xRatio, yRatio);
        for (DrumPadView button : buttons) {
            button.setScale(ratio);
            button.createAnimation();
        }
        // Pads are placed relative to the horizontal center and the snare's size
        post(new Runnable() {
            @Override
            public void run() {
                int centerX = w / 2;
                RelativeLayout.LayoutParams dbLayoutParams = new RelativeLayout.LayoutParams(
                        dbButton.getScaledWidth(),
                        dbButton.getScaledHeight()
                );
                dbLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
                // Left edge sits 0.45 snare widths right of center; e.g. w=1280 with a 300-pixel
                // snare gives 640+135=775.
                dbLayoutParams.setMargins(
                        (int)(centerX + (dsButton.getScaledWidth() * 0.45)),
                        0,
                        0,
                        0
                );
                dbButton.setLayoutParams(dbLayoutParams);

                RelativeLayout.LayoutParams dsLayoutParams = new RelativeLayout.LayoutParams(
                        dsButton.getScaledWidth(),
                        dsButton.getScaledHeight()
                );
                // The snare sits centered on the bottom edge; its size is the reference for the
                // others.
                dsLayoutParams.addRule(CENTER_HORIZONTAL);
                dsLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
                dsButton.setLayoutParams(dsLayoutParams);

                RelativeLayout.LayoutParams dstLayoutParams = new RelativeLayout.LayoutParams(
                        dstButton.getScaledWidth(),
                        dstButton.getScaledHeight()
                );
                dstLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
                // With ALIGN_PARENT_BOTTOM a bottom margin raises the pad, here by 0.75 snare
                // heights, with its left edge 1.4 of its own widths left of center.
                dstLayoutParams.setMargins(
                        (int)(centerX - (dstButton.getScaledWidth() * 1.4f)),
                        0,
                        0,
                        (int)(dsButton.getScaledHeight() * 0.75f)
                );
                dstButton.setLayoutParams(dstLayoutParams);


                RelativeLayout.LayoutParams dltLayoutParams = new RelativeLayout.LayoutParams(
                        dltButton.getScaledWidth(),
                        dltButton.getScaledHeight()
                );
                dltLayoutParams.addRule(CENTER_HORIZONTAL);
                dltLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
                // Centered like the snare but raised by 0.95 snare heights.
                dltLayoutParams.setMargins(
                        0,
                        0,
                        0,
                        (int)(dsButton.getScaledHeight() * 0.95f)
                );
                dltButton.setLayoutParams(dltLayoutParams);

                RelativeLayout.LayoutParams dftLayoutParams = new RelativeLayout.LayoutParams(
                        dftButton.getScaledWidth(),
                        dftButton.getScaledHeight()
                );
                dftLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
                // Offset by 0.4 of the dlt width, not its own, right of center.
                dftLayoutParams.setMargins(
                        (int)(centerX + dltButton.getScaledWidth() * 0.4f),
                        0,
                        0,
                        (int)(dsButton.getScaledHeight() * 0.65f)
                );
                dftButton.setLayoutParams(dftLayoutParams);

                RelativeLayout.LayoutParams dhLayoutParams = new RelativeLayout.LayoutParams(
                        dhButton.getScaledWidth(),
                        dhButton.getScaledHeight()
                );
                dhLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
                // dh and dc share the same left formula; dh is raised 0.31 snare heights, dc a
                // full snare height.
                dhLayoutParams.setMargins(
                        (int)(centerX - (dhButton.getScaledWidth() * 1.9f)),
                        0,
                        0,
                        (int)(dsButton.getScaledHeight() * 0.31f)
                );
                dhButton.setLayoutParams(dhLayoutParams);

                RelativeLayout.LayoutParams dcLayoutParams = new RelativeLayout.LayoutParams(
                        dcButton.getScaledWidth(),
                        dcButton.getScaledHeight()
                );
                dcLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
                dcLayoutParams.setMargins(
                        (int)(centerX - (dcButton.getScaledWidth() * 1.9f)),
                        0,
                        0,
                        dsButton.getScaledHeight()
                );
                dcButton.setLayoutParams(dcLayoutParams);

                RelativeLayout.LayoutParams drLayoutParams = new RelativeLayout.LayoutParams(
                        drButton.getScaledWidth(),
                        drButton.getScaledHeight()
                );
                drLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
                // Raised by a snare height plus a quarter of its own height, with its left edge
                // one dft width right of center.
                drLayoutParams.setMargins(
                        centerX + dftButton.getScaledWidth(),
                        0,
                        0,
                        (int)(dsButton.getScaledHeight() + drButton.getScaledHeight() * 0.25f)
                );
                drButton.setLayoutParams(drLayoutParams);
            }
        });

        Bitmap bgBitmap = BitmapUtil.loadBitmap("bg");
        // RGB_565 has no alpha and uses two bytes per pixel.
        background = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas resizeCanvas = new Canvas(background);
        // Cover scaling: the larger ratio fills both axes and extra width is cropped evenly. E.g.
        // a 1000x500 image in a 1280x720 view scales by max(1.28, 1.44)=1.44 to 1440 wide and
        // shifts by (1280-1440)/2=-80; extra height is cut at the bottom since there is no
        // vertical shift.
        float bgRatio = Math.max((float) w / bgBitmap.getWidth(), (float) h / bgBitmap.getHeight());
        int bgWidth = (int) (bgBitmap.getWidth() * bgRatio);
        Matrix bgMatrix = new Matrix();
        bgMatrix.postScale(bgRatio, bgRatio);
        bgMatrix.postTranslate((w - bgWidth) / 2, 0);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        resizeCanvas.drawBitmap(bgBitmap, bgMatrix, paint);
        setBackgroundDrawable(new BitmapDrawable(background));
        // Only the resized copy is kept; the source is recycled once drawn.
        bgBitmap.recycle();
    }

    public void setVibeCallback(VibeCallback callback) {
        vibeCallback = callback;
    }
}
