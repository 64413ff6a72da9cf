/*
 * Draws a circular countdown: a grey full ring with a coloured arc that starts at the top and runs
 * clockwise over (100 − progress) percent of the circle. An ObjectAnimator moves currentProgress
 * from 0 to 100 by calling the public setCurrentProgress through reflection. Each call notifies
 * the progress listener and redraws. Settings sit in private fields and reach the paint and
 * animator only when refresh() runs, which ParameterSetter.set does after writing them all. The
 * state listener hears start, repeat and end; repeat and end reset progress to 0 before the
 * callback.
 */
package com.valvodex.companion.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvodex.companion.R;
import com.valvodex.companion.utils.DensityUtils;

public class CircleSwiper extends View {

    /**
     * Passed through DensityUtils.dip2px before drawing; the same value also insets the ring from
     * the view edge.
     */
    private static final int DEFAULT_STROKE_WIDTH = 4;
    /**
     * Milliseconds for one run of progress from 0 to 100.
     */
    private static final int DEFAULT_DURATION = 5000;
    /**
     * Sentinel that refresh maps to ValueAnimator.INFINITE; any other value is the number of extra
     * runs.
     */
    private static final int INFINITY = -1;
    private static final int DEFAULT_COLOR = Color.BLUE;

    private int color = DEFAULT_COLOR;
    private int strokeWidth = DEFAULT_STROKE_WIDTH;
    private long duration = DEFAULT_DURATION;
    private int repeatCount = INFINITY;
    /**
     * Runs from 0 to 100 and scales the arc's sweep; start() also uses it to seek the animator.
     */
    private float currentProgress = 0;

    private OnSwiperStateListener stateListener = null;
    private OnSwipeProgressListener progressListener = null;

    private Paint swiperPaint;
    private Paint backgroundStrokePaint;

    /**
     * The property name must match setCurrentProgress. This animator is made in the initializer,
     * so it exists before initPaint attaches its listener.
     */
    private final ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(this, "currentProgress", 0f, 100f);

    public CircleSwiper(Context context) {
        super(context);
        initPaint();
    }

