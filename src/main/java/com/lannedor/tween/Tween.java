package com.lannedor.tween;

import com.badlogic.gdx.math.Interpolation;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a tween operation that modifies a target object's properties over time.
 * <p>Tweens can be used to animate properties like position, scale, rotation,
 * or any other value exposed by a {@link TweenAccessor}.</p>
 *
 * <p>Example usage:</p>
 * <pre>
 * Tween.registerAccessor(MyObject.class, new MyObjectAccessor());
 *
 * Tween.create(myObject, MyTween.POSITION, 2.0f)
 *     .from(0, 0)
 *     .to(100, 200)
 *     .setEasing(Interpolation.smooth)
 *     .setDelay(0.5f)
 *     .setYoyo(true)
 *     .setRepeatCount(3)
 *     .addToTimeline(timeline);
 * </pre>
 */
public class Tween {
    /** Size of the buffer used to read values from an accessor; grows to fit the largest value array given. */
    private static int maxValues = 4;

    /** Global map of accessors registered by class type. */
    private static final Map<Class<?>, TweenAccessor<?>> accessors = new HashMap<>();

    /**
     * Callback interface for receiving tween update events.
     */
    public interface UpdateCallback {
        /**
         * Called when a tween's values are updated.
         *
         * @param target     Target object being tweened
         * @param tween      The tween instance
         * @param values     Current interpolated values
         * @param progress   Progress ratio (0 to 1)
         * @param deltaTime  Time left in the cycle when it ends (zero or negative), otherwise 0
         */
        void onUpdate(Object target, Tween tween, float[] values, float progress, float deltaTime);
    }

    /**
     * Registers a {@link TweenAccessor} for a specific class type.
     *
     * @param type     Class to associate with the accessor
     * @param accessor Accessor instance
     */
    public static void registerAccessor(Class<?> type, TweenAccessor<?> accessor) {
        // Registering the same class again replaces the earlier accessor. Tweens that already
        // exist keep the accessor they looked up when they were created.
        accessors.put(type, accessor);
    }

    /**
     * Retrieves the {@link TweenAccessor} associated with a class type.
     *
     * @param type Class type to match
     * @return Registered accessor
     * @throws NullPointerException if no accessor is found for the given type
     */
    public static TweenAccessor<?> getAccessor(Class<?> type) {
        // The lookup uses the exact class. A subclass of a registered type is not matched unless
        // it is registered itself.
        TweenAccessor<?> accessor = accessors.get(type);
        if (accessor == null) {
            throw new NullPointerException("No registered TweenAccessor found for class: " + type.getName());
        }
        return accessor;
    }

    /** Target object of the tween. */
    private Object target;

    /** Accessor used to read/write target data. */
    private TweenAccessor accessor;

    /** Optional update callback. */
    private UpdateCallback updateCallback;

    /** Optional manager notified of the tween's lifecycle events. */
    private TweenManager manager;

    /** Optional callback told when the tween finishes by itself. */
    private TweenCallback callback;

    /** Starting values (at progress 0). */
    private float[] startValues;

    /** Target values (at progress 1). */
    private float[] targetValues;

    /** Current values computed per frame. */
    private float[] currentValues;

    /** Basic lifecycle and timing parameters. */
    private Object userData;
    private float duration = 0f;
    private float delay = 0f;
    private float repeatDelay = 0f;

    /** Timing state. */
    private float repeatDuration = 0;
    private float elapsed = 0;
    private float repeatElapsed = 0;
    private float activeTime = 0;
    private float progress = 0;

    /** State flags. */
    private boolean reset = false;
    private boolean started = false;
    private boolean finished = false;
    private boolean paused = false;
    private boolean reversed = false;
    private boolean yoyo = false;
    private boolean inRepeatDelay = false;
    private int repeatCount = 0;
    private int tweenType = 0;

    /** Easing function. */
    private Interpolation easing = Interpolation.linear;

