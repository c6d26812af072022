/*
 * Values run from 0 to maxValue and map linearly onto the view's width, inset by one thumb radius
 * at each end so the thumbs are drawn in full. toX and toValue are inverse mappings shared by
 * drawing and touch handling. Every setter calls invalidate, so onDraw repaints with the new
 * state. A touch picks a thumb on ACTION_DOWN and moves it on later events, reporting to the
 * listener. Setters called from code don't notify the listener.
 */
package com.renvotro.renvotroCamera.internal.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar from 0 to a maximum value with two thumbs that mark a slice, and a marker for the playing
 * position. Dragging a thumb reports both thumb values to the SeekBarChangeListener.
 */
public class VideoSliceSeekBar extends View {

    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is 10 dp in pixels and also the inset at both ends. The drag helper in
     * AddMusicActivityTest repeats this mapping, so both must change together.
     */
    private final float thumbRadius = 10 * getResources().getDisplayMetrics().density;
    /**
     * The defaults describe a 0 to 100 bar that is fully selected. setMaxValue leaves the existing
     * progress values as they are.
     */
    private int maxValue = 100, leftProgress, rightProgress = 100, playingProgress;
    /**
     * leftThumbDragged records which thumb the current gesture moves; it is chosen on ACTION_DOWN.
     */
    private boolean videoStatusVisible, sliceBlocked, leftThumbDragged;
    private SeekBarChangeListener listener;

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public void setLeftProgress(int leftProgress) {
        this.leftProgress = leftProgress;
        invalidate();
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public void setRightProgress(int rightProgress) {
        this.rightProgress = rightProgress;
        invalidate();
    }

    /**
     * Shows the playing marker at this value.
     */
    public void videoPlayingProgress(int progress) {
        playingProgress = progress;
        videoStatusVisible = true;
        invalidate();
    }

    public void removeVideoStatusThumb() {
        videoStatusVisible = false;
        invalidate();
    }

    /**
     * While blocked, the thumbs can't be dragged.
     */
    public void setSliceBlocked(boolean sliceBlocked) {
        this.sliceBlocked = sliceBlocked;
    }

    private float toX(int value) {
        // Math.max avoids dividing by a maximum of 0. With width 220 px, radius 10 px and maxValue
        // 100, value 50 lands at 10 + 200 * 50 / 100 = 110.
        return thumbRadius + (getWidth() - 2 * thumbRadius) * value / Math.max(maxValue, 1);
    }

    private int toValue(float x) {
        // With the same numbers, x = 110 gives (110 - 10) / 200 = 0.5, which rounds to 50.
        float fraction = (x - thumbRadius) / (getWidth() - 2 * thumbRadius);
        // Clamping to [0, 1] turns touches beyond either end into 0 or maxValue.
        return Math.round(Math.max(0, Math.min(1, fraction)) * maxValue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.LTGRAY);
        // The full grey track is drawn first, then the blue slice and both thumbs on top of it.
        canvas.drawLine(toX(0), y, toX(maxValue), y, paint);
        paint.setColor(Color.rgb(0x29, 0x79, 0xFF));
        canvas.drawLine(toX(leftProgress), y, toX(rightProgress), y, paint);
        canvas.drawCircle(toX(leftProgress), y, thumbRadius, paint);
        canvas.drawCircle(toX(rightProgress), y, thumbRadius, paint);
        if (videoStatusVisible) {
            // The playing marker is a full-height line, drawn last so it stays above the slice.
            paint.setColor(Color.rgb(0xE9, 0x1E, 0x63));
            canvas.drawLine(toX(playingProgress), 0, toX(playingProgress), getHeight(), paint);
        }
    }

    /**
     * A touch takes the nearer thumb; moving it keeps the left thumb at or before the right one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sliceBlocked) {
            // Returning false lets the touch go on to parent views.
            return false;
        }
        int value = toValue(event.getX());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Ties go to the left thumb. With thumbs at 20 and 80, a touch at 50 takes the left
            // thumb and a touch at 51 takes the right one.
            leftThumbDragged = Math.abs(value - leftProgress) <= Math.abs(value - rightProgress);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            if (leftThumbDragged) {
                // Clamping keeps leftProgress <= rightProgress. A thumb dragged past the other
                // stops there; the thumbs never swap.
                leftProgress = Math.min(value, rightProgress);
            } else {
                rightProgress = Math.max(value, leftProgress);
            }
            invalidate();
            // The listener hears about every move and the release, but not the initial down.
            if (listener != null) {
                listener.SeekBarValueChanged(leftProgress, rightProgress);
            }
        }
        // Returning true keeps the gesture's later events coming to this view.
        return true;
    }
}
