/*
 * Plays 16-bit mono audio at 22050 Hz through an AudioTrack fed by PlaybackThread in 16 steps per
 * bar. It can stream a background song from assets, play a one-bar drum loop from app files, or
 * mix them with a fixed intro, reporting drum hits to a BeatListener. Control calls such as
 * requestStart, loadCache and nextSong mostly set flags that the thread acts on when a bar starts
 * at step 0. stop hands shutdown to a ReleaseThread, which ends and joins the playback thread,
 * resets the flags and notifies the StateListener. Audio-focus changes map to pause, resume or
 * stop.
 */
package com.jallania.mybabydrum;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.jallania.mybabyxmasdrum.R;

import util.ErrorReporter;

public class SongPlayer implements SongController,AudioManager.OnAudioFocusChangeListener
{

	private SongController.StateListener stateListener=null;
	private SongController.BeatListener beatListener=null;
	ReleaseThread releaseThread=null;
	private MainActivity activity;
	
	/**
	 * chunkBuffer holds one step of 5512 bytes. cacheBuffer holds 88192 bytes, which is 16 × 5512,
	 * exactly one bar.
	 */
	private byte[] chunkBuffer;
	private byte[] cacheBuffer;
	private byte[] introBuffer;
	private short mixBuffer[];
	private int patternIndex;
	private int songIndex;
	private int drumVariant=0;
	
	/**
	 * 2756 samples make 5512 bytes, one step. At 22050 Hz a step lasts 0.125 s, so a bar lasts 2
	 * s. mixLimit is 132288 bytes, or 66144 samples, about 3 s of intro.
	 */
	private int bufferSamples=2756;
	private int mixLimit=132288;	
	
	private InputStream assetStream=null;
	private BufferedInputStream bufferedStream=null;
	private boolean songLoaded=false;
	
	
	public boolean usingCache=false;//사용자가 재생하고 있는지를 표시한다.
	private boolean streaming=false;//스트리밍하고 있는지 표시한다
	
	
	private boolean resetPending=false;//스트리밍 리셋을 가지였는가를 표시한다.
	private boolean startRequested=false;//노트 입력이 시작되였는가를 표시한다.
	private boolean cacheLoadPending=false;//사용자가 눌러서 배경음을 캐쉬에 불러와야 하는 상태인가를 표시한다.
	private boolean mixing=false;//서로다른 두개의 음을 합성해야 하는 상태인가를 표시한다.(스트리밍음과 캐쉬된 음이 동시에 재생된다)
	
	private boolean unusedFlag1=false;
	private boolean unusedFlag2=false;

	private AudioManager audioManager;
	private PlaybackThread playbackThread;
	
	/**
	 * On first use this creates the thread. After that it clears the pause and interrupts the
	 * thread so a sleeping one wakes. When the playback thread calls this itself, the interrupt
	 * only sets its own flag, which Thread.interrupted clears before the pause check.
	 */
	private void startPlaybackThread()
	{
		if(playbackThread==null)
		{
			playbackThread=new PlaybackThread();
			playbackThread.start();
		}
		else
		{
			playbackThread.paused=false;
			playbackThread.interrupt();
		}
	}
	
	/**
	 * Reads little-endian: bytes 0x34 and 0x12 give 0x1234. The mask stops the low byte's sign
	 * from filling the high bits.
	 */
	public short readShort(byte[] b,int offset)
	{
		return (short)((b[offset]&0x000000ff)|((b[offset+1]<<8)&0x0000ff00));
	}
	
	public void writeShort(short sh,byte[] b,int offset)
	{	
		b[offset]=(byte)(sh&0x00ff);		
		b[offset+1]=(byte)((sh>>8)&0x00ff);			
	}

	/**
	 * This method shares the SongPlayer lock with the thread's stream reads, so the stream is not
	 * closed or replaced in the middle of a read. Clearing streaming mutes the song until the
	 * thread's next step 0 turns it back on, because songLoaded is true.
	 */
	@Override
	public synchronized void nextSong()
	{
		Log.d("SongPlayer","nextSong");
		songIndex=(songIndex+1)%SongController.songNames.length;
		streaming=false;
		
		if(assetStream!=null)
		{
			try{
				assetStream.close();
			}catch(Exception e){}
		}
		
		if(bufferedStream!=null)
		{
			try{
			bufferedStream.close();
			}catch(Exception e){}
		}
		
		try{
			assetStream=activity.getAssets().open("pcm/"+SongController.songNames[songIndex]+".pcm");
			// The 88192-byte buffer equals one bar of audio.
			bufferedStream=new BufferedInputStream(assetStream,88192);
			songLoaded=true;
			startPlaybackThread();
		}catch(Exception e){ErrorReporter.report(e);}
	}
	
