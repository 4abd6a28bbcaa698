/*
 * Streams a drum loop, a song, or both mixed, to one mono 16-bit AudioTrack from a single
 * background thread, writing one 125 ms step (5512 bytes) per loop pass. onStartDrum and
 * onStartSong load pattern bytes or open a song asset, set flags, and start or wake that thread.
 * onPause, onResume, onStop and audio focus changes steer the thread through volatile flags and
 * interrupts. At each bar start (step 0 of 16) the thread applies pending song changes and
 * fill-ins, then on every step it fires tone callbacks for kick, snare or fill hits and writes
 * mixed samples. The song stream is read and replaced only while holding this object's monitor.
 */
package com.jallania.mybabydrum;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.widget.Toast;

import com.jallania.mybabyxmasdrum.R;
import com.jallania.utility.GoogleServiceManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Registers itself with AudioManager as the focus listener each time a SoundThread is built, and
 * unregisters in onStop.
 */
public class AudioTrackManager2 implements IAudioTrackManager, AudioManager.OnAudioFocusChangeListener {

    private MainActivity context;
    private SoundThread soundThread;
    private Callback callback = null;
    private ToneCallback toneCallback = null;
    /**
     * Chosen at random from 0 to 2 when a fill bar starts; it picks both the fill file "<n>.f" and
     * the row of dataFills used for that bar's tone callbacks.
     */
    private int fillIndex = 0;
    private byte[] buffer;
    /**
     * Half of bufferSize: 2756 samples, one step of mixed song-and-drum output.
     */
    private final int shortBufferSize = 2756;
    private short[] shortBuffer;
    /**
     * One bar: 16 steps of 5512 bytes, 88192 bytes of 16-bit little-endian mono. It holds the
     * current drum set, or the fill while a fill bar plays.
     */
    private byte[] drumBuffer;
    private byte[] dcBuffer;
    private InputStream songInput = null;
    private BufferedInputStream bufferedInputStream = null;
    private boolean isSong = false;
    public boolean isDrum = false;
    /**
     * Song bytes are read only while this is true. It turns true at the first bar start after
     * isSong is set, so a song joins on a bar line.
     */
    private boolean isSongRun = false;
    /**
     * Set when a song ends during drum play, so the next bar, the fill, plays without song audio.
     */
    private boolean isNext = false;
    /**
     * isFillin is a pending request taken at the next bar start; isFillRun marks that the current
     * bar is a fill, and when that bar ends the next drum set is loaded.
     */
    private boolean isFillin = false;
    private boolean isFillRun = false;
    private int songIndex;
    private int drumIndex;
    /**
     * Set when a fill bar ends and kept until onStop; it turns on the dcBuffer overlay, which
     * restarts from its first byte after each fill.
     */
    private boolean isFirst = false;
    /**
     * 132288 bytes, 66144 samples or 24 steps, a bar and a half of overlay.
     */
    private int dcBufferSize = 132288;
    private AudioManager audioManager;
    /**
     * Set once 16 steps have each taken over 125 ms of wall time; after that the timing is no
     * longer measured.
     */
    private boolean isLow = false;

    public AudioTrackManager2(MainActivity context) {
        this.context = context;
        soundThread = null;
        buffer = new byte[bufferSize];
        drumBuffer = new byte[byteDrumSize];
        dcBuffer = new byte[dcBufferSize];
        shortBuffer = new short[shortBufferSize];

        // Loaded once per manager; a failure is reported and construction goes on.
        try (InputStream dcInput = context.getAssets().open("pcm/dc.pcm")) {
            dcInput.read(dcBuffer);
        } catch (IOException e) {
            e.printStackTrace();
            GoogleServiceManager.sendExcption(e);
        }

        // Random starting points. onStartDrum and onStartSong advance before use, so the first
        // pattern or song played is the one after this index, e.g. songIndex 3 of 4 wraps to 0.
        drumIndex = (int)(Math.random()*dataDrumSets.length);
        songIndex = (int)(Math.random()*songs.length);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void setCallback(Callback cb) {
        callback = cb;
    }

    @Override
    public void setToneCallback(ToneCallback cb) {
        toneCallback = cb;
    }

    // audio callback
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only these four focus codes act; any other is ignored. callback and toneCallback must be
        // set before focus changes arrive, since they are called without a null check.
        switch(focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                onResume();
                toneCallback.onResume();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                onStop();
                callback.audioTrackStop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                onPause();
                toneCallback.onPause();
                break;
        }
    }

