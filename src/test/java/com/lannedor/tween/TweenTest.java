/*
 * Checks tweens only through TweenManager.update steps and reads back the values they write. A
 * Point is registered at class load with an accessor where type 3 moves x and y and any other type
 * moves only x. Each test feeds fixed time steps, so every expected number is a linear
 * interpolation that can be traced by hand.
 */
package com.lannedor.tween;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TweenTest {
    /** A node-like target: type 0 is x, type 3 is x and y. */
    static class Point {
        float x, y;
    }

    static {
        // getValues always copies both fields but reports 2 values for type 3 and 1 otherwise, and
        // setValues writes y only for type 3, so a type 0 tween leaves y alone.
        Tween.registerAccessor(Point.class, new TweenAccessor<Point>() {
            @Override
            public int getValues(Point target, int tweenType, float[] values) {
                values[0] = target.x;
                values[1] = target.y;
                return tweenType == 3 ? 2 : 1;
            }

            @Override
            public void setValues(Point target, int tweenType, float[] values) {
                target.x = values[0];
                if (tweenType == 3) target.y = values[1];
            }
        });
    }

    @Test
    public void aTimelineTweenRunsFromItsFromValuesToItsToValues() {
        Timeline timeline = new Timeline(6);
        TweenManager manager = new TweenManager();
        float[] seen = new float[6];
        // With target -1 and a six-slot Timeline, the six from values are interpolated toward the
        // six to values straight into timeline.values, and the callback copies whatever was
        // written into seen.
        Tween.create(timeline, -1, 1f).from(new float[] {0, 0, 0, 0, 0, 10}).to(new float[] {6, 5, 4, 3, 2, 1})
                .setUpdateCallback((target, tween, values, progress, delta) -> System.arraycopy(values, 0, seen, 0, 6))
                .setManager(manager);
        manager.update(0f);
        manager.update(0.5f);
        // A zero step and then half of the 1 s duration put each slot halfway; for example, the
        // last slot goes from 10 to 1 and reads 5.5.
        assertArrayEquals(new float[] {3, 2.5f, 2, 1.5f, 1, 5.5f}, timeline.values, 1e-5f);
        assertArrayEquals(timeline.values, seen, 0f);
        // The steps now add up to 1.1 s, which passes the end, so the values stop at the to
        // values.
        manager.update(0.6f);
        assertArrayEquals(new float[] {6, 5, 4, 3, 2, 1}, timeline.values, 1e-5f);
    }

    @Test
    public void aTargetStartsWhereItIsWhenTheDelayEndsAndOnlyANaturalFinishCallsBack() {
        Point point = new Point();
        TweenManager manager = new TweenManager();
        List<Tween> done = new ArrayList<>();
        // x is set to 2 after create and the tween starts from it. The two 0.25 s steps use up the
        // 0.5 s delay, then half a second takes x from 2 to 6 and y from 0 to 10.
        Tween tween = Tween.create(point, 3, 1f).to(10, 20).setDelay(0.5f).setCallback(done::add).setManager(manager);
        point.x = 2;
        manager.update(0.25f);
        manager.update(0.25f);
        manager.update(0.5f);
        assertEquals(6f, point.x, 1e-5f);
        assertEquals(10f, point.y, 1e-5f);
        manager.update(0.5f);
        assertEquals(20f, point.y, 1e-5f);
        assertEquals(Arrays.asList(tween), done);

        // A second tween starts at x 10 and reads 5 halfway. killTarget stops it, so the later
        // step changes nothing and done keeps only the first tween.
        Tween.create(point, 0, 1f).to(0).setCallback(done::add).setManager(manager);
        manager.update(0f);
        manager.update(0.5f);
        manager.killTarget(point);
        manager.update(1f);
        assertEquals(5f, point.x, 1e-5f);
        assertEquals(1, done.size());
    }

    @Test
    public void aYoyoRepeatPlaysBackAndReportsEachEvent() {
        Point point = new Point();
        List<Integer> events = new ArrayList<>();
        TweenManager manager = new TweenManager() {
            @Override
            public void onEvent(Tween tween, int type) {
                events.add(type);
            }
        };
        Tween.create(point, 0, 1f).from(0).to(10).setYoyo(true).setRepeatCount(1).setManager(manager);
        manager.update(0f);
        manager.update(0.5f);
        assertEquals(5f, point.x, 1e-5f);
        // This step ends the forward cycle at 10. The repeat plays 10 back to 0, so x is 7.5 after
        // 0.25 s of it and 0 after 0.75 s more.
        manager.update(0.5f);
        manager.update(0.25f);
        assertEquals(7.5f, point.x, 1e-5f);
        manager.update(0.75f);
        assertEquals(0f, point.x, 1e-5f);
        assertEquals(Arrays.asList(TweenManager.START, TweenManager.CYCLE_END, TweenManager.REPEAT,
                TweenManager.REPEAT_END, TweenManager.FINISH), events);
    }
}
