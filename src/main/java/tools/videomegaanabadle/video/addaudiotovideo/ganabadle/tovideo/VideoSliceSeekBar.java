/*
 * Maps values from 0 to maxValue onto x positions inset by thumbRadius at each end, and draws a
 * gray track, the selected span with round thumbs, and an orange mark at playingProgress. A touch
 * down holds the nearer thumb; each move sets that thumb's value, clamped by the bar's ends and by
 * progressMinDiff from the other thumb; up or cancel releases it. Every progress setter redraws
 * and reports both values to the listener, so code that sets them programmatically notifies it as
 * a drag does.
 */
package tools.videomegaanabadle.video.addaudiotovideo.ganabadle.tovideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a slice of 0 to the max value (ms), drawn with plain shapes,
 * and a playing mark while a playing progress is set.
 */
public class VideoSliceSeekBar extends View
{
    public interface SeekBarChangeListener {
        void onSeekBarValueChanged(int leftProgress, int rightProgress);
    }

    private static final int NO_THUMB = 0;
    public static final int LEFT_THUMB = 1;
    private static final int RIGHT_THUMB = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 10 dp in pixels; also the inset at each end, so a thumb at 0 or at maxValue is drawn whole.
     */
    private final float thumbRadius;
    private SeekBarChangeListener seekBarChangeListener;
    private int maxValue;
    private int leftProgress;
    private int rightProgress;
    /**
     * Applied only while dragging; setLeftProgress and setRightProgress store any value unchecked.
     */
    private int progressMinDiff;
    // -1 while nothing plays.
    int playingProgress = -1;
    private int selectedThumb = NO_THUMB;
    /**
     * When true, onTouchEvent declines every event and the thumbs can only move through the
     * setters.
     */
    private boolean sliceBlocked;

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
    }

    public void setSeekBarChangeListener(SeekBarChangeListener seekBarChangeListener) {
        this.seekBarChangeListener = seekBarChangeListener;
    }

    /** LEFT_THUMB (1) or RIGHT_THUMB (2) while a thumb is held, else NO_THUMB (0). */
    public int getSelectedThumb() {
        return selectedThumb;
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public void setLeftProgress(int leftProgress) {
        this.leftProgress = leftProgress;
        onProgressChanged();
    }

    public void setRightProgress(int rightProgress) {
        this.rightProgress = rightProgress;
        onProgressChanged();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setProgressMinDiff(int progressMinDiff) {
        this.progressMinDiff = progressMinDiff;
    }

    public void setPlayingProgress(int playingProgress) {
        this.playingProgress = playingProgress;
        invalidate();
    }

    public void resetPlayingProgress() {
        setPlayingProgress(-1);
    }

    public void setSliceBlocked(boolean sliceBlocked) {
        this.sliceBlocked = sliceBlocked;
    }

    private void onProgressChanged() {
        invalidate();
        if (seekBarChangeListener != null) {
            seekBarChangeListener.onSeekBarValueChanged(leftProgress, rightProgress);
        }
    }

    /**
     * At density 1 on a 1000 px bar the usable width is 980; value 1500 of 3000 gives 10 + 490 =
     * 500. With maxValue 0 every value sits at the left inset.
     */
    private float toX(int value) {
        float width = getWidth() - 2 * thumbRadius;
        return thumbRadius + (maxValue == 0 ? 0 : width * value / maxValue);
    }

    private int toValue(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // The inverse of toX: x 500 on that bar gives round(490 * 3000 / 980) = 1500. Before
        // layout, when the width is 0 or less, every x reads 0. Results outside 0 to maxValue are
        // clamped by the caller.
        return width <= 0 ? 0 : Math.round((x - thumbRadius) * maxValue / width);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sliceBlocked) {
            // Returning false leaves the gesture unconsumed, so later events of it never arrive
            // here.
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A tie goes to the left thumb, so when both thumbs share one spot a touch there
                // takes the left one.
                selectedThumb = Math.abs(x - toX(leftProgress)) <= Math.abs(x - toX(rightProgress)) ? LEFT_THUMB : RIGHT_THUMB;
                return true;
            case MotionEvent.ACTION_MOVE:
                int value = toValue(x);
                if (selectedThumb == LEFT_THUMB) {
                    // min comes first, then max: when rightProgress minus progressMinDiff is below
                    // 0 the left thumb still stops at 0. Example: max 10000, right 10000, gap
                    // 2000; a drag to value 20306 lands at 8000.
                    setLeftProgress(Math.max(0, Math.min(value, rightProgress - progressMinDiff)));
                } else if (selectedThumb == RIGHT_THUMB) {
                    // Mirror of the left clamp: at least leftProgress plus progressMinDiff, then
                    // never past maxValue.
                    setRightProgress(Math.min(maxValue, Math.max(value, leftProgress + progressMinDiff)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selectedThumb = NO_THUMB;
                return true;
        }
        // Other actions fall through to View's default handling.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        // The bar is two thirds of the thumb radius thick.
        float barHalfHeight = thumbRadius / 3;
        float left = toX(leftProgress);
        float right = toX(rightProgress);
        paint.setColor(Color.LTGRAY);
        // The gray track spans the whole usable width; the colored span and thumbs are drawn over
        // it.
        canvas.drawRect(thumbRadius, centerY - barHalfHeight, getWidth() - thumbRadius, centerY + barHalfHeight, paint);
        paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        canvas.drawRect(left, centerY - barHalfHeight, right, centerY + barHalfHeight, paint);
        canvas.drawCircle(left, centerY, thumbRadius, paint);
        canvas.drawCircle(right, centerY, thumbRadius, paint);
        // Drawn last so the mark sits on top of the thumbs, as tall as the view and r/3 wide.
        if (playingProgress >= 0) {
            paint.setColor(Color.rgb(0xE6, 0x51, 0x00));
            float playing = toX(playingProgress);
            canvas.drawRect(playing - barHalfHeight / 2, 0, playing + barHalfHeight / 2, getHeight(), paint);
        }
    }
}