    /**
     * Creates a new tween for the given target object, type, and duration.
     *
     * @param target   Target object containing tweenable properties
     * @param tweenType Property type identifier
     * @param duration Duration of the tween in seconds
     */
    public Tween(Object target, int tweenType, float duration) {
        this.target = target;
        this.tweenType = tweenType;
        this.duration = duration;
        // The accessor is fixed when the tween is created, so registerAccessor must run first. A
        // null target, or a target whose exact class is unregistered, throws NullPointerException
        // here.
        this.accessor = getAccessor(target.getClass());
    }

    /**
     * Convenience static factory method for creating a tween instance.
     *
     * @param target   Target object
     * @param tweenType Type identifier
     * @param duration Duration in seconds
     * @return A new {@code Tween} instance
     */
    public static Tween create(Object target, int tweenType, float duration) {
        return new Tween(target, tweenType, duration);
    }

    /**
     * Adds the tween to a given {@link Timeline}.
     * <p>When the timeline is {@code null}, the tween is reset to run on its own.</p>
     *
     * @param timeline Timeline to attach
     * @return The same tween for chaining
     */
    public Tween addToTimeline(Timeline timeline) {
        if (timeline != null) timeline.add(this);
        else {
            // A standalone tween is primed right away. With no delay it starts and writes its
            // start values to the target before this call returns.
            resetState();
        }
        return this;
    }

    /**
     * Resets the tween state and runs an initial zero-time update.
     */
    protected void resetState() {
        this.reset = true;
        this.started = false;
        this.paused = false;
        this.inRepeatDelay = false;
        this.finished = false;
        this.elapsed = 0;
        this.repeatElapsed = 0;
        this.activeTime = 0;
        this.progress = 0;
        // This zero-time update only starts the tween when delay is 0. Otherwise the tween keeps
        // waiting, and elapsed is left at 0.
        this.update(0);

        // The reset notice comes after the priming update, so with no delay onStart fires before
        // onReset.
        if (manager != null) manager.onReset(this);
    }

    /** Completely stops the tween (even if repeating). */
    public void kill() {
        // After this call every update returns false and writes nothing to the target, including
        // any repeats that are left.
        finished = true;
        if (manager != null) manager.onKill(this);
    }

