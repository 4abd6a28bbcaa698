/*
 * A touchable drum image that reports its index to a callback on touch down and plays a short drop
 * or swing animation. Call setScale before createAni, which reads the scale for the offset and
 * pivot. Call createAni before playAnimation or setLoop, which use the animation it builds.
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

import com.jallania.utility.AssetLoader;

public class Drum extends View {
    private static final String tag = "Drum";
    private Callback callback = null;
    private Bitmap bg;
    private int index;
    private float scale;
    private int aniType;
    private Animation animation;
    /**
     * Finite repeat count that setLoop(false) restores: 3 for the swing, 0 otherwise.
     */
    private int repetCount = 0;

    public Drum(Context context, String filename, final int index, final int aniType) {
        super(context);
        bg = AssetLoader.loadBitmap(filename);
        this.index = index;
        this.aniType = aniType;
        setBackgroundDrawable(new BitmapDrawable(bg));
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void createAni() {
        switch(aniType) {
            case 0:
                // Slides from 50 scaled pixels below into place in 100 ms.
                animation = new TranslateAnimation(0, 0, scale*50, 0);
                animation.setDuration(100);
                break;
            case 1:
                // Swings between -10 and 10 degrees around the scaled centre, repeated three times
                // after the first run.
                animation = new RotateAnimation(-10, 10, width() / 2, height() / 2);
                animation.setDuration(100);
                repetCount = 3;
                animation.setRepeatCount(repetCount);
                break;
            default:
                animation.setRepeatMode(Animation.REVERSE);
                break;
        }
    }

    public int width() {
        return (int) (bg.getWidth() * scale);
    }

    public int height() {
        return (int) (bg.getHeight() * scale);
    }

    /**
     * First-finger and extra-finger touches count alike; returning true keeps the rest of each
     * gesture coming to this view.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
            callback.onDown(index);
            playAnimation();
        }
        return true;
    }

    public void playAnimation() {
        // Posted so the animation starts on the view's own thread whichever thread calls this.
        post(new Runnable() {
            public void run() {
                startAnimation(animation);
                invalidate();
            }
        });
    }

    // true : 무한반복, false : 유한반복
    public void setLoop(boolean loop) {
        if(loop) {
            animation.setRepeatCount(Animation.INFINITE);
        } else {
            animation.setRepeatCount(repetCount);
        }
    }

    public void onDestroy() {
        // Frees the bitmap, so the view must not be drawn after this.
        bg.recycle();
    }

    interface Callback {
        public void onDown(int index);
    }
}
