/*
 * Shows a spinner and a percentage label while it builds mixed 16-bit sound buffers from six
 * bundled PCM samples and saves them as app-private files. startUpdate runs UpdateThread, which
 * skips the work when getSoundList finds every expected file. Otherwise it calls prepareSounds:
 * loadRawPcm fills pcmData, then writeSoundFiles mixes the samples per the SongController tables
 * through mixSound and readSample and writes one file per pattern and one per beat. Progress
 * reaches the label through post, and the outcome goes once to the UpdateCallback on the worker
 * thread.
 */
package braderia;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.jallania.mybabydrum.SongController;

import com.jallania.mybabyxmasdrum.R;

import util.ErrorReporter;

public class BradeRiaView extends RelativeLayout {
    public interface UpdateCallback {
        public void onResult(boolean success);
    }

    private String status;
    /**
     * Holds six sample buffers, indexed 0 to 5 in the order loadRawPcm loads them; writeSoundFiles
     * reads it, so it must be filled first.
     */
    private byte[][] pcmData; // load from raw only
    private UpdateCallback listener = null;

    private LinearLayout container;
    private ProgressBar progressBar;
    private TextView label;
    private String baseText;

    public BradeRiaView(Context context) {
        super(context);

        // Build layout
        container = new LinearLayout(context);
        addView(container);
        container.setOrientation(LinearLayout.HORIZONTAL);

        progressBar = new ProgressBar(context);
        container.addView(progressBar);

        label = new TextView(context);
        container.addView(label, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
        label.setGravity(Gravity.CENTER_VERTICAL);
        baseText = context.getString(R.string.progressLabel);
        label.setText(baseText);
    }

    private boolean writeSoundFiles() {
        byte[] pcmMix;
        // patterns: mix the first three samples into one buffer each
        for (int i = 0; i < SongController.patternTable.length; i++) {
            // 88192 bytes is twice the 44096-byte cap on one sample, and sixteen positions of 5512
            // bytes fill it exactly (16 × 5512 = 88192); each pattern starts from a fresh zeroed
            // buffer, that is, from silence.
            pcmMix = new byte[88192];

            // Slot k of a pattern lists the bar positions where sample k plays; position 3, for
            // example, mixes the sample in from byte 3 × 5512 = 16536.
            for (int j = 0; j < SongController.patternTable[i][0].length; j++)
                mixSound(pcmMix, pcmData[0], SongController.patternTable[i][0][j]);

            for (int j = 0; j < SongController.patternTable[i][1].length; j++)
                mixSound(pcmMix, pcmData[1], SongController.patternTable[i][1][j]);

            for (int j = 0; j < SongController.patternTable[i][2].length; j++)
                mixSound(pcmMix, pcmData[2], SongController.patternTable[i][2][j]);

            // Save
            // Pattern i is stored as "i.d" and beat i as "i.f". getSoundList checks exactly
            // these names.
            try (FileOutputStream fos = getContext().openFileOutput(i + ".d", Context.MODE_PRIVATE)) {
                fos.write(pcmMix);
            } catch (Exception e) {
                ErrorReporter.report(e);
                return false;
            }

            // Patterns cover 0 to 70 percent; with five patterns, i = 2 gives 2 / 4 × 70 = 35.
            updateProgress((int)((float)i / (SongController.patternTable.length-1) * 70.0f));
        }

        // beats: each entry selects the sample for that position
        for (int i = 0; i < SongController.beatTable.length; i++) {
            pcmMix = new byte[88192];

            for (int j = 0; j < SongController.beatTable[i].length; j++)
                mixSound(pcmMix, pcmData[SongController.beatTable[i][j]], j);

            // Save
            try (FileOutputStream fos = getContext().openFileOutput(i + ".f", Context.MODE_PRIVATE)) {
                fos.write(pcmMix);
            } catch (Exception e) {
                ErrorReporter.report(e);
                return false;
            }

            // Beats cover the rest, 70 to 100 percent, so the last beat reports 100.
            updateProgress((int)((float)i / (SongController.beatTable.length-1) * 30.0f + 70.0f));
        }

        return true;
    }

    private byte[] loadPcm(String filename, int skipByte) {
        String path = "pcm/" + filename;
        try (InputStream in = getContext().getAssets().open(path)) {
            // available() is taken as the asset's full length; after the skipped bytes the buffer
            // is capped at 44096, so longer samples are cut short and shorter ones keep their
            // size.
            int size = in.available()-skipByte;

            byte[] buffer = new byte[size > 44096 ? 44096 : size];
            if (skipByte != 0) //read dummy
                in.read(new byte[skipByte]);
            in.read(buffer);
            return buffer;
        } catch (IOException e) {
            ErrorReporter.report(e);
            // A null slot makes a later mixSound throw, which ends up as a false result from
            // prepareSounds.
            return null;
        }
    }

    //make 16bit short sample
    private short readSample(byte a, byte b, byte c, byte d) {
        // Each byte pair is a little-endian signed 16-bit value: the high byte is shifted up and
        // the low byte masked so it stays unsigned.
        short A = (short)( ((b << 8) & 0xff00) | (a & 0x00ff) );
        short B = (short)( ((d << 8) & 0xff00) | (c & 0x00ff) );

        // The sum is scaled by 0.79 and then clamped; 30000 + 20000 gives 39500, which is clamped
        // to 32767.
        int i = (int)((A + B) * 0.79f);
        if (i > Short.MAX_VALUE) i = Short.MAX_VALUE;
        if (i < Short.MIN_VALUE) i = Short.MIN_VALUE;
        return (short)i;
    }

    // positions are 5512 bytes apart
    private void mixSound(byte[] destination, byte[] source, int indexInBar) {
        int offset = indexInBar * 5512;
        // Mixing stops at whichever ends first, the sample or the buffer, so a sample placed at a
        // late position is cut off at the end of the bar.
        int max = Math.min(destination.length - offset, source.length);

        for (int i = 0; i < max; i += 2) {
            short sample = readSample(destination[offset+i], destination[offset+i+1], source[i], source[i+1]);

            // write 16bit
            destination[offset+i] = (byte)(sample & 0xff);
            // The result is written back little-endian in place, so each later mixSound call adds
            // onto what the earlier ones left.
            destination[offset+i+1] = (byte)((sample >> 8) & 0xff);
        }
    }

    private void updateProgress(final int percent) {
        // post runs the label change on the UI thread, because writeSoundFiles calls this method
        // from UpdateThread.
        post(new Runnable() {
            @Override
            public void run() {
                label.setText(baseText + " " + percent + "%");
            }
        });
    }

    public void loadRawPcm() {
        // load from raw
        pcmData = new byte[6][];
        pcmData[0] = loadPcm("dh.pcm", 0);
        pcmData[1] = loadPcm("db.pcm", 0);
        pcmData[2] = loadPcm("ds.pcm", 0);
        pcmData[3] = loadPcm("dst.pcm", 0);
        pcmData[4] = loadPcm("dlt.pcm", 0);
        pcmData[5] = loadPcm("dft.pcm", 0);
    }

    public boolean getSoundList() {
        // check files
        for (int i = 0; i < SongController.patternTable.length; i++) {
            // A single missing file makes the whole set count as absent, so UpdateThread then
            // regenerates every file.
            File file = getContext().getFileStreamPath(i + ".d");
            if (!file.exists())
                return false;
        }

        // check files
        for (int i = 0; i < SongController.beatTable.length; i++) {
            File file = getContext().getFileStreamPath(i + ".f");
            if (!file.exists())
                return false;
        }

        return true;
    }

    public void startUpdate(UpdateCallback callback) {
        // The listener is stored before the thread starts; each run calls it once, on the worker
        // thread rather than the UI thread.
        listener = callback;
        new UpdateThread().start();
    }

    class UpdateThread extends Thread {
        public void run() {
            // When the files already exist the work is skipped; otherwise the result of
            // prepareSounds decides what the listener receives.
            if (getSoundList())
                listener.onResult(true);
            else if (prepareSounds())
                listener.onResult(true);
            else
                listener.onResult(false);
        }
    }

    public boolean prepareSounds() {
        // Any exception from loading or mixing, such as a null sample, is reported and turned into
        // false.
        try {
            // Load sound data from assets
            status = "SoundUpdater loadRawToByte start";
            loadRawPcm();

            // SAVE
            status = "SoundUpdater createSoundSample start";
            if (!writeSoundFiles())
                return false;
        } catch (Exception e) {
            ErrorReporter.report(e);
            return false;
        }

        return true;
    }
}
