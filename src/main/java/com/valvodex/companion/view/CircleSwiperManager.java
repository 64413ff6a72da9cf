package com.valvodex.companion.view;

import java.util.HashMap;
import java.util.Map;

/**
 * Manager of circleSwipers, which runs two CircleSwipers by itself<br>
 * <p>
 * Steps:
 * <ol>
 * <li>create a manager</li>
 * <li>create 2 CircleSwipers and add each to the manager; <b>they must be {@code Period._30s} and {@code Period._60s}</b>
 * <pre>
 *     ({@code manager.add(Period._30s, cSwiper_30s);})</pre>
 * </li>
 * <li>set the state listener<pre>
 *     (manager.setStateChangeListener(this));</pre></li>
 * <li>call the manager's {@code endAll()} and {@code restartAll()} to start/restart both timers</li>
 * <li>override {@code  onTimeUp(Period p)} to follow the current time</li>
 * <li>call the manager's {@code endAll()} to stop both timers </li>
 * </ol>
 */
public class CircleSwiperManager implements CircleSwiper.OnSwiperStateListener {
    private static final String TAG = "CircleSwiperManager";

    /**
     * A swiper is known only after add(); the other methods throw or skip for unknown swipers.
     */
    private Map<CircleSwiper, Period> periodMap = new HashMap<>();
    private Map<CircleSwiper, CircleSwiper.ParameterSetter> setterMap = new HashMap<>();

    private StateChangeListener stateChangeListener;

    /**
     * One flag for all swipers: endWithoutCallback suppresses the next onEnd from any swiper,
     * which then re-arms it.
     */
    private volatile boolean needCallback = true;

    public CircleSwiperManager() {
    }

    /**
     * Called when the progress is full {@code CircleSwiper.OnSwiperStateListener#onEnd(CircleSwiper)}
     **/
    @Override
    public void onEnd(CircleSwiper swiper) {
        // The period is recovered from the duration: 30000 ms gives 30, which maps to _30s. Other
        // durations return without a callback.
        Period p = Period.getFromValue((int) swiper.getDuration() / 1000);
        if (p == null)
            return;
        // Rewinds the stored setter to 0 and reapplies it, so a later start() does not reuse the
        // finished progress.
        setterMap.get(swiper)
                .setStartProgress(0)
                .set(swiper);
        // No callback wanted
        if (!needCallback) {
            needCallback = true;
            return;
        }
        if (stateChangeListener != null)
            stateChangeListener.onTimeUp(p);
    }

    public void setStateChangeListener(StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    public CircleSwiperManager(Map<Period, CircleSwiper> periodMap) {
        this();
        for (Period p : periodMap.keySet()) {
            CircleSwiper cs = periodMap.get(p);
            if (cs == null)
                continue;
            this.add(p, cs);
        }
    }

    public void add(Period p, CircleSwiper swiper) {
        if (swiper != null && !this.periodMap.containsKey(swiper)) {
            this.periodMap.put(swiper, p);
            // Runs once, so onEnd fires every period and the listener is expected to restart the
            // swiper.
            CircleSwiper.ParameterSetter parameterSetter = new CircleSwiper.ParameterSetter()
                    .setDuration(p.value * 1000L)
                    .setStrokeWidth(4)
                    .setRepeatCount(0);
            this.setterMap.put(swiper, parameterSetter);
            parameterSetter
                    .setOnSwiperStateListener(this)
                    .set(swiper);
        }
    }

    public void updateColor(int color, CircleSwiper swiper) {
        CircleSwiper.ParameterSetter setter = this.setterMap.get(swiper);
        if (setter == null)
            throw new IllegalArgumentException("unknown circleSwiper");
        setter.setColor(color)
                .set(swiper);
    }

    /**
     * Starts this swiper again
     */
    public void start(CircleSwiper swiper) {
        Period p = this.periodMap.get(swiper);
        if (p == null)
            throw new IllegalArgumentException("unknown circleSwiper");
        float startProgress = calculateProgress(p);
        CircleSwiper.ParameterSetter setter = this.setterMap.get(swiper);
        setter.setStartProgress(startProgress)
                .set(swiper);
        swiper.start();
    }

    private float calculateProgress(Period p) {
        int duration = p.value * 1000;
        // Progress follows wall-clock windows, so swipers of one period stay in phase. Example: at
        // 1000012345 ms with a 30 s period, the remainder is 22345, giving progress 74.48.
        return (float) (System.currentTimeMillis() % duration) / duration * 100;
    }

    /**
     * Restarts the swipers of one period, e.g.
     * <pre>
     *     public void onTimeUp(Period p) {
     *         ...
     *         someManager.restart(p);
     *         ...
     *     }</pre>
     * restarts the circleSwipers of the given {@code Period p}
     */
    public void restart(Period p) {
        // Restarts every swiper registered for p. Ones already running are not rewound, because
        // start() returns early.
        for (CircleSwiper swiper : this.periodMap.keySet()) {
            if (this.periodMap.get(swiper) != p)
                continue;

            float startProgress = calculateProgress(p);
            CircleSwiper.ParameterSetter setter = this.setterMap.get(swiper);
            setter.setStartProgress(startProgress)
                    .set(swiper);
            swiper.start();
        }
    }

    /**
     * Covers only the two defined periods.
     */
    public void restartAll() {
        restart(Period._30s);
        restart(Period._60s);
    }

    public void end(CircleSwiper swiper) {
        Period p = this.periodMap.get(swiper);
        if (p == null)
            throw new IllegalArgumentException("unknown circleSwiper");
        // Re-arms the callback so this end reports onTimeUp.
        needCallback = true;
        swiper.end();
    }

    /**
     * Ends this swiper without calling {@code onTimeUp()}
     */
    public void endWithoutCallback(CircleSwiper swiper) {
        Period p = this.periodMap.get(swiper);
        if (p == null)
            throw new IllegalArgumentException("unknown circleSwiper");
        needCallback = false;
        swiper.end();
    }

    public void end(Period p) {
        for (CircleSwiper swiper : this.periodMap.keySet()) {
            if (this.periodMap.get(swiper) != p)
                continue;
            needCallback = true;
            swiper.end();
        }
    }

    public void endAll() {
        needCallback = true;
        for (CircleSwiper swiper : this.periodMap.keySet()) {
            swiper.end();
        }
    }

    @Override
    public void onStart(CircleSwiper s) {

    }

    @Override
    public void onRepeat(CircleSwiper s) {

    }

    /**
     * getFromValue returns null for any other number of seconds.
     */
    public enum Period {
        _30s(30),  // 30 seconds
        _60s(60);  // 60 seconds
        public int value;

        Period(int value) {
            this.value = value;
        }

        public static Period getFromValue(int value) {
            if (value == _30s.value) {
                return _30s;
            }
            if (value == _60s.value) {
                return _60s;
            }
            return null;
        }
    }

    /**
     * Called when a period has passed; a swiper that was stopped gives no callback
     */
    public interface StateChangeListener {
        void onTimeUp(Period p);
    }

}
