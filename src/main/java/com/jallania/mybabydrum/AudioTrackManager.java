/*
 * Plays a looping drum machine and optional songs through one streaming AudioTrack at 22050 Hz,
 * 16-bit mono. The constructor loads drum hits from assets on a background thread and premixes
 * each drum set into a 16-step bar. Start, fill, pause and stop calls mostly set flags that
 * SoundThread reads as it writes one 5512-byte chunk per step. SoundThread mixes the current bar
 * step with the song stream and the crash, and acts on fill and song changes only when a bar ends.
 * Audio focus is requested when the thread is built and abandoned in onStop, and focus changes map
 * onto pause, resume and stop.
 */
package com.jallania.mybabydrum;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.widget.Toast;

import com.jallania.mybabyxmasdrum.R;
import com.jallania.utility.GoogleServiceManager;

import java.io.IOException;
import java.io.InputStream;

public class AudioTrackManager implements IAudioTrackManager, AudioManager.OnAudioFocusChangeListener {
	private byte[]			byteBase;
	private byte[]			byteSnare;
	private byte[]			byteHat;
	private byte[]			byteCrash;
	private byte[]			byteSong;
	/**
	 * Holds one premixed bar for each entry of dataDrumSets: 16 steps of 5512 bytes, or 88192
	 * bytes, built by createSoundSample.
	 */
	private byte[][]		byteDrums;
	
	private MainActivity	context;
	private SoundThread		soundThread;
	/**
	 * Holds one step of audio: 5512 bytes are 2756 samples, about 125 ms at 22050 Hz. SoundThread
	 * fills it and writes it to the track each step.
	 */
	private byte[]			buffer;
	private int				drum_index;
	private int				song_index;
	private Callback		callback			= null;
	private ToneCallback	toneCallback		= null;
	private boolean			isLoadComplete;
	private InputStream		inputStream			= null;
	private InputStream		inputStream2		= null;
	private boolean			isSong				= false;
	public boolean			isDrum				= false;
	private boolean			isSongRun			= false;
	private boolean			isNext;
	private int				fillIndex;
	private AudioManager	audioManager;
	private boolean			isLow				= false;
	/**
	 * Set when a fill ends, so the crash is mixed over the following steps until byteCrash runs
	 * out; coutc in run keeps its place across chunks.
	 */
	private boolean			isFirst;
	/**
	 * isFillin asks for a fill at the next bar end, and isFillRun stays true while that fill bar
	 * plays.
	 */
	private boolean			isFillin;
	private boolean			isFillRun;

	public AudioTrackManager(MainActivity context) {
		this.context = context;
		soundThread = null;

		new Thread(new Runnable() {
			public void run() {
				loadRawToByte();
				createSoundSample();
				// The callback runs on this loader thread, and only if it was set by then;
				// isLoadComplete is set after it, so polling isLoadComplete also shows that the
				// samples are ready.
				if (callback != null) {
					callback.audioTrackLoadComplete();
				}
				isLoadComplete = true;
			}
		}).start();

		buffer = new byte[5512];
		byteSong = new byte[5512];

		// Both indexes start at random, but onStartDrum and onStartSong advance them before use;
		// with 4 sets and a start of 3, the first bar played is set 0.
		drum_index = (int) (Math.random() * dataDrumSets.length);
		song_index = (int) (Math.random() * songs.length);

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setCallback(Callback c) {
		callback = c;
	}

	public void setToneCallback(ToneCallback t) {
		toneCallback = t;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Ducking is ignored, so playback keeps its level. Transient loss pauses this object and
		// the tone callback, and permanent loss stops playback and tells the callback.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				onResume();
				toneCallback.onResume();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				onPause();
				toneCallback.onPause();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				onStop();
				callback.audioTrackStop();
				break;
		}
	}

	@Override
	public boolean isLoadComplete() {
		return isLoadComplete;
	}

	/**
	 * 드럼에 사용될 pcm 파일들을 load
	 * 
	 */
	public void loadRawToByte() {
		byteBase = getSampleToByte("db.pcm", 0);
		byteSnare = getSampleToByte("ds.pcm", 0);
		byteHat = getSampleToByte("dh.pcm", 0);
		byteCrash = getSampleToByte("dc.pcm", 0);
	}