    /**
     * Updates the tween animation by a given time delta.
     *
     * @param deltaTime Elapsed time since last update
     * @return {@code true} if the tween is still active, {@code false} if finished
     */
    public boolean update(float deltaTime) {
        boolean active = true;

        if (finished) active = false;
        else if (!paused) {
            // Time accumulates before start as well, so the delay and the first cycle share one
            // clock.
            elapsed += deltaTime;

            if (!started) {
                // Waiting for initial delay
                if (elapsed >= delay) {
                    started = true;

                    // Any end not set through from/to is read from the target at the moment the
                    // delay ends, not at creation. With neither set, start equals target and
                    // nothing moves.
                    if (this.targetValues == null || startValues == null) {
                        float[] temp = new float[maxValues];
                        int count = accessor.getValues(target, tweenType, temp);
                        // Even an accessor that reports 0 values gets one slot.
                        if (count < 1) count = 1;

                        if (startValues == null) {
                            startValues = new float[count];
                            for (int i = 0; i < temp.length && i < startValues.length; i++) startValues[i] = temp[i];
                        }

                        if (this.targetValues == null) {
                            this.targetValues = new float[count];
                            for (int i = 0; i < temp.length && i < targetValues.length; i++) this.targetValues[i] = temp[i];
                        }

                        if (currentValues == null) currentValues = new float[count];
                    }

                    // The delta is taken back out and the method re-enters with started set. The
                    // part of the frame past the delay then counts toward the first cycle.
                    // Example: delay 0.5, elapsed 0.45, delta 0.1 gives activeTime 0.05.
                    elapsed -= deltaTime;
                    inRepeatDelay = false;
                    if (manager != null) manager.onStart(this);
                    return update(deltaTime);
                }
            } else {
                if (!inRepeatDelay) {
                    // Animating forward/backward
                    activeTime = elapsed - delay;
                    // A duration of 0 always takes this branch, so the division below never sees
                    // zero.
                    if (activeTime >= duration) {
                        progress = 1f;
                        // The leftover is zero or negative. Example: duration 2, activeTime 2.1
                        // passes -0.1.
                        applyValues(duration - activeTime);
                        if (manager != null) manager.onCycleEnd(this);

                        // Any nonzero count repeats. A negative count is decremented further from
                        // zero and never reaches 0, so it repeats without end.
                        if (repeatCount != 0) {
                            if (repeatDuration == 0) repeatDuration = duration;
                            inRepeatDelay = true;
                            repeatElapsed = duration - activeTime;
                            // Yoyo flips direction at every cycle end, so the next cycle plays
                            // backward.
                            if (yoyo) reversed = !reversed;
                            // The count passed here is the value before this repeat decrements it.
                            if (manager != null) manager.onRepeat(this, repeatCount);
                        } else {
                            finished = true;
                            if (manager != null) manager.onFinish(this);
                            if (callback != null) callback.onComplete(this);
                            // finished is read again because onFinish may clear it, for example
                            // through resetState. In that case the tween stays active.
                            if (finished) active = false;
                        }
                    } else {
                        progress = activeTime / duration;
                        applyValues(0);
                    }
                } else {
                    // Repeat delay followed by the repeated cycle
                    repeatElapsed += deltaTime;

                    // During the repeat delay nothing is applied, and the target holds the last
                    // cycle's end values.
                    if (repeatElapsed >= repeatDelay) {
                        activeTime = repeatElapsed - repeatDelay;
                        // A repeatDuration of 0 ends at once here, which keeps the division below
                        // away from zero.
                        if (activeTime >= repeatDuration) {
                            progress = 1;
                            repeatElapsed = repeatDuration - activeTime;
                            applyValues(repeatElapsed);
                            if (yoyo) reversed = !reversed;
                            if (manager != null) manager.onRepeatEnd(this, repeatCount);

                            // The count drops only after a repeated cycle completes. A tween with
                            // repeatCount 2 therefore plays three cycles in total.
                            repeatCount -= 1;
                            if (repeatCount == 0) {
                                finished = true;
                                if (manager != null) manager.onFinish(this);
                                if (callback != null) callback.onComplete(this);
                                if (finished) active = false;
                            } else {
                                if (manager != null) manager.onRepeat(this, repeatCount);
                            }
                        } else {
                            progress = activeTime / repeatDuration;
                            applyValues(0);
                        }
                    }
                }
            }
        }

        return active;
    }

    /**
     * Interpolates and applies values to the target object.
     *
     * @param delta Time left in the cycle when it ends (zero or negative), otherwise 0
     */
    private void applyValues(float delta) {
        // An exception from easing, the accessor or the callback is discarded, and that frame's
        // values are skipped.
        try {
            if (target != null) {
                // Reversal evaluates the same curve at 1 - progress. Example: linear easing at
                // progress 0.25 gives 0.75.
                float p = reversed ? easing.apply(1f - progress) : easing.apply(progress);

                // startValues, targetValues and currentValues are each sized from the accessor's
                // count, so their lengths match.
                for (int i = 0; i < startValues.length; i++) {
                    currentValues[i] = startValues[i] + (this.targetValues[i] - startValues[i]) * p;
                }

                accessor.setValues(target, tweenType, currentValues);
                if (updateCallback != null) updateCallback.onUpdate(target, this, currentValues, progress, delta);
            }
        } catch (Exception e) {
        }
    }

    /** Sets target values (single-component). */
    public Tween to(float v1) {
        return to(new float[]{v1});
    }

    /** Sets target values (2-component). */
    public Tween to(float v1, float v2) {
        return to(new float[]{v1, v2});
    }

