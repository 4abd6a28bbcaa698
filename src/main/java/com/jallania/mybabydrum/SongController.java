package com.jallania.mybabydrum;

/**
 * Links the UI to the player through constant drum and song tables, playback control calls, and
 * two listener interfaces: one for beat numbers and pause or resume, one for start, cache-loaded
 * and finished events.
 */
public interface SongController
{
	/**
	 * Each row is one drum pattern of 16 steps. The player reads entry 1 as kick steps, reported
	 * as beat 1, and entry 2 as snare steps, reported as beat 2. Each list must be ascending.
	 */
	static final int patternTable[][][]=
	{
		
{{0,2,4,6,8,10,12,14},{0,2,6,10},{4,12}},

{{0,2,4,6,8,10,12,14},{0,10},{4,7,9,12}},

{{0,2,4,6,8,10,12,14},{0,1,6,7},{4,12}},

{{0,2,4,6,8,10,12,14},{0,2,5,7},{4,12}},

{{0,2,4,6,8,10,12,14},{0,8},{4,12}},

{{0,2,4,6,8,10,12,14},{0,2,8},{6,12}}
	
	};
	
	/**
	 * There is one row per drum variant, with one beat code for each of the 16 steps.
	 */
	static final int beatTable[][]=
	{
		{2,2,2,2,3,3,3,3,4,4,4,4,5,5,5,5},
	{2,2,3,3,2,2,4,4,2,2,5,5,2,2,2,2},
	{3,2,2,2,2,3,2,2,4,2,2,3,4,2,2,2}	
	};
	
	/**
	 * Each name becomes the asset path pcm/<name>.pcm.
	 */
	static final String songNames[]={"jinglebells","lock","rodolph","santa"};
	
	public void nextSong();
	public boolean stop();
	public boolean isPlaying();
	public void setBeatListener(BeatListener lis);
	public void setStateListener(StateListener lis);
	public void loadCache();
	public void requestStart();
	public void onPause();
	public boolean onResume();
	
	
	interface BeatListener
	{
		public void onBeat(int beat);
		public void onPause();
		public void onResume();
	}
	
	interface StateListener
	{
		public void onStarted();
		public void onCacheLoaded();
		public void onFinished();
	}
}
