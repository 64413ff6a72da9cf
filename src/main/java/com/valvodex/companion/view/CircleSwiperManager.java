package com.valvodex.companion.view;

import java.util.HashMap;
import java.util.Map;

/**
 * circleSwiper的管理器，用于自动管理两个CircleSwiper<br>
 * <p>
 * 使用步骤:
 * <ol>
 * <li>new一个 manager</li>
 * <li>创建2个CircleSwiper , 并将每个add进manager,<b>必须是{@code Period._30s}和{@code Period._60s}</b>
 * <pre>
 *     ({@code manager.add(Period._30s, cSwiper_30s);})</pre>
 * </li>
 * <li>设置状态监听器<pre>
 *     (manager.setStateChangeListener(this));</pre></li>
 * <li>调用manager的{@code endAll()}和{@code restartAll()}来启动/重启两个计时器</li>
 * <li>重写{@code  onTimeUp(Period p)}来监听当前时间</li>
 * <li>调用manager的{@code endAll()}来停止两个计时器 </li>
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
     * 进度条进度满的时候回调 {@code CircleSwiper.OnSwiperStateListener#onEnd(CircleSwiper)}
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
                .setStartProcess(0)
                .set(swiper);
        // 不需要调用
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
     * 重新开始该进度条
     */
    public void start(CircleSwiper swiper) {
        Period p = this.periodMap.get(swiper);
        if (p == null)
            throw new IllegalArgumentException("unknown circleSwiper");
        float startProcess = calculateProcess(p);
        CircleSwiper.ParameterSetter setter = this.setterMap.get(swiper);
        setter.setStartProcess(startProcess)
                .set(swiper);
        swiper.start();
    }

    private float calculateProcess(Period p) {
        int duration = p.value * 1000;
        // Progress follows wall-clock windows, so swipers of one period stay in phase. Example: at
        // 1000012345 ms with a 30 s period, the remainder is 22345, giving progress 74.48.
        return (float) (System.currentTimeMillis() % duration) / duration * 100;
    }

    /**
     * 重启同一时间周期的进度条 如
     * <pre>
     *     public void onTimeUp(Period p) {
     *         ...
     *         someManager.restart(p);
     *         ...
     *     }</pre>
     * 会将 传入的 {@code Period p} 对应的circleSwiper重启
     */
    public void restart(Period p) {
        // Restarts every swiper registered for p. Ones already running are not rewound, because
        // start() returns early.
        for (CircleSwiper swiper : this.periodMap.keySet()) {
            if (this.periodMap.get(swiper) != p)
                continue;

            float startProcess = calculateProcess(p);
            CircleSwiper.ParameterSetter setter = this.setterMap.get(swiper);
            setter.setStartProcess(startProcess)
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
     * 结束该进度条，结束时不会回调 {@code onTimeUp()}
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
     * 当经过一个时间周期的时候会被调用,如果某一个进度条被停止了,动画就不被回调
     */
    public interface StateChangeListener {
        void onTimeUp(Period p);
    }

}