    /**
     * Reads the 16-bit sample whose low byte sits at index: bytes 0x34, 0x12 give 0x1234 = 4660.
     * Masking the low byte with 0xff stops its sign from spreading, so 0xFF, 0x00 gives 255 rather
     * than -1.
     */
    public short littleEndianToShort(byte[] data, int index) {
        short value = (short) ((data[index+1] << 8) & 0xff00 | (data[index] & 0xff));
        return value;
    }

    /**
     * Inverse of littleEndianToShort: -2 (0xFFFE) is stored as 0xFE, then 0xFF.
     */
    public void writeShortToLittleEndian(short data, byte[] buffer, int index){
        buffer[index]   = (byte)(data & 0xFF);
        buffer[index+1] = (byte)((data >> 8) & 0xFF);
    }

    //load drum
    public void onStartDrum() {
        // Wraps after the last set, e.g. index 5 of 6 sets goes to 0. The sound thread also calls
        // this when a fill bar ends.
        drumIndex++;
        drumIndex %= dataDrumSets.length;

        try {
            // Reads the bar from the app's private files as "<index>.d". If the open or read
            // fails, the exception is reported, isDrum keeps its value and no thread is started or
            // woken.
            FileInputStream input = context.openFileInput(drumIndex + ".d");
            input.read(drumBuffer);
            input.close();
            isDrum = true;
            createSoundThread();
        } catch (Exception e) {
            GoogleServiceManager.sendExcption(e);
        }
    }