	/**
	 * 드럼 샘플을 합성하여 메모리에 생성
	 * 
	 */
	private void createSoundSample() {
		// In each set, row 0 lists hat steps, row 1 base steps and row 2 snare steps, as step
		// numbers from 0 to 15 within the bar.
		byteDrums = new byte[dataDrumSets.length][];
		for (int loop = 0; loop < dataDrumSets.length; loop++) {
			byteDrums[loop] = new byte[5512 * 16];
			for (int loop_hat = 0; loop_hat < dataDrumSets[loop][0].length; loop_hat++) {
				mixSample(byteDrums[loop], byteHat, dataDrumSets[loop][0][loop_hat]);
			}
			for (int loop_base = 0; loop_base < dataDrumSets[loop][1].length; loop_base++) {
				mixSample(byteDrums[loop], byteBase, dataDrumSets[loop][1][loop_base]);
			}
			for (int loop_snare = 0; loop_snare < dataDrumSets[loop][2].length; loop_snare++) {
				mixSample(byteDrums[loop], byteSnare, dataDrumSets[loop][2][loop_snare]);
			}
		}
	}

	/**
	 * Adds src into dst from step idx onward and cuts it off at the bar end. For idx 15, pos is
	 * 82680 and only 5512 bytes are left, so the rest of the hit is dropped, not wrapped to step
	 * 0.
	 */
	private void mixSample(byte[] dst, byte[] src, int idx) {
		int pos = idx * 5512;
		int len = Math.min(dst.length - pos, src.length);

		for (int loop = 0; loop < len; loop += 2) {
			short rslt = mix16bit(dst[loop + pos], dst[loop + pos + 1], src[loop], src[loop + 1]);
			dst[loop + pos] = (byte) (rslt & 0x00FF);
			dst[loop + pos + 1] = (byte) ((rslt >> 8) & 0x00FF);
		}
	}

	/**
	 * Returns at most 44100 bytes, one second of 22050 Hz 16-bit mono, sized from available(). The
	 * skip bytes are read first and thrown away, and any IOException returns null.
	 */
	private byte[] getSampleToByte(String strFileName, int skip) {
		byte[] buffer;
		String temp = "pcm/" + strFileName;

		try (InputStream isWav = context.getAssets().open(temp)) {

			int size = isWav.available() - skip;
			size = (size > 44100) ? 44100 : size;
			buffer = new byte[size];
			if (skip != 0) {
				byte[] sk = new byte[skip];
				isWav.read(sk);
			}
			isWav.read(buffer);
		} catch (IOException e) {
			return null;
		}

		return buffer;
	}

	/**
	 * 드럼 start 시킨 후, 사운드 루프 새로 시작
	 * 
	 */
	@Override
	public void onStartDrum() {
		drum_index++;
		if (drum_index >= dataDrumSets.length)
			drum_index = 0;
		isDrum = true;
		createSoundThread();
	}

