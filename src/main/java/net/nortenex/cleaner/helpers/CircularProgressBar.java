/*
 * Draws a square gauge in the view's top-left corner, sized to the shorter side: a full ring, a
 * progress arc over it and a centered title, all from three paints set up once in the constructor.
 * setTitle and each animation step change the state that onDraw reads, then call invalidate so the
 * view redraws. animateProgressTo drives progress with a ValueAnimator and relays its start, each
 * value and its end to a ProgressAnimationListener.
 */
package net.nortenex.cleaner.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round gauge: a track, an arc for the progress (0 to 100) drawn clockwise from the top, and a
 * title in the middle.
 */
public class CircularProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    /**
     * Share of the ring the arc covers, in percent; only animateProgressTo changes it, and onDraw
     * does not clamp it.
     */
    private int progress;
    private String title = "";

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke and text sizes are given in dp and scaled by density, so a density of 2 gives a
        // 16 px ring and 44 px text.
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(8 * density);
        trackPaint.setColor(0x55FFFFFF);
        // Copies style and stroke width from the track paint so the arc and ring keep the same
        // thickness; only the color changes after.
        arcPaint.set(trackPaint);
        arcPaint.setColor(Color.WHITE);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(22 * density);
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    /**
     * Moves the arc from one value to the other in one second. The listener hears the start, every
     * step and the finish.
     */
    public void animateProgressTo(int from, int to, final ProgressAnimationListener listener) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Runs on each animator frame; the value is stored before invalidate and the
                // listener call, so both see the new value.
                progress = (Integer) animation.getAnimatedValue();
                invalidate();
                listener.onAnimationProgress(progress);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationFinish();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pulling the oval in by half the stroke keeps the stroke inside the view: an 8 px stroke
        // in a 200 px view gives bounds from 4 to 196.
        float inset = trackPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawOval(bounds, trackPaint);
        // Sweep in degrees: progress 25 gives 90, starting at -90, which Canvas places at twelve
        // o'clock.
        canvas.drawArc(bounds, -90, 360 * progress / 100f, false, arcPaint);
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the text's middle sits on the center.
        canvas.drawText(title, size / 2, size / 2 - (titlePaint.ascent() + titlePaint.descent()) / 2, titlePaint);
    }

    public interface ProgressAnimationListener {
        void onAnimationStart();

        void onAnimationProgress(int progress);

        void onAnimationFinish();
    }
}