    public CircleSwiper(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CircleSwiper(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        swiperPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        backgroundStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Colour and width of the grey ring are fixed here from the strokeWidth at construction,
        // so later ParameterSetter widths change only the coloured arc.
        backgroundStrokePaint.setColor(getResources().getColor(R.color.gray_background));
        backgroundStrokePaint.setStyle(Paint.Style.STROKE);
        backgroundStrokePaint.setStrokeWidth(DensityUtils.dip2px(getContext(), strokeWidth));

        // initPaint runs only from the constructors, so the listener is attached once per view.
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                super.onAnimationEnd(animation);
                // ValueAnimator also calls onAnimationEnd after cancel, so stop(), end() and a
                // natural finish all reset progress to 0 and fire onEnd.
                setCurrentProgress(0);
                if (stateListener != null) {
                    stateListener.onEnd(CircleSwiper.this);
                }
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {
                super.onAnimationRepeat(animation);
                setCurrentProgress(0);
                if (stateListener != null) {
                    stateListener.onRepeat(CircleSwiper.this);
                }
            }

            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                super.onAnimationStart(animation);
                if (stateListener != null) {
                    stateListener.onStart(CircleSwiper.this);
                }
            }
        });

        refresh();
    }

    /**
     * Applies the stored colour, repeat count and duration to the paint and animator. A
     * repeatCount of 0 plays one run; INFINITY repeats without end.
     */
    private void refresh() {
        swiperPaint.setColor(color);
        swiperPaint.setStyle(Paint.Style.FILL);
        progressAnimator.setFloatValues(0f, 100f);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setRepeatCount(repeatCount == INFINITY ? ValueAnimator.INFINITE : repeatCount);
        progressAnimator.setDuration(duration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawBackgroundStroke(canvas);
        drawSwiper(canvas);
    }

    private void drawBackgroundStroke(Canvas canvas) {
        // Half the shorter side minus one stroke. For a 200×300 px view with an 8 px stroke, half
        // is 92, and the square is (8, 58, 192, 242) around the centre (100, 150).
        final float half = Math.min(getWidth(), getHeight()) * 0.5f
                - DensityUtils.dip2px(getContext(), strokeWidth);
        final RectF arc = new RectF(getWidth() * 0.5f - half, getHeight() * 0.5f - half,
                getWidth() * 0.5f + half, getHeight() * 0.5f + half);
        canvas.drawArc(arc, 0, 360, false, backgroundStrokePaint);
    }

    private void drawSwiper(Canvas canvas) {
        swiperPaint.setStyle(Paint.Style.STROKE);
        // Stroke width
        swiperPaint.setStrokeWidth(DensityUtils.dip2px(getContext(), strokeWidth));
        final float half = Math.min(getWidth(), getHeight()) * 0.5f
                - DensityUtils.dip2px(getContext(), strokeWidth);
        // Bounds of the arc
        final RectF arc = new RectF(getWidth() * 0.5f - half, getHeight() * 0.5f - half,
                getWidth() * 0.5f + half, getHeight() * 0.5f + half);
        // Draw the arc
        canvas.drawArc(arc, -90, (100 - currentProgress) * 360 / 100, false, swiperPaint);
    }

    /**
     * Does nothing while already running. Otherwise it seeks to the current progress first, so for
     * a 30000 ms duration at progress 40, playback resumes 12000 ms in.
     */
    public void start() {
        if (progressAnimator.isRunning() || progressAnimator.isStarted())
            return;
        progressAnimator.setCurrentPlayTime((long) (duration * currentProgress * 0.01));
        progressAnimator.start();
    }

    /**
     * Cancelling still ends in onAnimationEnd, so progress drops to 0 and onEnd fires rather than
     * pausing.
     */
    public void stop() {
        if (progressAnimator.isStarted() || progressAnimator.isRunning())
            progressAnimator.cancel();
    }

    /**
     * Jumps the animator to 100, and the end listener then sets progress back to 0.
     */
    public void end() {
        if (progressAnimator.isStarted() || progressAnimator.isRunning())
            progressAnimator.end();
    }

    public boolean isStarted() {
        return progressAnimator.isStarted() || progressAnimator.isRunning();
    }

    /**
     * Returns the configured field, which only reaches the animator once refresh() has run.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * These private setters only store values; ParameterSetter.set calls refresh afterwards to
     * apply them.
     */
    private void setColor(int color) {
        this.color = color;
    }

    private void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    private void setDuration(long duration) {
        this.duration = duration;
    }

    private void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * Public because progressAnimator finds it by reflection under the name "currentProgress".
     */
    public void setCurrentProgress(float currentProgress) {
        // No range check here, unlike setStartProgress; the animator only passes values from 0 to
        // 100.
        this.currentProgress = currentProgress;

        if (progressListener != null)
            progressListener.onProgress(currentProgress);
        invalidate();
    }

    /**
     * Accepts 0 to 100 inclusive. It stores without notifying the listener or redrawing, so set()
     * calls invalidate afterwards.
     */
    private void setStartProgress(float startProgress) {
        if (startProgress < 0 || startProgress > 100)
            throw new IllegalArgumentException("进度只能在0到100之间");
        this.currentProgress = startProgress;
    }

    private void setOnSwiperStateListener(OnSwiperStateListener stateListener) {
        this.stateListener = stateListener;
    }

    private void setOnSwipeProgressListener(OnSwipeProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Use {@code ParameterSetter} to set a circleSwiper's parameters,
     * e.g.:
     * <pre>
     * new CircleSwiper.ParameterSetter()
     *     .setDuration(30 * 1000)    // time of one round of the swiper
     *     .setStrokeWidth(4)         // width of the inner ring, in dp
     *     .setRepeatCount(0)         // repeat count; unset repeats forever
     *     .setStartProgress(0)       // where the progress starts
     *     .setColor(Color.BLUE)      // colour of the progress arc
     *     .setOnSwiperStateListener(new CircleSwiper.OnSwiperStateListener() {
     *         @Override
     *         public void onStart(CircleSwiper swiper) {}
     *         // called when the progress is full
     *         @Override
     *         public void onEnd(CircleSwiper swiper) {}
     *         @Override
     *         public void onRepeat(CircleSwiper swiper) {}
     *     }).setOnSwipeProgressListener(new CircleSwiper.OnSwipeProgressListener() {
     *         // called when the progress changes
     *         @Override
     *         public void onProgress(float progress) {
     *         }
     *     }).set(circleSwiper);</pre>
     */
    public static class ParameterSetter {
        /**
         * Defaults match the view's, and set() writes every field, so anything left unset resets
         * the swiper to the default and clears the listeners to null.
         */
        private int color = DEFAULT_COLOR;
        private int strokeWidth = DEFAULT_STROKE_WIDTH;
        private long duration = DEFAULT_DURATION;
        private float startProgress = 0;
        private int repeatCount = INFINITY;

        private OnSwiperStateListener stateListener;
        private OnSwipeProgressListener progressListener;

        public ParameterSetter() {
        }

        public ParameterSetter setColor(int color) {
            this.color = color;
            return this;
        }

        public ParameterSetter setStrokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public ParameterSetter setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public ParameterSetter setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        /**
         * Not range-checked here; the check happens in set(), which then throws.
         */
        public ParameterSetter setStartProgress(float progress) {
            this.startProgress = progress;
            return this;
        }

        public ParameterSetter setOnSwiperStateListener(OnSwiperStateListener stateListener) {
            this.stateListener = stateListener;
            return this;
        }

        public ParameterSetter setOnSwipeProgressListener(OnSwipeProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        /**
         * Settings are written in order, so an out-of-range startProgress throws after color,
         * width, duration and repeat count are stored but before the listeners change. refresh()
         * then applies them.
         */
        public void set(CircleSwiper swiper) {
            swiper.setColor(color);
            swiper.setStrokeWidth(strokeWidth);
            swiper.setDuration(duration);
            swiper.setRepeatCount(repeatCount);
            swiper.setStartProgress(startProgress);
            swiper.setOnSwiperStateListener(stateListener);
            swiper.setOnSwipeProgressListener(progressListener);
            swiper.refresh();
            // Needed because setStartProgress does not redraw, so the new colour and start
            // position would not show otherwise.
            swiper.invalidate();
        }
    }

    /**
     * onEnd comes after progress has been reset to 0, whether the run finished, end() jumped it,
     * or stop() cancelled it.
     */
    public interface OnSwiperStateListener {
        /**
         * Called when the progress starts.
         */
        void onStart(CircleSwiper swiper);

        /**
         * Called when the progress ends.
         */
        void onEnd(CircleSwiper swiper);

        /**
         * Called each time the progress repeats.
         */
        void onRepeat(CircleSwiper swiper);
    }

    /**
     * Receives each animated value from 0 to 100, plus the 0 written on repeat and on end.
     */
    public interface OnSwipeProgressListener {
        /**
         * Called when the progress changes.
         */
        void onProgress(float progress);
    }
}