	/**
	 * 송 start 시키기 위해 불려짐
	 * 
	 */
	@Override
	public synchronized void onStartSong() {
		// Clearing isSongRun keeps the thread from reading until the next bar end turns it back
		// on. The method is synchronized with the thread's reads, so the stream is never swapped
		// in the middle of a read.
		isSongRun = false;
		song_index++;
		if (song_index >= songs.length)
			song_index = 0;

		isSong = true;
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			inputStream = context.getAssets().open("pcm/" + songs[song_index] + ".pcm");
		} catch (IOException e) {
			e.printStackTrace();
		}
		createSoundThread();
	}

	@Override
	public void onFillin() {
		// This only sets flags; the thread opens the fill at the next bar boundary.
		isFillin = true;
		isFillRun = false;
	}

	/**
	 * A paused thread sleeps in TIMED_WAITING. Interrupting it is what wakes it; clearing isPause
	 * alone does not. It is interrupted even before it sleeps, so that no wake is lost.
	 */
	private void createSoundThread() {
		if (soundThread == null) {
			soundThread = new SoundThread();
			soundThread.start();
		} else {
			soundThread.isPause = false;
			soundThread.interrupt();
		}
	}

	/**
	 * 사운드 loop thread 를 종료시키기 위해 isRun 값을 false로 변경시켜주면 다음 Loop 때 작업이 종료된다.
	 * 
	 */
	@Override
	public void onStop() {
		audioManager.abandonAudioFocus(this);

		// The ending thread clears soundThread, so this works on its own reference.
		SoundThread thread = soundThread;
		if (thread != null) {
			thread.isRun = false;
			thread.isPause = false;
			thread.interrupt();
			boolean retry = true;
			// Join is retried after an interruption, so onStop returns only once the thread has
			// closed the streams and released the track.
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
			soundThread = null;
		}
		isDrum = false;
		isSong = false;
		isSongRun = false;
		isFirst = false;
		isFillin = false;
		isFillRun = false;
		
		// Tells the callback that any fill is over, since the flags above were cleared.
		callback.audioTrackStopFillin();
	}

	@Override
	public void onPause() {
		// The thread finishes the chunk it is writing and pauses at the end of that loop pass.
		if (soundThread != null)
			soundThread.isPause = true;
	}

	/**
	 * pause 후 재개
	 * 
	 */
	@Override
	public boolean onResume() {
		if (soundThread != null) {
			soundThread.isPause = false;
			soundThread.interrupt();
			return true;
		}
		return false;
	}

	private short mix16bit(byte src1_byte1, byte src1_byte2, byte src2_byte1, byte src2_byte2) {
		// The bytes are little-endian: the first byte is the low one and the second the high one.
		short src1 = (short) ((short) (src1_byte1 & 0xFF) | (short) ((src1_byte2 << 8) & 0xFF00));
		short src2 = (short) ((short) (src2_byte2 << 8 & 0xFF00) | (short) (src2_byte1) & 0xFF);
		int sum = src1 + src2;

		// Multiplying an int by a float truncates toward zero. For example, 20000+20000 gives
		// 31600, which fits, while 30000+30000 gives 47400, which is clamped to 32767.
		sum *= 0.79f; // 합산 값을 0.79배로 줄임
		sum = sum > Short.MAX_VALUE ? Short.MAX_VALUE : sum;
		sum = sum < -Short.MAX_VALUE - 1 ? -Short.MAX_VALUE - 1 : sum;
		return (short) sum;
	}

	/**
	 * 소리를 재생시키는 쓰레드 class
	 * 
	 */
	class SoundThread extends Thread {
		private volatile boolean	isRun	= true;
		private volatile boolean	isPause	= false;
		private AudioTrack	audioTrack;

		public SoundThread() {
			audioManager.requestAudioFocus(AudioTrackManager.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			int min_buf_size = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			try {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, min_buf_size,
						AudioTrack.MODE_STREAM);
				if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
					throw new IllegalStateException("AudioTrack not initialized");
			} catch (Exception e) {
				GoogleServiceManager.sendExcption(e);
				Toast.makeText(context, R.string.err_sound_make, Toast.LENGTH_SHORT).show();
				// With isRun false, run releases the track and returns without playing.
				isRun = false;
			}
			// init buffer
			for (int loop = 0; loop < 5512; loop++) {
				// This silence is the chunk that run writes before play().
				buffer[loop] = 0;
			}
		}

		@Override
		public void run() {
			setPriority(MIN_PRIORITY);
			
			// The constructor refuses a track that did not initialize, so this loop ends at once. It
			// writes one silent chunk before play().
			while (true) {
				if (!isRun) {
					if (audioTrack != null)
						audioTrack.release();
					return;
				}
				if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					audioTrack.write(buffer, 0, 5512);
					audioTrack.play();
					break;
				}
			}
			
			setPriority(MAX_PRIORITY);
			
			if (isSong)
				isSongRun = true;
			
			long prev = System.currentTimeMillis(), curr;
			// count starts at 16, so the first pass takes the bar-end branch and resets count to 0
			// before step 0 plays.
			int count = 16;
			int coutb = 0, couts = 0, coutc = 0, couts2 = 0;

			while (isRun) {
				if (count == 16) {
					if (isSong) {
						// After a song ends under drums, this boundary keeps the song silent for
						// the fill bar, and the next boundary starts it again.
						if (isNext) {
							isNext = false;
							isSongRun = false;
							
						} else if (!isSongRun) {
							isSongRun = true;
						}
					}
					
					// An ending fill is handled before a new one starts. It moves to the next drum
					// set, where onStartDrum only wakes this running thread, then queues the crash
					// and sends tone 7.
					if (isFillRun) {
						onStartDrum();
						isFillRun = false;
						isFirst = true;
						toneCallback.onToneCall(7);
						callback.audioTrackStopFillin();
						coutc = 0;
					}
					
					if (isFillin) {
						isFillin = false;
						isFillRun = true;
						isDrum = true;
						
						callback.audioTrackDrumStart();

						if (inputStream2 != null) {
							try {
								inputStream2.close();
							} catch (IOException e) {
								
								e.printStackTrace();
							}
						}
						// Picks one of three fills, fill0 to fill2, and dataFills[fillIndex] gives
						// the tone for each step.
						fillIndex = (int) (Math.random() * 3);
						try {
							inputStream2 = context.getAssets().open("pcm/fill" + fillIndex + ".pcm");
						} catch (IOException e) {
							GoogleServiceManager.sendExcption(e);
						}
					}
					// The base and snare counters only move forward when count matches the next
					// entry, so a row's steps must be in ascending order for every hit to be
					// reported.
					count = coutb = couts = 0;
					
				}
				if (isDrum) {
					if (isFillRun) {
						try {
							// During the fill bar the fill audio replaces the drum pattern in
							// full. Any exception is ignored, and the buffer is written as it
							// stands.
							inputStream2.read(buffer, 0, 5512);
						} catch (Exception e) {
						}
						
						toneCallback.onToneCall(dataFills[fillIndex][count]);
						
					} else {
						if (toneCallback != null) {
							int[][] src = dataDrumSets[drum_index];
							
							if (coutb < src[1].length && count == src[1][coutb]) {
								++coutb;
								toneCallback.onToneCall(1);
							}
							if (couts < src[2].length && count == src[2][couts]) {
								++couts;
								toneCallback.onToneCall(2);
							}
						}
						int offset = count * 5512;
						byte[] dest = byteDrums[drum_index];
						for (int loop = 0; loop < 5512; loop++) {
							buffer[loop] = dest[loop + offset];
						}
						if (isFirst) {
							for (int loop = 0; loop < 5512;) {
								if (coutc >= byteCrash.length) {
									isFirst = false;
									break;
								}
								
								int pos = loop + 1;
								short rslt = mix16bit(buffer[loop], buffer[pos],
										byteCrash[coutc++], byteCrash[coutc++]);
								buffer[loop] = (byte) (rslt & 0x00FF);
								buffer[pos] = (byte) ((rslt >> 8) & 0x00FF);
								loop += 2;
							}
						}
					}
					if (isSongRun) {
						try {
							
							int songRead;
							synchronized (AudioTrackManager.this) {
								songRead = inputStream.read(byteSong, 0, 5512);
							}
							// When the song ends under drums, this asks for a fill, marks isNext
							// and opens the next song.
							if (songRead == -1) {
								isFillin = true;
								isNext = true;
								onStartSong();
								
							} else {
								int rslt;
								for (int loop = 0; loop < 5512; loop += 2) {
									int pos = loop + 1;
									rslt = mix16bit(buffer[loop], buffer[pos],
											byteSong[loop], byteSong[pos]);
									buffer[loop] = (byte) (rslt & 0x00FF);
									buffer[pos] = (byte) ((rslt >> 8) & 0x00FF);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					if (isSongRun) {
						try {
							
							int read;
							synchronized (AudioTrackManager.this) {
								// With no drums, the song bytes go into the buffer as they are,
								// without mixing.
								read = inputStream.read(buffer, 0, 5512);
							}
							if (read == -1) {
								onStartSong();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				audioTrack.write(buffer, 0, 5512);
				count++;
				
				// couts2 counts writes that came more than 125 ms, one chunk's length, after the
				// one before. After 16 of them, in a row or not, isLow is set and timing stops.
				if (!isLow) {
					curr = System.currentTimeMillis();
					if ((int) (curr - prev) > 125) {
						couts2++;
						if (couts2 == 16) {
							isLow = true;
						}
					}
					prev = curr;
				}
				
				// Clears a wake that found this thread awake, so that it does not cut the next pause
				// short.
				Thread.interrupted();
				// The sleep ends only by an interrupt, from onResume, onStop or createSoundThread.
				if (isPause) {
					try {
						if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
							audioTrack.pause();
						sleep(Long.MAX_VALUE);
					} catch (InterruptedException e) {
						isPause = false;
						if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
							audioTrack.play();
						}
					}
				}
			}
			// The shared reference is cleared before cleanup, while onStop keeps its own reference
			// to join.
			soundThread = null;
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream2 != null) {
				try {
					inputStream2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			inputStream = inputStream2 = null;
			if (audioTrack != null) {
				if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					audioTrack.stop();
					audioTrack.flush();
					audioTrack.release();
				}
			}
		}
	}
}
