/*
 * Drives MainActivity end to end under Robolectric. Each test builds the activity and polls the
 * main looper until sounds are prepared and the controls show. It then clicks toggles or touches
 * pads and checks what reached the audio track, the views and the shadows. An audio-data listener
 * records every buffer written to the track and can stall the writing thread. TestTrack can make
 * track setup fail or park the playback thread inside pause. Private state of the activity and its
 * player is read by reflection, and @After stops any playback so threads do not outlive a test.
 */
package com.jallania.mybabydrum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import braderia.BradeRiaView;

import com.jallania.mybabyxmasdrum.R;

/**
 * With mdpi one dp is one pixel, so the landscape screen is 960 by 540 pixels, the sizes the
 * scaling test asserts; native graphics mode makes bitmaps decode and hold real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = MainActivityTest.TestTrack.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Byte length of one step in the prepared sound files; a file holds 16 steps, so 16 × 5512 =
     * 88192 bytes, the length the tests check.
     */
    private static final int STEP = 5512;

    /**
     * Replaced on each start, so after a restart the helpers read the new activity and its player.
     */
    private ActivityController<? extends MainActivity> app;
    private MainActivity activity;
    /** Steps written to the AudioTrack; each write takes a little time (busy, so that only a
     *  paused playback thread sleeps), as on a device. */
    private final List<byte[]> written = new ArrayList<>();
    /**
     * While true, the audio listener keeps spinning instead of returning, which holds the playback
     * thread inside a write so a test can act while playback is mid-step.
     */
    private volatile boolean holdAudio;

    /** A start whose sound preparation finds no samples in the assets. */
    public static class NoSamplesActivity extends MainActivity {
        @Override
        public AssetManager getAssets() {
            // Looper.myLooper() is null on a thread that never prepared a looper, so background
            // work gets an empty AssetManager, while the main thread keeps the real assets and the
            // layout's bitmaps still load.
            return Looper.myLooper() == null ? new AssetManager() : super.getAssets();
        }
    }

    /** An AudioTrack that a test can leave uninitialised, or hold inside pause: after the
     *  playback thread has seen its pause flag and before it sleeps. */
    @Implements(AudioTrack.class)
    public static class TestTrack extends ShadowAudioTrack {
        /**
         * When set, track setup fails for every AudioTrack built afterwards.
         */
        static volatile boolean fail;
        /**
         * One-shot: the next native_pause consumes it, so only that pause blocks.
         */
        static volatile boolean hold;
        /**
         * held tells the test that the playback thread is inside pause; released lets that thread
         * continue.
         */
        static final Semaphore held = new Semaphore(0);
        static final Semaphore released = new Semaphore(0);

        @Implementation
        protected int native_setup(Object attributes, Object format, int[] sampleRate, int channelMask,
                int channelIndexMask, int encoding, int bufferSize, int mode, int[] session,
                Parcel attribution, long nativeTrack, boolean offload, int encapsulation,
                Object tuner, String opPackage) {
            // Returning -20 instead of delegating leaves the shadow track unbuilt, which is how
            // fail leaves the AudioTrack uninitialised.
            return fail ? -20 : super.native_setup(attributes, format, sampleRate, channelMask,
                    channelIndexMask, encoding, bufferSize, mode, session, attribution, nativeTrack,
                    offload, encapsulation, tuner, opPackage);
        }

        @Implementation
        protected void native_pause() {
            // hold is cleared before the signal, so the test's later pauses pass straight through;
            // the thread then parks until the test releases it.
            if (hold) {
                hold = false;
                held.release();
                released.acquireUninterruptibly();
            }
        }
    }

    @Before
    public void listenToAudio() {
        // The flags are static, so they are reset before each test; otherwise one test's failure
        // or hold would carry into the next.
        TestTrack.fail = false;
        TestTrack.hold = false;
        // The listener runs on whichever thread writes to the track.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (written) {
                written.add(data);
            }
            // Each write takes at least 2 ms, and longer while holdAudio is set; the thread spins,
            // so it stays runnable, and a TIMED_WAITING state in the pause tests can only come
            // from the player's own sleep.
            long end = System.nanoTime() + 2_000_000;
            while (System.nanoTime() < end || holdAudio) Thread.onSpinWait();
        });
    }

    @After
    public void stopPlayback() throws Exception {
        // Cleared first so that a writer held in the listener can return; otherwise the stop below
        // could not complete and waitUntilStopped would time out.
        holdAudio = false;
        // player() is null when no activity was built, as in the mixing test, so teardown has
        // nothing to stop.
        if (player() != null) {
            player().stop();
            waitUntilStopped();
        }
    }

    /** Waits until the release thread has ended playback and reset the player. */
    private void waitUntilStopped() throws InterruptedException {
        SongPlayer player = player();
        // Playback counts as ended only when both the release thread field and the playback thread
        // field are null.
        waitFor(() -> player.releaseThread == null && playbackThread() == null);
    }

    /** Returns the loading view, taken before any task that the main looper runs can drop it. */
    private BradeRiaView start(Class<? extends MainActivity> type) {
        app = Robolectric.buildActivity(type).create();
        activity = app.get();
        BradeRiaView loading = ReflectionHelpers.getField(activity, "loadingView");
        // Driving the lifecycle through visible() attaches and lays out the window, so views have
        // the sizes that later tests assert.
        app.start().postCreate(null).resume().visible();
        return loading;
    }

    private BradeRiaView startAndWait() throws Exception {
        BradeRiaView loading = start(MainActivity.class);
        // The content layout turning visible marks the end of loading.
        waitFor(() -> view(R.id.content_layout).getVisibility() == View.VISIBLE);
        return loading;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, roughly ten seconds, and then fails with
        // "timed out".
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            // Idling the main looper runs the tasks that other threads posted to it; in
            // Robolectric's paused looper they would not run on their own.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private SongPlayer player() {
        // Null before any start, so teardown can call it after tests that never build an activity.
        return activity == null ? null : ReflectionHelpers.getField(activity, "controller");
    }

    private Thread playbackThread() {
        return ReflectionHelpers.getField(player(), "playbackThread");
    }

    private DrumPadView pad(int index) {
        // Pads are indexed in the order of the drum set's buttons array; the tests use 0 to 7.
        DrumPadView[] pads = ReflectionHelpers.getField(view(R.id.drum_set), "buttons");
        return pads[index];
    }

    private Animation animation(int pad) {
        return ReflectionHelpers.getField(pad(pad), "animation");
    }

    private boolean wasWritten(byte[] step) {
        // Locked on the list because the listener appends from the playback thread while the test
        // reads.
        synchronized (written) {
            for (byte[] data : written) {
                if (Arrays.equals(data, step)) return true;
            }
            return false;
        }
    }

    private static byte[] step(byte[] data, int index) {
        // For example, index 15 copies bytes 82680 up to 88192, the last step of a 16-step file.
        return Arrays.copyOfRange(data, index * STEP, (index + 1) * STEP);
    }

    private byte[] file(String name) throws Exception {
        return Files.readAllBytes(activity.getFileStreamPath(name).toPath());
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private String[] soundFiles() {
        // Tests read patternIndex + ".d" as a pattern file and drumVariant + ".f" as a count-in.
        return new String[] {"0.d", "1.d", "2.d", "3.d", "4.d", "5.d", "0.f", "1.f", "2.f"};
    }

    private void click(int id) {
        view(id).performClick();
    }

    @Test
    public void startMixesSoundFilesThenShowsControls() throws Exception {
        BradeRiaView loading = startAndWait();
        // The label is the second child of the loading view's first child; it must read 100% even
        // though the view has already left the layout.
        TextView label = (TextView) ((ViewGroup) loading.getChildAt(0)).getChildAt(1);
        assertEquals("Preparing sounds 100%", label.getText().toString());
        assertNull(loading.getParent());
        assertNotNull(player());
        for (String name : soundFiles()) {
            byte[] data = file(name);
            assertEquals(88192, data.length);
            // The first step must not be all zero bytes, which shows that each file holds mixed
            // sound and not just the right length.
            assertFalse(name, Arrays.equals(new byte[STEP], step(data, 0)));
        }
    }

    @Test
    public void laterStartSkipsMixingUnlessAFileIsMissing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String name : soundFiles()) {
            // A single byte in each file makes any mixing visible: a start that left every file at
            // length 1 did not mix.
            try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                out.write(1);
            }
        }
        startAndWait();
        for (String name : soundFiles()) assertEquals(1, file(name).length);

        // Deleting just one file forces a full remix: after the restart all nine files are 88192
        // bytes again.
        assertTrue(activity.getFileStreamPath("2.f").delete());
        // The first activity is torn down before start replaces app and activity.
        app.pause().stop().destroy();
        startAndWait();
        for (String name : soundFiles()) assertEquals(88192, file(name).length);
    }

    @Test
    public void missingSampleEndsLoadingWithControlsHidden() throws Exception {
        start(NoSamplesActivity.class);
        // The content never turns visible here, so the test instead waits for the loader thread,
        // found by a class name ending in UpdateThread, to finish.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().endsWith("UpdateThread")));
        assertFalse(activity.getFileStreamPath("0.d").exists());
        assertEquals(View.INVISIBLE, view(R.id.content_layout).getVisibility());
        assertNull(player());
    }

    @Test
    public void mixClampsAtSixteenBits() throws Exception {
        BradeRiaView mixer = new BradeRiaView(RuntimeEnvironment.getApplication());
        // Each pair is a little-endian 16-bit sample: 0x7530, 0x8ad0 and 0x2710 are 30000, -30000
        // and 10000. The source is mixed onto an equal destination from offset 0.
        byte[] destination = {(byte) 0x30, (byte) 0x75, (byte) 0xd0, (byte) 0x8a, 0x10, 0x27};
        byte[] source = {(byte) 0x30, (byte) 0x75, (byte) 0xd0, (byte) 0x8a, 0x10, 0x27};
        ReflectionHelpers.callInstanceMethod(mixer, "mixSound",
                ClassParameter.from(byte[].class, destination),
                ClassParameter.from(byte[].class, source),
                ClassParameter.from(int.class, 0));
        // 30000+30000 and -30000-30000 clamp; 10000+10000 scales by 0.79 to 15800.
        assertArrayEquals(new byte[] {(byte) 0xff, 0x7f, 0x00, (byte) 0x80, (byte) 0xb8, 0x3d}, destination);
    }

    @Test
    public void padTouchPlaysAnimatesAndVibrates() throws Exception {
        startAndWait();
        // An empty ErrorReporter log means that nothing reported an exception through it while the
        // activity started.
        assertEquals(List.of(), ShadowLog.getLogsForTag("ErrorReporter"));
        // playedSounds is the shadow SoundPool's record of play calls, so its size counts the
        // sounds started.
        List<?> played = ReflectionHelpers.getField(
                shadowOf((android.media.SoundPool) ReflectionHelpers.getField(view(R.id.drum_set), "soundPool")),
                "playedSounds");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        for (int i = 0; i < 8; i++) {
            // Sound and vibration happen during dispatch, so they are checked at once; the pad
            // animation starts only after a looper idle.
            pad(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertEquals(i + 1, played.size());
            assertTrue(shadowOf(vibrator).isVibrating());
            assertEquals(30, shadowOf(vibrator).getMilliseconds());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(animation(i).hasStarted());
        }
    }

    @Test
    public void songToggleStreamsTheNextSong() throws Exception {
        startAndWait();
        // Stalling writes keeps playback on its first write while both clicks and both reads of
        // songIndex happen.
        holdAudio = true;
        click(R.id.mode_toggle);
        int song = ReflectionHelpers.getField(player(), "songIndex");
        click(R.id.mode_toggle);
        int next = ReflectionHelpers.getField(player(), "songIndex");
        // A second click while playing advances the song with wraparound, so from song 3 the next
        // is 0, and the toggle stays checked.
        assertEquals((song + 1) % 4, next);
        assertTrue(((ToggleButton) view(R.id.mode_toggle)).isChecked());
        holdAudio = false;

        byte[] first = step(asset("pcm/" + SongController.songNames[next] + ".pcm"), 0);
        byte[] after = step(asset("pcm/" + SongController.songNames[(next + 1) % 4] + ".pcm"), 0);
        // After the stall ends, the first step of the chosen song and then of the song after it
        // must reach the track, so streaming carries on into the following song.
        waitFor(() -> wasWritten(first));
        waitFor(() -> wasWritten(after));
    }

    @Test
    public void playToggleLoopsThePatternAndAnimatesItsPads() throws Exception {
        startAndWait();
        // With track setup failing, a play click must end playback, toast audioError after a
        // looper idle, and leave the toggle unchecked.
        TestTrack.fail = true;
        click(R.id.play_toggle);
        waitUntilStopped();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.audioError), ShadowToast.getTextOfLatestToast());
        assertFalse(((ToggleButton) view(R.id.play_toggle)).isChecked());

        TestTrack.fail = false;
        click(R.id.play_toggle);
        int pattern = ReflectionHelpers.getField(player(), "patternIndex");
        // Step 15 is the pattern's last; seeing it written, clearing the record and seeing it
        // again shows that the pattern loops.
        byte[] lastStep = step(file(pattern + ".d"), 15);
        waitFor(() -> wasWritten(lastStep));
        synchronized (written) {
            written.clear();
        }
        waitFor(() -> wasWritten(lastStep));

        // While the pattern plays, pads 1 and 2 have animated and pad 3 has not, and pad 0's
        // animation repeats without end.
        assertTrue(animation(1).hasStarted());
        assertTrue(animation(2).hasStarted());
        assertFalse(animation(3).hasStarted());
        assertEquals(Animation.INFINITE, animation(0).getRepeatCount());
    }

    @Test
    public void countInPlaysBeatsThenThePatternWithTheCrashIntro() throws Exception {
        startAndWait();
        click(R.id.play_toggle);
        // Clicking the volume toggle during play starts the count-in; the toggle is checked at
        // once and unchecks when the count-in ends, which the wait relies on.
        click(R.id.volume_toggle);
        ToggleButton volume = view(R.id.volume_toggle);
        assertTrue(volume.isChecked());
        waitFor(() -> !volume.isChecked());

        int variant = ReflectionHelpers.getField(player(), "drumVariant");
        int pattern = ReflectionHelpers.getField(player(), "patternIndex");
        byte[] countIn = file(variant + ".f");
        for (int i = 0; i < 16; i++) {
            assertTrue(wasWritten(step(countIn, i)));
            // Each of the 16 count-in steps must have reached the track and animated the pad that
            // beatTable lists for this variant and step.
            assertTrue(animation(SongController.beatTable[variant][i]).hasStarted());
        }
        byte[] drums = file(pattern + ".d");
        byte[] intro = asset("pcm/dc.pcm");
        byte[] mixed = new byte[STEP];
        // The expected first step is the dc.pcm intro plus the drum step, scaled by 0.79 and
        // clamped to 16 bits, the rule mixClampsAtSixteenBits checks; for example, samples of
        // 20000 and 20000 give 31600.
        for (int i = 0; i < STEP; i += 2) {
            int v = (int) ((player().readShort(intro, i) + player().readShort(drums, i)) * 0.79f);
            player().writeShort((short) Math.max(-32768, Math.min(32767, v)), mixed, i);
        }
        waitFor(() -> wasWritten(mixed));
        // Pad 7 must have animated along with the intro.
        assertTrue(animation(7).hasStarted());
        assertTrue(((ToggleButton) view(R.id.play_toggle)).isChecked());
    }

    @Test
    public void stopEndsPlaybackThenResetsTheToggles() throws Exception {
        startAndWait();
        ToggleButton mode = view(R.id.mode_toggle);
        ToggleButton play = view(R.id.play_toggle);
        click(R.id.stop_toggle);
        // Stopping while nothing plays leaves the mode toggle clickable and starts no thread.
        assertTrue(mode.isClickable());
        assertNull(playbackThread());

        click(R.id.play_toggle);
        waitFor(() -> written.size() > 2);
        holdAudio = true;
        // With a write stalled, stop makes the mode toggle unclickable while stopping, and a
        // second stop() returns false while the first is still in progress.
        click(R.id.stop_toggle);
        assertFalse(mode.isClickable());
        assertFalse(player().stop());
        holdAudio = false;

        // Once the release finishes, both toggles are clickable again, play is unchecked, stop is
        // checked, no thread is left, and pad 0 no longer repeats forever.
        waitFor(() -> mode.isClickable() && play.isClickable());
        assertFalse(play.isChecked());
        assertTrue(((ToggleButton) view(R.id.stop_toggle)).isChecked());
        assertNull(playbackThread());
        assertNotEquals(Animation.INFINITE, animation(0).getRepeatCount());
    }

    @Test
    public void pauseAndResumeHoldPlaybackAndThePadLoop() throws Exception {
        startAndWait();
        click(R.id.play_toggle);
        waitFor(() -> written.size() > 2);
        app.pause();
        // Because the listener spins rather than sleeps, a TIMED_WAITING playback thread means
        // that the pause took hold.
        waitFor(() -> playbackThread().getState() == Thread.State.TIMED_WAITING);
        assertNotEquals(Animation.INFINITE, animation(0).getRepeatCount());
        int count = written.size();
        // No new write during 50 ms confirms that paused playback sends nothing to the track.
        Thread.sleep(50);
        assertEquals(count, written.size());

        app.resume();
        waitFor(() -> written.size() > count);
        shadowOf(Looper.getMainLooper()).idle();
        // After resume, writes continue and pad 0 again loops without end once the looper has run.
        assertEquals(Animation.INFINITE, animation(0).getRepeatCount());

        // A resume after the thread has seen the pause, before it sleeps.
        TestTrack.hold = true;
        app.pause();
        // Blocks until the playback thread is inside native_pause. The resume then lands in that
        // gap, and writing must still go on once the thread is released.
        TestTrack.held.acquire();
        int held = written.size();
        app.resume();
        TestTrack.released.release();
        waitFor(() -> written.size() > held);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Animation.INFINITE, animation(0).getRepeatCount());
    }

    @Test
    public void audioFocusLossStopsAndTransientLossPauses() throws Exception {
        startAndWait();
        click(R.id.play_toggle);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the last focus request lets the test deliver focus changes directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A transient loss must pause playback, leaving the thread asleep, and a gain must bring
        // the writes back.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor(() -> playbackThread().getState() == Thread.State.TIMED_WAITING);
        int count = written.size();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> written.size() > count);

        // A full loss must stop playback and uncheck the play toggle once the looper has run.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitUntilStopped();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((ToggleButton) view(R.id.play_toggle)).isChecked());
    }

    @Test
    public void backPressShowsTheLockTaskMessageOnlyWhenPinned() throws Exception {
        startAndWait();
        activity.onBackPressed();
        // Outside lock task mode a back press shows no toast; once the shadow reports pinned mode
        // it toasts lock_task_message.
        assertNull(ShadowToast.getLatestToast());

        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.lock_task_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpButtonShowsTheHelpText() throws Exception {
        startAndWait();
        click(R.id.help_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog must be showing, with the help text as its message.
        assertEquals(activity.getString(R.string.help_text), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void padsAreScaledFromTheDesignAndTheBackgroundCoversTheView() throws Exception {
        startAndWait();
        View drumSet = view(R.id.drum_set);
        assertEquals(960, drumSet.getWidth());
        assertEquals(540, drumSet.getHeight());
        // min(960 / 1920, 540 / 720) = 0.5; the snare is 360x240 in the design.
        RelativeLayout.LayoutParams snare = (RelativeLayout.LayoutParams) pad(2).getLayoutParams();
        assertEquals(180, snare.width);
        assertEquals(120, snare.height);
        RelativeLayout.LayoutParams kick = (RelativeLayout.LayoutParams) pad(1).getLayoutParams();
        // The kick's left margin is half the 960 width plus 81, and its bottom sits on the drum
        // set's bottom edge at 540.
        assertEquals(480 + 81, kick.leftMargin);
        assertEquals(540, pad(1).getBottom());

        // The background bitmap is scaled to the exact size of the view, so it covers it.
        Bitmap background = ((BitmapDrawable) drumSet.getBackground()).getBitmap();
        assertEquals(960, background.getWidth());
        assertEquals(540, background.getHeight());
        // bg.png is a flat (38, 50, 56); RGB_565 and dithering move each channel a little.
        for (int pixel : new int[] {background.getPixel(0, 0), background.getPixel(959, 539)}) {
            // Each channel may differ by up to 8 from the flat colour.
            assertEquals(38, Color.red(pixel), 8);
            assertEquals(50, Color.green(pixel), 8);
            assertEquals(56, Color.blue(pixel), 8);
        }
    }

    @Test
    public void closeReleasesBitmapsAndStopsPlayback() throws Exception {
        startAndWait();
        click(R.id.play_toggle);
        waitFor(() -> written.size() > 2);
        View drumSet = view(R.id.drum_set);
        // Destroying the activity must recycle the background bitmap and all eight pad bitmaps,
        // and playback must then wind down.
        app.pause().stop().destroy();

        assertTrue(((BitmapDrawable) drumSet.getBackground()).getBitmap().isRecycled());
        for (int i = 0; i < 8; i++) {
            assertTrue(((BitmapDrawable) pad(i).getBackground()).getBitmap().isRecycled());
        }
        waitUntilStopped();
    }
}
