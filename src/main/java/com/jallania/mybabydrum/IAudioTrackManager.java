/*
 * Shared constants and the control contract for an audio manager: sample format, step and bar
 * sizes, fill and drum pattern tables and song asset names, plus callbacks for playback state and
 * per-step tones. Implementers size buffers and time steps from these constants, so changing one
 * changes both there.
 */
package com.jallania.mybabydrum;

public interface IAudioTrackManager {
    String tag = "IAudioTrackManager";

    int samplerate = 22050;
    float mixVolume = 0.79f;

    /**
     * 5512 bytes of 16-bit mono is 2756 samples, 125 ms at 22050 Hz: one step.
     */
    int bufferSize = 5512;
    /**
     * 88192 bytes, one 16-step bar.
     */
    int byteDrumSize = 16 * bufferSize;

    /**
     * Each row gives one tone index for each step of a fill bar.
     */
    int[][] dataFills = {
        {2, 2, 2, 2,
         3, 3, 3, 3,
         4, 4, 4, 4,
         5, 5, 5, 5},
        {2, 2, 3, 3,
         2, 2, 4, 4,
         2, 2, 5, 5,
         2, 2, 2, 2},
        {3, 2, 2, 2,
         2, 3, 2, 2,
         4, 2, 2, 3,
         4, 2, 2, 2}};

    /**
     * In each set, [1] lists kick steps and [2] snare steps in ascending order; [0] holds the even
     * steps.
     */
    int[][][] dataDrumSets = {
        {{0, 2, 4, 6, 8, 10, 12, 14}, {0, 2, 6, 10}, {4, 12}},
        {{0, 2, 4, 6, 8, 10, 12, 14}, {0, 10}, {4, 7, 9, 12}},
        {{0, 2, 4, 6, 8, 10, 12, 14}, {0, 1, 6, 7}, {4, 12}},
        {{0, 2, 4, 6, 8, 10, 12, 14}, {0, 2, 5, 7}, {4, 12}},
        {{0, 2, 4, 6, 8, 10, 12, 14}, {0, 8}, {4, 12}},
        {{0, 2, 4, 6, 8, 10, 12, 14}, {0, 2, 8}, {6, 12}}
    };

    int stepDrumSize = 16;
    boolean isDrum = false;

    int stepRenderSize = 8;
    /**
     * 44096 bytes, eight steps.
     */
    int byteRenderSize = stepRenderSize * bufferSize;
    int byteRenderOffset = 38584;

    String[] songs = {"jinglebells", "lock", "rodolph", "santa"};

    //set callback Interface
    void setCallback(Callback cb);
    void setToneCallback(ToneCallback cb);

    // set Callback Interface
    interface Callback {
        void audioTrackStopFillin();
        void audioTrackStop();
        void audioTrackDrumStart();
        void audioTrackLoadComplete();
    }

    // set ToneCallback Interface
    interface ToneCallback {
        void onPause();
        void onResume();
        void onToneCall(int index);
    }

    //load song
    void onStartSong();

    //load drum
    void onStartDrum();

    //stop
    void onStop();

    //pause
    void onPause();

    //resume
    boolean onResume();

    //fillin sound
    void onFillin();

    boolean isLoadComplete();
}