	/**
	 * stop()이 리턴되여도 잠깐동안은 재생이 계속될수 있다.
	 * 종료는 releaseThread에서 진행된다.
	 */
	@Override
	public boolean stop()
	{
		if(releaseThread!=null) //종료 시도가 겹쳐지지 않게 한다.
			return false;
		if(usingCache || songLoaded || startRequested) //눌러진 상태에서만 종료시도한다.
		{
			(releaseThread=new ReleaseThread()).start();
			return true;
		}
		return false;
	}

	@Override
	public boolean isPlaying() {
		return(usingCache);//주의: 부정확하다.
		//눌러서 실제 재생이 아직 안되였어도 already true로 된다.
	}

	@Override
	public void setBeatListener(BeatListener lis){beatListener=lis;}
	@Override
	public void setStateListener(StateListener lis){stateListener=lis;}

	@Override
	public void loadCache()
	{
		// The index advances before the read, so the random start index is never used directly.
		// The file named <index>.d fills cacheBuffer with one bar of bytes.
		patternIndex=(patternIndex+1)%SongController.patternTable.length;
		try{
		FileInputStream fis=activity.openFileInput(patternIndex+".d");
		fis.read(cacheBuffer);
		fis.close();
		
		usingCache=true;
		startPlaybackThread();
		}catch(Exception e){ErrorReporter.report(e);}
	}
	
	@Override
	public void requestStart() {
		// Only sets the flag; the playback thread acts on it at its next step 0.
		startRequested=true;
		
	}

	public SongPlayer(MainActivity act)
	{
		activity=act;
		playbackThread=null;
		chunkBuffer=new byte[5512];
		cacheBuffer=new byte[88192];
		introBuffer=new byte[mixLimit];
		mixBuffer=new short[bufferSamples];
		
		try (InputStream istr=act.getAssets().open("pcm/dc.pcm")) {
			// Bytes the read leaves unfilled stay zero, so they mix in as silence.
			istr.read(introBuffer);
		} catch (IOException e) {
			e.printStackTrace();ErrorReporter.report(e);
		}
		patternIndex=(int)(Math.random()*SongController.patternTable.length);
		songIndex=(int)(Math.random()*SongController.songNames.length);
		audioManager=(AudioManager)act.getSystemService(Context.AUDIO_SERVICE);
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
	    // Gaining focus resumes playback, permanent loss stops it, transient loss pauses it, and
	    // ducking changes nothing.
	    switch(focusChange)
	    {
	    	case AudioManager.AUDIOFOCUS_GAIN:		
		    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
		        onResume();
		        beatListener.onResume();
		    	break;
		        
			case AudioManager.AUDIOFOCUS_LOSS:
			    stop();
			    stateListener.onFinished();
			    break;
	
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			    onPause();
			    beatListener.onPause();
			    break;
			
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			    //ignored
			    break;
	    }
	}
	
	@Override
	public void onPause()
	{
		// Only the flag changes. The thread checks it after finishing its current step, so up to
		// one more step is written.
		if(playbackThread!=null)
			playbackThread.paused=true;
	}
	
	@Override
	public boolean onResume()
	{
		if(playbackThread!=null)
		{
			playbackThread.paused=false;
			// The thread is woken even if it has seen the pause but not yet slept, so no wake is lost.
			playbackThread.interrupt();
			return true;
		}
		return false;
	}
	class PlaybackThread extends Thread
	{
		private AudioTrack audioTrack;
		private volatile boolean running=true;
		private volatile boolean paused=false;
		
		public PlaybackThread()
		{
			// If focus is refused, running becomes false and run exits without playing.
			if (audioManager.requestAudioFocus(SongPlayer.this, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN)==AudioManager.AUDIOFOCUS_REQUEST_FAILED)
			{
				Toast.makeText(activity,R.string.audioError,Toast.LENGTH_SHORT).show();
				running=false;
			}
					
			try {
				// The track buffer is one step long. Stream-mode writes block while it is full,
				// which paces the loop to playback speed.
				audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC,22050,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT,5512,AudioTrack.MODE_STREAM);
				if(audioTrack.getState()!=AudioTrack.STATE_INITIALIZED) throw new IllegalStateException("AudioTrack not initialized");
			} catch (Exception e) {
				ErrorReporter.report(e);
				Toast.makeText(activity,R.string.audioError,Toast.LENGTH_SHORT).show();
				running=false;
			}
			for(int i=0;i<5512;i++)
				chunkBuffer[i]=0;
		}

