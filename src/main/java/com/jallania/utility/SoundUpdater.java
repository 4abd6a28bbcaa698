/*
 * Builds mixed drum-loop files in app-private storage on a background thread, inside a layout that
 * shows a spinner and a progress label. start stores the callback and launches Update. Update
 * first checks whether every drum-set and fill file exists. If any is missing, it loads six PCM
 * assets, mixes them into one buffer per drum set and per fill, and writes each buffer out. The
 * callback gets true when the files already exist or were all written, and false otherwise, and it
 * runs on the worker thread.
 */
package com.jallania.utility;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallania.mybabydrum.IAudioTrackManager;
import com.jallania.mybabyxmasdrum.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundUpdater extends RelativeLayout {
	private LinearLayout layout = null;
	private TextView textView = null;
	private ProgressBar progressBar = null;
	private String updateString = null;
	private static final String tag = "SoundUpdater";
	private Callback callback = null;
	/**
	 * Six raw samples filled by loadRawToByte. Drum sets use indices 0 to 2 here, and each
	 * dataFills value selects one of the six.
	 */
	private byte[][] drums = null;
	
	public interface Callback {
		void bradeRiaComplete(boolean b);
	}
	
	public SoundUpdater(Context context) {
		super(context);
		
		layout = new LinearLayout(context);
		addView(layout);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		progressBar = new ProgressBar(context);
		layout.addView(progressBar);
		textView = new TextView(context);
		layout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		updateString = context.getString(R.string.update);
		textView.setText(updateString);
	}
	
	public void start(Callback cb) {
		callback = cb;
		Update update = new Update();
		update.start();
	}
	
	class Update extends Thread {
		public void run() {
			// Existing files skip the whole load-and-mix pass, so regeneration only happens when
			// at least one file is missing.
			if (getSoundList() == true) {
				callback.bradeRiaComplete(true);
			}
			else {
				if (updateSoundList() == true) {
					callback.bradeRiaComplete(true);
				}
				else {
					callback.bradeRiaComplete(false);
				}
			}
					
		}
	};
	
	/**
	 * Returns false at the first missing file. With no drum sets and no fills it returns true.
	 */
	public boolean getSoundList() {
		int numDrumSets = IAudioTrackManager.dataDrumSets.length;
		
		for (int i=0; i<numDrumSets; i++) {
			File file = getContext().getFileStreamPath(i + ".d");
			if (file.exists() == false) {
				return false;
			}
		}
		
		int numFills = IAudioTrackManager.dataFills.length;

		for (int i=0; i<numFills; i++) {
			File file = getContext().getFileStreamPath(i + ".f");
			if (file.exists() == false) {
				return false;
			}
		}
		
		return true;
	}
	
	private String state = null;
	
	/**
	 * Any exception, including one from mixing a null sample after an asset failed to load, is
	 * reported and turns into false.
	 */
	public boolean updateSoundList() {
		try {
			state = "SoundUpdater loadRawToByte start";
			loadRawToByte();

			state = "SoundUpdater createSoundSample start";
			return createSoundSample();
		} catch (Exception e) {

			GoogleServiceManager.sendExcption(e);

			return false;
		}
	}
	
	public void loadRawToByte() {
        drums = new byte[6][];
        
    	drums[0] = getSampleToByte("dh.pcm", 0);
    	drums[1] = getSampleToByte("db.pcm", 0);
    	drums[2] = getSampleToByte("ds.pcm", 0);
    	drums[3] = getSampleToByte("dst.pcm", 0);
    	drums[4] = getSampleToByte("dlt.pcm", 0);
    	drums[5] = getSampleToByte("dft.pcm", 0);
	}
	
	private boolean createSoundSample() {
    	byte[] buffer = null;
		
		// Drum Sets
		int numDrumSets = IAudioTrackManager.dataDrumSets.length;
		for (int i=0; i<numDrumSets; i++) {
			// 88192 bytes, which is 16 steps of 5512 bytes each, so the last step starts at byte
			// 82680.
			buffer = new byte[44096*2];
			for (int n=0; n<IAudioTrackManager.dataDrumSets[i][0].length; n++) {
				mixSample(buffer, drums[0], IAudioTrackManager.dataDrumSets[i][0][n]);
			}
			for (int n=0; n<IAudioTrackManager.dataDrumSets[i][1].length; n++) {
				mixSample(buffer, drums[1], IAudioTrackManager.dataDrumSets[i][1][n]);
			}
			for (int n=0; n<IAudioTrackManager.dataDrumSets[i][2].length; n++) {
				mixSample(buffer, drums[2], IAudioTrackManager.dataDrumSets[i][2][n]);
			}
		    try (FileOutputStream out = getContext().openFileOutput(i + ".d", Context.MODE_PRIVATE)) {
			    out.write(buffer);
		    } catch (Exception e) {

				 GoogleServiceManager.sendExcption(e);

		    	return false;
		    }
		    // Drum sets fill 0 to 70 percent, so i=2 of 5 sets gives 35. With a single set, 0/0 is
		    // NaN in float, and the cast turns it into 0.
		    final int progress = (int)(((float)i/(float)(numDrumSets - 1))*70);
		    updateProgress(progress);
		    
		}
		//=========================================================================================
		// Fills
		int numFills = IAudioTrackManager.dataFills.length;
		for (int i=0; i<numFills; i++) {
			buffer = new byte[44096*2];
			for (int n=0; n<IAudioTrackManager.dataFills[i].length; n++) {
				// Here n is the step position and the value at n picks the sample, so each entry
				// adds one hit.
				mixSample(buffer, drums[IAudioTrackManager.dataFills[i][n]], n);
			}
		    try (FileOutputStream out = getContext().openFileOutput(i + ".f", Context.MODE_PRIVATE)) {
			    out.write(buffer);
		    } catch (Exception e) {

				 GoogleServiceManager.sendExcption(e);

		    	return false;
		    }
		    
		    final int progress = (int)(((float)i/(float)(numFills - 1))*30);
		    updateProgress(70 + progress);
		    
		}

		return true;
	}
	
	private void updateProgress(final int progress) {
		// This is called from the worker thread, so the text change is posted to the view's UI
		// thread.
		post (new Runnable() {
    		public void run() {
    			textView.setText(updateString + " " + progress + "%");
    		}
		});
	}
	
	private void mixSample(byte[] buffer, byte[] src, int step) {
		// Clips the sample at the buffer end. At step 14, index is 77168, which leaves 11024
		// bytes, so a 44096-byte sample is cut to 11024.
		int index = step * 5512;
		int length = buffer.length - index;
		length = Math.min(length, src.length);
		
		for (int i=0; i<length; i+=2) {			
			short result = mix16bit(buffer[i+index], buffer[i+index+1], src[i], src[i+1]);
			// Stores the result little-endian, low byte first, the same order mix16bit reads.
			buffer[i+index] = (byte)(result & 0x00ff);
			buffer[i+index+1] = (byte)((result >> 8) & 0x00ff); 
		}
	}
	
	private byte[] getSampleToByte(String name, int padding) {
		byte[] result = null;
		String path = "pcm/" + name;
		try (InputStream data = getContext().getAssets().open(path)) {
			// available() serves as the asset size. Padding bytes are dropped, and anything past
			// 44096 bytes is never read.
			int length = data.available() - padding;
			
			length = (length > 44096) ? 44096 : length;
			result = new byte[length];
			if(padding != 0){
				byte[] tempBuffer = new byte[padding];
				data.read(tempBuffer);				
			}
			data.read(result);
		} catch (IOException e) {
			GoogleServiceManager.sendExcption(e);
			return null;
		}
	    	
		return result;
	}
    
    private short mix16bit(byte l0, byte l1, byte r0, byte r1) {
    	// Rebuilds little-endian 16-bit values. The later cast to short restores the sign, so
    	// bytes 0x00,0x80 become -32768.
    	int left = (l1 << 8) & 0xff00;
    	left |= (l0) & 0x00ff;
    	
    	int right = (r1 << 8) & 0xff00;
    	right |= (r0) &0x00ff;
    	
    	// Sums are scaled by 0.79 and then clamped to the short range. For example, 30000+30000
    	// gives 47400, which is clamped to 32767.
    	int result = (int)((float)((short)left + (short)right) * 0.79f);
    	result = (result > Short.MAX_VALUE) ? Short.MAX_VALUE : result;
    	result = (result < Short.MIN_VALUE) ? Short.MIN_VALUE : result;
    	
    	return (short)result;
    }
}