    //load song
    public synchronized void onStartSong() {
        songIndex++;
        songIndex %= songs.length;

        // Stops song reads until the next bar start sets this again, so the new song starts on a
        // bar line.
        isSongRun = false;

        if (songInput != null) {
            try {
                songInput.close();
            } catch (Exception e) { }
        }

        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
            } catch (Exception e) { }
        }

        try {
            songInput = context.getAssets().open("pcm/" + songs[songIndex] + ".pcm");
            // Buffers one bar's worth of bytes (88192) ahead of the 5512-byte reads.
            bufferedInputStream = new BufferedInputStream(songInput, byteDrumSize);

            isSong = true;
            createSoundThread();
        } catch (Exception e) {
            GoogleServiceManager.sendExcption(e);
        }
    }

    private void createSoundThread() {
        // Only one SoundThread exists at a time; onStop clears it, so the next start builds a
        // fresh track.
        if(soundThread == null) {
            soundThread = new SoundThread();
            soundThread.start();
        } else {
            soundThread.isPause = false;
            // A paused thread sleeps with Thread.sleep(Long.MAX_VALUE). Only an interrupt wakes
            // it, and it is sent even before the sleep so that no wake is lost.
            soundThread.interrupt();
        }
    }

    @Override
    public void onStop() {
        audioManager.abandonAudioFocus(this);
        if(soundThread != null) {
            soundThread.isRun = false;
            soundThread.isPause = false;
            // Clearing isPause and interrupting wakes a thread sleeping in its pause, so it sees
            // isRun false and leaves its loop.
            soundThread.interrupt();

            boolean isThreadDead = true;
            // join is retried when the calling thread is interrupted, so the thread has ended and
            // released its track before the flags and streams below are reset.
            while(isThreadDead) {
                try {
                    soundThread.join();
                    isThreadDead = false;
                } catch (InterruptedException e) {
                }
            }
            soundThread = null;
        }
        isDrum = false;
        isSong = false;
        isSongRun = false;
        isFillin = false;
        isFillRun = false;
        isFirst = false;
        callback.audioTrackStopFillin();

        if (songInput != null) {
            try {
                songInput.close();
                songInput = null;
            } catch (Exception e) { }
        }

        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
                bufferedInputStream = null;
            } catch (Exception e) { }
        }
    }

    @Override
    public void onPause() {
        // Only sets the flag; the thread pauses the track after finishing its current step, up to
        // 125 ms of audio later.
        if(soundThread != null) {
            soundThread.isPause = true;
        }
    }

    @Override
    public boolean onResume() {
        // Returns false when no thread exists, e.g. before any start or after onStop.
        if(soundThread != null) {
            soundThread.isPause = false;
            soundThread.interrupt();
            return true;
        }
        return false;
    }

    @Override
    public void onFillin() {
        // Taken only at the next bar start, so a fill always begins on step 0.
        isFillin = true;
    }

    @Override
    public boolean isLoadComplete() {
        return true;
    }

    /**
     * Runs the audio loop. isRun and isPause are volatile because other threads write them.
     */
    class SoundThread extends Thread {
        private AudioTrack audioTrack;
        private volatile boolean isRun = true;
        private volatile boolean isPause = false;

        public SoundThread() {
            // The constructor runs on the thread that calls createSoundThread, so focus is
            // requested from there for each new thread.
            audioManager.requestAudioFocus(AudioTrackManager2.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // Uses the smallest buffer the platform allows, so each write of a step blocks until
            // room frees up, which paces the loop at about one step per 125 ms.
            int size = AudioTrack.getMinBufferSize(samplerate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            try {
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC, samplerate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM
                );
                if(audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    throw new IllegalStateException("AudioTrack not initialized");
                }
            } catch (Exception e) {
                GoogleServiceManager.sendExcption(e);
                Toast.makeText(context, R.string.err_sound_make, Toast.LENGTH_SHORT).show();
                // With isRun false, run() releases the track if there is one and returns at once.
                isRun = false;
            }

            // The first write in run() sends this buffer, priming the track with 125 ms of silence
            // before play.
            for(int i=0; i<bufferSize; i++) {
                buffer[i] = 0;
            }
        }

        @Override
        public void run() {
            // Low priority until audio is playing, then raised to max.
            setPriority(Thread.MIN_PRIORITY);

            // the constructor refuses a track that is not ready; give up when stopped
            do {
                if(!isRun) {
                    if(audioTrack != null) {
                        audioTrack.release();
                    }
                    return;
                }
            } while(audioTrack.getState() != AudioTrack.STATE_INITIALIZED);
            audioTrack.write(buffer, 0, bufferSize);
            audioTrack.play();

            setPriority(Thread.MAX_PRIORITY);

            // drumTurn is the step 0..15; drumTone and snareTone are cursors into the kick and
            // snare step lists; fillinTurn is the byte offset into dcBuffer; turnChecker counts
            // slow steps.
            int drumTurn = 0;
            int drumTone = 0;
            int snareTone = 0;
            int fillinTurn = 0;
            int turnChecker = 0;
            boolean ret;
            boolean isEnd;
            long previousTime = System.currentTimeMillis();
            while(isRun) {
                //add Turn RhythmLine
                if (drumTurn == 0) {

                    // After a song ended during drum play, isNext keeps the song off for one more
                    // bar; otherwise a newly started song joins here.
                    if(isSong) {
                        if(isNext) {
                            isNext = false;
                            isSongRun = false;
                        } else {
                            if(!isSongRun) isSongRun = true;
                        }
                    }
                    // The fill bar just ended: load the next drum set over the fill and restart
                    // the overlay from byte 0. This is checked before isFillin, so a fill
                    // requested during a fill bar starts right after this reload.
                    if(isFillRun) {
                        onStartDrum();
                        isFillRun = false;
                        isFirst = true;
                        toneCallback.onToneCall(7);
                        callback.audioTrackStopFillin();
                        fillinTurn = 0;
                    }
                    if(isFillin) {
                        isFillin = false;
                        isFillRun = true;
                        isDrum = true;
                        callback.audioTrackDrumStart();

                        fillIndex = (int)(Math.random()*3);
                        try {
                            // Overwrites drumBuffer with the fill bar; on failure the previous
                            // bar's bytes stay and the fill tones still fire.
                            FileInputStream input = context.openFileInput(fillIndex + ".f");
                            input.read(drumBuffer);
                            input.close();
                        } catch (Exception e) {
                            GoogleServiceManager.sendExcption(e);
                        }
                    }
                    // Both cursors restart each bar because the step lists are matched in order.
                    drumTone = 0;
                    snareTone = 0;
                }

                // song mode
                if (isSongRun && !isDrum) {
                    try {
                        synchronized (AudioTrackManager2.this) {
                            // Holding the manager's monitor keeps onStartSong from swapping the
                            // stream during the read.
                            isEnd = bufferedInputStream.read(buffer) == -1;
                        }
                        audioTrack.write(buffer, 0, bufferSize);
                    } catch (IOException e) {
                        isEnd = true;
                    }

                    if(isEnd) {
                        // Called from this thread, onStartSong also interrupts this thread through
                        // createSoundThread; that wake is cleared before the pause check below.
                        onStartSong();
                    }
                } else if(isDrum) {

                    if (isFillRun) {
                        toneCallback.onToneCall(dataFills[fillIndex][drumTurn]);
                    } else {
                        // One cursor per list works because entries must be ascending and within
                        // 0..15. With set 0, kicks {0, 2, 6, 10} fire tone 1 at steps 0, 2, 6 and
                        // 10, and the cursor passes each entry once per bar.
                        ret = false;
                        if(drumTone < dataDrumSets[drumIndex][1].length) {
                            if(drumTurn == dataDrumSets[drumIndex][1][drumTone]) {
                                drumTone++;
                                ret = true;
                            }
                        }
                        if(ret) {
                            // kick
                            toneCallback.onToneCall(1);
                        }

                        ret = false;
                        if(snareTone < dataDrumSets[drumIndex][2].length) {
                            if(drumTurn == dataDrumSets[drumIndex][2][snareTone]) {
                                snareTone++;
                                ret = true;
                            }
                        }
                        if(ret) {
                            // snare
                            toneCallback.onToneCall(2);
                        }
                    }

                    // Start of this step's slice in drumBuffer: step 3 begins at 16536, and step
                    // 15 at 82680, ending at 88192.
                    int byteDrumOffset = drumTurn*bufferSize;
                    if(isSongRun) {
                        try {
                            synchronized (AudioTrackManager2.this) {
                                isEnd = !(bufferedInputStream.read(buffer) != -1);
                            }
                        } catch (IOException e) {
                            isEnd = true;
                        }

                        int i = 0;
                        if (isFirst) {
                            for (int j = 0; j < bufferSize; j+=2, i++) {
                                if(fillinTurn < dcBufferSize) {
                                    // Each sample sums overlay, drum and song, then scales by
                                    // mixVolume. j walks bytes by two while i counts samples, and
                                    // fillinTurn moves two bytes per sample until it reaches
                                    // 132288.
                                    int dc = (int) (littleEndianToShort(dcBuffer, fillinTurn) + littleEndianToShort(drumBuffer, j + byteDrumOffset));
                                    int buf = (int) ((dc + littleEndianToShort(buffer, j)) * mixVolume);
                                    // Clamped rather than wrapped: drum 20000 plus song 25000 is
                                    // 45000, times 0.79 gives 35550, stored as 32767.
                                    if (buf > Short.MAX_VALUE) buf = Short.MAX_VALUE;
                                    if (buf < Short.MIN_VALUE) buf = Short.MIN_VALUE;
                                    shortBuffer[i] = (short) buf;
                                    fillinTurn++;
                                    fillinTurn++;
                                } else {
                                    int dc = (int) (littleEndianToShort(drumBuffer, j + byteDrumOffset));
                                    int buf = (int) ((dc + littleEndianToShort(buffer, j)) * mixVolume);
                                    if (buf > Short.MAX_VALUE) buf = Short.MAX_VALUE;
                                    if (buf < Short.MIN_VALUE) buf = Short.MIN_VALUE;
                                    shortBuffer[i] = (short) buf;
                                }
                            }
                        } else {
                            for (int j = 0; j < bufferSize; j+=2, i++) {
                                int dc = (int) (littleEndianToShort(drumBuffer, j + byteDrumOffset));
                                int buf = (int) ((dc + littleEndianToShort(buffer, j)) * mixVolume);
                                if (buf > Short.MAX_VALUE) buf = Short.MAX_VALUE;
                                if (buf < Short.MIN_VALUE) buf = Short.MIN_VALUE;
                                shortBuffer[i] = (short) buf;
                            }
                        }

                        // 2756 shorts, the same 125 ms as the 5512-byte writes.
                        audioTrack.write(shortBuffer, 0, shortBufferSize);

                        // The next song opens now but sounds only from the second bar start on.
                        // The first bar start consumes isNext and begins the fill; the second sets
                        // isSongRun and loads the next drum set.
                        if(isEnd) {
                            onStartSong();
                            isFillin = true;
                            isNext = true;
                        }
                    } else {
                        if(isFirst) {
                            // The loop's own i++ plus the one in each branch advance i by one
                            // sample, two bytes, per pass.
                            for (int i = 0; i < bufferSize; i++) {
                                if (fillinTurn < dcBufferSize) {
                                    int dc = (int) (littleEndianToShort(dcBuffer, fillinTurn) + littleEndianToShort(drumBuffer, i + byteDrumOffset));
                                    int buf = (int) (dc * mixVolume);
                                    if (buf > Short.MAX_VALUE) buf = Short.MAX_VALUE;
                                    if (buf < Short.MIN_VALUE) buf = Short.MIN_VALUE;
                                    writeShortToLittleEndian((short) buf, buffer, i);
                                    fillinTurn++;
                                    fillinTurn++;
                                    i++;
                                } else {
                                    // Past the overlay, drum bytes are copied unscaled, as in the
                                    // plain drum write below.
                                    buffer[i] = (drumBuffer[i + byteDrumOffset]);
                                    i++;
                                    buffer[i] = (drumBuffer[i + byteDrumOffset]);
                                }
                            }
                            audioTrack.write(buffer, 0, bufferSize);
                        } else {
                            audioTrack.write(drumBuffer, byteDrumOffset, bufferSize);
                        }
                    }
                }

                drumTurn++;
                // 16 steps make one bar, 2 s of audio.
                drumTurn %= stepDrumSize;

                if(!isLow) {
                    long currentTime = System.currentTimeMillis();
                    int diff = (int)(currentTime-previousTime);
                    // A pass longer than 125 ms took more time than the audio it queued. After 16
                    // such passes, not necessarily in a row, isLow is set.
                    if(diff > 125) {
                        turnChecker++;
                        if(turnChecker == stepDrumSize) {
                            isLow = true;
                        }
                    }
                    previousTime = currentTime;
                }

                // Clears a wake that found this thread awake, so that it does not cut the next pause
                // short.
                Thread.interrupted();
                if(isPause) {
                    try {
                        // Pause only a playing track, and on wake resume only a paused one, so the
                        // track's state follows the flag.
                        if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            audioTrack.pause();
                        }
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException e) {
                        // Interrupts from onResume, createSoundThread and onStop all land here;
                        // after onStop, isRun is already false and the loop ends.
                        isPause = false;
                        if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                            audioTrack.play();
                        }
                    }
                }
            }

            // Only a track that initialized is stopped, flushed of queued audio and released.
            if(audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.stop();
                audioTrack.flush();
                audioTrack.release();
            }
        }
    }
}