		@Override
		public void run() {
			// Runs at low priority until audio plays.
			this.setPriority(MIN_PRIORITY);
			// If setup failed (the constructor also refuses a track that did not initialise), it
			// releases the track and calls stop so that state is reset. Returning at once lets
			// ReleaseThread's join finish.
			if(!running){
				if(audioTrack!=null)
					audioTrack.release();
				SongPlayer.this.stop();
				return;
			}
			//재생 시작 전에 무음을 한 구간 써넣는다.
			audioTrack.write(new byte[5512],0,5512);
			
			audioTrack.play();
			this.setPriority(MAX_PRIORITY);
			
			// kickIndex and snareIndex walk the pattern's ascending step lists and go back to 0 at
			// each bar.
			int kickIndex=0;
			int step=0;
			int snareIndex=0;
			
			int mixIndex=0;
			
			
			while(running)
			{
				if(step==0)
				{
					if(songLoaded==true)
					{
						// After a song ends during mixing, resetPending keeps the song muted for
						// one bar; the following bar turns streaming on again.
						if(resetPending==true)
						{
							resetPending=false;
							streaming=false;
						}
						else if(streaming==false)
							streaming=true;
					}
					


					// This check comes before startRequested. A start request therefore sets
					// cacheLoadPending that is only used one bar later, which gives the fill a
					// whole bar. Beat 7 marks the switch to the pattern, and mixIndex restarts the
					// intro.
					if(cacheLoadPending==true)
					{
						loadCache();
						cacheLoadPending=false;
						mixing=true;
						beatListener.onBeat(7);
						stateListener.onCacheLoaded();
						mixIndex=0;
					}					
					
					
					if(startRequested==true)
					{
						startRequested=false;
						cacheLoadPending=true;
						usingCache=true;
						stateListener.onStarted();
						
						// The random variant, from 0 to 2, picks both the fill file <variant>.f
						// and its beatTable row.
						drumVariant=(int)(Math.random()*3);
						try{
							FileInputStream fis=activity.openFileInput(drumVariant+".f");
							fis.read(cacheBuffer);
							fis.close();
						}catch(Exception e){ErrorReporter.report(e);}
						
						
					}
					kickIndex=0;
					snareIndex=0;
				}
				
				
				if(streaming==true&&usingCache==false)//스트리밍 음악만 플레이한다.
				{
					boolean endOfSong;
					try {
						// End of stream moves on to the next song.
						synchronized(SongPlayer.this){endOfSong=bufferedStream.read(chunkBuffer)==-1;}
						audioTrack.write(chunkBuffer,0,5512);
					} catch (IOException e) {endOfSong=true;}
					
					if(endOfSong==true)
						nextSong();
				}
				else if(usingCache==true)//내장 음악을 플레이한다.
				{
					// During the fill bar every step reports its beatTable code. Otherwise, with
					// kicks at {0,2,6,10}, kickIndex is 1 at step 2, the step matches, and beat 1
					// is sent.
					if(cacheLoadPending==true)
						beatListener.onBeat(SongController.beatTable[drumVariant][step]);
					else
					{
						if(kickIndex<SongController.patternTable[patternIndex][1].length&&step==SongController.patternTable[patternIndex][1][kickIndex])
						{
							kickIndex++;
							beatListener.onBeat(1);
						}
						if(snareIndex<SongController.patternTable[patternIndex][2].length&&step==SongController.patternTable[patternIndex][2][snareIndex])
						{
							snareIndex++;
							beatListener.onBeat(2);
						}
					}
					
					// Step 3 starts at byte 16536 of the cached bar.
					int startOffset=step*5512;
										
					boolean flush=false;
					if(streaming==true)//동시플레이: 스트리밍음과 캐쉬된 음을 합성한다.
					{
						try {
							synchronized(SongPlayer.this){if(bufferedStream.read(chunkBuffer)==-1)flush=true;}
						} catch (IOException e) {flush=true;}
						
						int i,v;
						int mixBufferIndex=0;
						if(mixing==true)//인트로음이 끝날때까지 세 음을 합성한다.
						{
					        for(i=0;i<5512;i+=2)
					        {
					        	if(mixIndex<mixLimit)
					        	{
					        		// Samples are summed, scaled by 0.79 and clamped. For example,
					        		// 20000, 20000 and 20000 give 47400, which is clamped to
					        		// 32767.
					        		v=(int)((readShort(introBuffer,mixIndex)+readShort(cacheBuffer,i+startOffset)+readShort(chunkBuffer,i))*0.79f);//TODO: 적중값
					        		if(v>Short.MAX_VALUE) v=Short.MAX_VALUE;
					        		if(v<Short.MIN_VALUE) v=Short.MIN_VALUE;
					            	mixBuffer[mixBufferIndex]=(short)v;
					            	// mixIndex counts bytes and carries across steps, so the intro
					            	// runs once over about 24 steps.
					            	mixIndex+=2;
					        	}
					        	else //전체구간에서 음을 스트리밍과 합성한다.
					        	{
					        		v=(int)((readShort(cacheBuffer,i+startOffset)+readShort(chunkBuffer,i))*0.79f);
					        		if(v>Short.MAX_VALUE) v=Short.MAX_VALUE;
					        		if(v<Short.MIN_VALUE) v=Short.MIN_VALUE;
					            	mixBuffer[mixBufferIndex]=(short)v;
					        	}
								mixBufferIndex++;
					        }
				    	}
						else
						{
					        for(i=0;i<5512;i+=2)
					        {
					        	v=(int)((readShort(cacheBuffer,i+startOffset)+readShort(chunkBuffer,i))*0.79f);//TODO: 적중값
					        	if(v>Short.MAX_VALUE) v=Short.MAX_VALUE;
					        	if(v<Short.MIN_VALUE) v=Short.MIN_VALUE;
					            mixBuffer[mixBufferIndex]=(short)v;
					        	mixBufferIndex++;
					        }
						}
						// The 2756 shorts written here are one step.
						audioTrack.write(mixBuffer,0,bufferSamples);
						
						// The song ended during mixing, so the next song is opened and a restart
						// is queued: another fill bar, then the pattern with the intro.
						if(flush==true)
						{
							nextSong();
							startRequested=true;
							resetPending=true;
						}
					}
					else if(mixing==true)
					{
						// Each pass handles one sample of two bytes. After the intro ends, the
						// cached bytes are copied unchanged.
						for (int i = 0; i < 5512; i++)
				        {
							if(mixIndex<mixLimit)//인트로음과 캐쉬된 음을 합성한다.
							{
				                int v = (int)((readShort(introBuffer,mixIndex)+readShort(cacheBuffer,i + startOffset))*0.79f);//TODO: 적중값
				            	if(v>Short.MAX_VALUE) v=Short.MAX_VALUE;
				            	if(v<Short.MIN_VALUE) v=Short.MIN_VALUE;
				                writeShort((short)v,chunkBuffer,i);
				                mixIndex+=2;
				                i++;
				                continue;
				                
							}
				            chunkBuffer[i] = cacheBuffer[i + startOffset];
				            i++;
				            chunkBuffer[i] = cacheBuffer[i + startOffset];
				        }
						audioTrack.write(chunkBuffer,0,5512);
				        }
						else{
							// With neither song nor intro, the step is written straight from the
							// cached bar.
							audioTrack.write(cacheBuffer,startOffset,5512);
						}
					}
					
				
				// The step within the bar, from 0 to 15.
				step+=1; 
				step=step%16;
			
			// Clears a wake that found this thread awake, so that it does not cut the next pause short.
			Thread.interrupted();
			if(paused)
				try{
					if(audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING)
						audioTrack.pause();
					
					// Sleeps until onResume, startPlaybackThread or ReleaseThread interrupts it.
					// The track is then restarted if it was paused.
					Thread.sleep(Long.MAX_VALUE);
				}
				catch(InterruptedException e)
				{
					paused=false;
					if(audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PAUSED)
					{
						audioTrack.play();
					}
				}
			}
			// The track is released here only when the loop ends normally; the early exit releases
			// it above.
			if(audioTrack!=null&&audioTrack.getState()==AudioTrack.STATE_INITIALIZED)
			{
				audioTrack.stop();
				audioTrack.flush();
				audioTrack.release();
			}
			
		}
	}
	
	/**
	 * 재생 스레드를 종료하고 재생 상태를 초기화한다.
	 */
	class ReleaseThread extends Thread 
	{
		@Override
		public void run() 
		{
			// Running on its own thread lets stop return without waiting for the join.
			audioManager.abandonAudioFocus(SongPlayer.this);
			if(playbackThread!=null) //thread가 만들어져 있으면 정지시키지 no matter 현재 멈춰젔든 멈추지 않았든
			{
				playbackThread.running=false;playbackThread.paused=false;
				
				
				// Wakes a paused thread, even one that has not yet slept. A running one sees
				// running=false on its next step.
				playbackThread.interrupt();
				boolean waiting=true;
				//스레드가 끝날때까지 기다린다.
				while(waiting==true)
				{
					// The join is retried if this thread is interrupted, so state is never reset
					// while the playback thread still runs.
					try{playbackThread.join();waiting=false;}catch(InterruptedException e){}
				}
				playbackThread=null;
			}
			
			usingCache=false;
			songLoaded=false;
			streaming=false;
			startRequested=false;
			cacheLoadPending=false;
			mixing=false;
			// Both listener calls follow the reset, so listeners see a stopped player.
			stateListener.onCacheLoaded();

			
			if(assetStream!=null)
			{
				try {
					assetStream.close();
				} catch (Exception e) {
					
				}
				assetStream=null;
			}
			
			stateListener.onFinished();
			// Clearing this allows stop to start another release.
			releaseThread=null;
		}
		
		public ReleaseThread()
		{
			
		}
	}


}
