/*
 * Shows a bitmap loaded from a file as the view's background. When a finger goes down, it reports
 * the pad's index to a listener and plays a short animation chosen by the mode number. setScale
 * must come before createAnimation, and createAnimation must run before playAnimation or setLoop,
 * because both use the animation it builds. A listener must be set before the first touch.
 */
package com.jallania.mybabydrum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import util.BitmapUtil;

public class DrumPadView extends View {
	private OnPadTouchListener callback=null;
	
	private Bitmap bitmap;
	private int padIndex;
	private int animationType;
	private Animation animation;
	private int repeatCount=0;
	private float scale;
	
	public void createAnimation()
	{
		switch(animationType)
		{
			case 0:
				// Mode 0 drops the pad by 50 scaled pixels and slides it back over 100 ms; at
				// scale 2 the drop is 100 pixels.
				animation=new TranslateAnimation(0,0,50*scale,0);
				animation.setDuration(100);
			break;
				
			case 1:
				// Mode 1 swings the pad from -10 to 10 degrees about its scaled centre.
				// repeatCount keeps the 3 repeats so that setLoop can restore them after looping.
				animation=new RotateAnimation(-10,10,getScaledWidth()/2,getScaledHeight()/2);
				animation.setDuration(100);
				repeatCount=3;
				animation.setRepeatCount(repeatCount);
			break;
			
			default:
				animation.setRepeatMode(Animation.REVERSE);
			break;
		}
	}
	
	public void setScale(float f){scale=f;}
	
	public void setLoop(boolean loop)
	{
		animation.setRepeatCount(loop?Animation.INFINITE:repeatCount);
	}
	
	/**
	 * The scaled size is truncated: a 101-pixel bitmap at scale 0.5 gives 50.
	 */
	public int getScaledHeight(){return (int)(bitmap.getHeight()*scale);}
	public int getScaledWidth(){return (int)(bitmap.getWidth()*scale);}
	
	public void recycleBitmap(){bitmap.recycle();}
	
	public void playAnimation()
	{
		// View.post runs the start on the UI thread, so callers on other threads can trigger it.
		post(new Runnable(){
			@Override
			public void run() {
				startAnimation(animation);
				invalidate();
			}
			
		});
		
	}
	
	
	
	public DrumPadView(Context context,String filename,int padIndex,int mode) {
		super(context);
		bitmap=BitmapUtil.loadBitmap(filename);
		this.padIndex=padIndex;
		animationType=mode;
		setBackgroundDrawable(new BitmapDrawable(bitmap));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if(event.getAction()==MotionEvent.ACTION_DOWN||event.getAction()==MotionEvent.ACTION_POINTER_DOWN)
		{
			callback.onPadTouched(padIndex);
			playAnimation();
		}
		// Returning true for every event keeps this view receiving the rest of the gesture.
		return true;
		
	}
	
	public void setCallback(OnPadTouchListener c)
	{
		callback=c;
	}

	interface OnPadTouchListener
	{
		public void onPadTouched(int index);
	}
		
}