    /** Sets target values (3-component). */
    public Tween to(float v1, float v2, float v3) {
        return to(new float[]{v1, v2, v3});
    }

    /**
     * Defines the starting values for the tween.
     *
     * @param values Array of starting values
     * @return This tween instance
     */
    public Tween from(float[] values) {
        // maxValues is shared by all tweens and only grows.
        if (values.length > maxValues) maxValues = values.length;

        int count;
        float[] temp = new float[maxValues];
        // The target's current values fill every component that is not passed in.
        count = accessor.getValues(target, tweenType, temp);
        if (count < 1) count = 1;

        startValues = new float[count];
        for (int i = 0; i < temp.length && i < startValues.length; i++) {
            startValues[i] = temp[i];
        }

        // The given values override from index 0. Extras beyond the accessor's count are dropped.
        // Example: with count 3, from(5, 6) gives {5, 6, current third value}.
        for (int i = 0; i < values.length && i < startValues.length; i++) {
            startValues[i] = values[i];
        }

        currentValues = new float[count];

        return this;
    }

    /** Sets starting values (single-component). */
    public Tween from(float v1) {
        return from(new float[]{v1});
    }

    /** Sets starting values (2-component). */
    public Tween from(float v1, float v2) {
        return from(new float[]{v1, v2});
    }

    /** Sets starting values (3-component). */
    public Tween from(float v1, float v2, float v3) {
        return from(new float[]{v1, v2, v3});
    }

    /**
     * Defines the target values for the tween.
     *
     * @param values Array of target values
     * @return This tween instance
     */
    public Tween to(float[] values) {
        if (values.length > maxValues) maxValues = values.length;

        int count;
        float[] temp = new float[maxValues];
        // Values are read when to is called, so components that are not given keep their value
        // from that moment.
        count = accessor.getValues(target, tweenType, temp);
        if (count < 1) count = 1;

        targetValues = new float[count];
        for (int i = 0; i < temp.length && i < targetValues.length; i++) {
            targetValues[i] = temp[i];
        }

        for (int i = 0; i < values.length && i < targetValues.length; i++) {
            targetValues[i] = values[i];
        }

        currentValues = new float[count];

        return this;
    }

    /** Sets the tween's initial delay. */
    public Tween setDelay(float delay) {
        this.delay = delay;
        return this;
    }

    /** Returns {@code true} if the tween has completed. */
    public boolean isFinished() {
        return finished;
    }

    /** Returns {@code true} if the tween is currently reversed. */
    public boolean isReversed() {
        return this.reversed;
    }

    /** Enables or disables yoyo mode (reverse after each repeat). */
    public Tween setYoyo(boolean yoyo) {
        this.yoyo = yoyo;
        return this;
    }

    /**
     * Sets the number of times the tween should repeat.
     * <p>Use -1 for infinite repetition.</p>
     */
    public Tween setRepeatCount(int repeatCount) {
        // 0 plays once. Any negative value repeats forever.
        this.repeatCount = repeatCount;
        return this;
    }

    /** Sets the {@link TweenManager} notified by this tween, which from then on advances it. */
    public Tween setManager(TweenManager manager) {
        this.manager = manager;
        manager.add(this);
        return this;
    }

    /** Sets the callback told when the tween finishes by itself (not when killed). */
    public Tween setCallback(TweenCallback callback) {
        this.callback = callback;
        return this;
    }

    /** Sets an optional update callback. */
    public Tween setUpdateCallback(UpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
        return this;
    }

    /** Returns the target object. */
    public Object getTarget() {
        return this.target;
    }

    /** Returns user-defined data attached to this tween. */
    public Object getUserData() {
        return userData;
    }

    /** Sets user-defined data for this tween. */
    public Tween setUserData(Object userData) {
        this.userData = userData;
        return this;
    }

    /** Sets the interpolation (easing) function. */
    public Tween setEasing(Interpolation easing) {
        this.easing = easing;
        return this;
    }
}
