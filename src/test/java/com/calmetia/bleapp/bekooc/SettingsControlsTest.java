/*
 * Robolectric tests that drive three custom views with raw touch events and check the state each
 * one reaches: the looping value wheel from the rare popup layout, the pull-to-refresh container
 * wrapped around a list, and the stretch scroll view on the settings screen. The two helpers build
 * events at a fixed x and lay a view out at an exact size, so the row and header heights the tests
 * calculate with are real. Each assertion depends on the order of events before it: down, one or
 * more moves, an optional draw, then up.
 */
package com.calmetia.bleapp.bekooc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetia.bleapp.bekooc.view.StretchScrollView;
import com.dorravik.libs.view.CycleWheelView;
import com.dorravik.libs.view.PullRefresh.PullToRefreshNoFooterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The maker's controls, the looping wheel and the pull-to-refresh container; the settings' stretch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsControlsTest {
    /**
     * One application context from Robolectric, used to inflate layouts, build views and read
     * display metrics.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Down time and event time are both 0 and x stays at 50, so only y changes and every drag is
     * vertical.
     */
    private static void touch(View v, int action, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, y, 0));
    }

    /**
     * Measuring with EXACTLY and then laying out at the origin gives the view real heights;
     * without it getHeight is 0 and the middle and row positions below all become 0.
     */
    private static void layout(View v, int w, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    @Test
    public void wheelClampsTurnsByDragWrapsAndTakesATappedRow() {
        View pop = LayoutInflater.from(app).inflate(R.layout.pop_rare, null);
        CycleWheelView wheel = pop.findViewById(R.id.cwvValue);
        // Twelve labels, so the valid indices are 0 to 11.
        wheel.setLabels(Arrays.asList("5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60"));
        // 20 is past the last index, and the test expects it clamped to 11 rather than wrapped.
        wheel.setSelection(20);
        assertEquals(11, wheel.getSelection());
        layout(pop, 300, 400);
        // The test assumes a wheel row is 18 sp times 2.2 in pixels; at a scale of 1 that is 39.6
        // px.
        float row = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, app.getResources().getDisplayMetrics()) * 2.2f;
        float middle = wheel.getHeight() / 2f;
        // dragged up by two rows, drawn mid-turn, released: past the last label round to the second
        touch(wheel, MotionEvent.ACTION_DOWN, middle);
        touch(wheel, MotionEvent.ACTION_MOVE, middle - 1.5f * row);
        wheel.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
        // Ending two rows above the start moves the selection two steps from 11; 13 wraps modulo
        // 12 to index 1.
        touch(wheel, MotionEvent.ACTION_UP, middle - 2 * row);
        assertEquals(1, wheel.getSelection());
        // a tap on the row above the middle selects it
        touch(wheel, MotionEvent.ACTION_DOWN, middle - row);
        touch(wheel, MotionEvent.ACTION_UP, middle - row);
        assertEquals(0, wheel.getSelection());
    }

    /**
     * The header is hidden and shown through its top margin; the cast requires the header to carry
     * LinearLayout parameters.
     */
    private static int margin(View header) {
        return ((LinearLayout.LayoutParams) header.getLayoutParams()).topMargin;
    }

    @Test
    public void pullPastTheHeaderRefreshesOnceAndCompletes() {
        final ListView list = new ListView(app);
        list.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        // The container is built in code, so onFinishInflate, which layout inflation would call,
        // is called by hand after the 300 px high list has been added.
        PullToRefreshNoFooterView pull = new PullToRefreshNoFooterView(app) {
            {
                addView(list, new LinearLayout.LayoutParams(-1, 300));
                onFinishInflate();
            }
        };
        // A one-element array lets the lambda change the count.
        int[] refreshes = {0};
        pull.setOnHeaderRefreshListener(() -> refreshes[0]++, 7);
        // Attaching the container to a running activity and idling the looper gets it measured and
        // laid out, so the header has a real height.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(pull);
        ShadowLooper.idleMainLooper();
        View header = pull.getChildAt(0);
        TextView text = pull.findViewById(R.id.description);
        TextView updated = pull.findViewById(R.id.updated_at);
        // A top margin of minus the header height keeps the header fully out of view.
        int hidden = -header.getHeight();
        assertEquals(hidden, margin(header));
        assertEquals("Not updated yet", updated.getText().toString());

        touch(pull, MotionEvent.ACTION_DOWN, 100);
        touch(pull, MotionEvent.ACTION_MOVE, 150);
        // y = 100 + 4 × header height, so with a 60 px header this is a 240 px drag, far enough to
        // reach the release state.
        touch(pull, MotionEvent.ACTION_MOVE, 100 - hidden * 4);
        assertEquals("Release to refresh", text.getText().toString());
        // dragged back up to a partly shown header: the arrow turns back, once
        View arrow = pull.findViewById(R.id.arrow);
        // Keeps the arrow's flip animation to compare against later.
        Animation flip = arrow.getAnimation();
        touch(pull, MotionEvent.ACTION_MOVE, 100 - hidden * 2);
        assertEquals("Pull to refresh", text.getText().toString());
        Animation back = arrow.getAnimation();
        assertNotSame(flip, back);
        // Setting the start time to 0 lets the next move show whether the animation was started
        // again.
        back.setStartTime(0);
        touch(pull, MotionEvent.ACTION_MOVE, 90 - hidden * 2);
        // The start time is still 0, so a further move within the pull state does not restart the
        // turn-back.
        assertEquals(0, back.getStartTime());
        touch(pull, MotionEvent.ACTION_MOVE, 100 - hidden * 4);
        // Going back into the release state reuses the same flip animation object.
        assertSame(flip, arrow.getAnimation());
        touch(pull, MotionEvent.ACTION_UP, 100 - hidden * 4);
        assertEquals(1, refreshes[0]);
        assertEquals("Refreshing…", text.getText().toString());
        View loading = pull.findViewById(R.id.loadding);
        assertTrue(loading.getVisibility() == View.VISIBLE && loading.getAnimation() != null);
        // A margin of 0 shows the whole header while the refresh runs.
        assertEquals(0, margin(header));

        pull.onHeaderRefreshComplete();
        assertEquals(hidden, margin(header));
        assertEquals(View.GONE, loading.getVisibility());
        // a short pull springs back without a refresh, and tells when the last one was
        touch(pull, MotionEvent.ACTION_DOWN, 100);
        touch(pull, MotionEvent.ACTION_MOVE, 150);
        touch(pull, MotionEvent.ACTION_MOVE, 200);
        assertEquals("Pull to refresh", text.getText().toString());
        // The text changed from the earlier value because one refresh has now completed.
        assertEquals("Updated just now", updated.getText().toString());
        touch(pull, MotionEvent.ACTION_UP, 200);
        assertEquals(1, refreshes[0]);
        assertEquals(hidden, margin(header));
    }

    @Test
    public void settingsSpringBackFromASmallStretch() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ViewGroup page = (ViewGroup) settings.findViewById(R.id.ivBack).getRootView();
        StretchScrollView stretch = find(page);
        View content = stretch.getChildAt(0);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0);
        // The down event goes through onInterceptTouchEvent first, so the view records the start y
        // before onTouchEvent handles the moves.
        stretch.onInterceptTouchEvent(down);
        stretch.onTouchEvent(down);
        stretch.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 90, 0));
        assertEquals(4, content.getScrollY()); // 40% of the 10 px pull
        stretch.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 90, 0));
        // Moves the main looper 500 ms ahead so the spring-back can finish.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(0, content.getScrollY());
    }

    /**
     * Depth-first search that returns the first StretchScrollView it finds, or null; a matching
     * branch is searched a second time to return its result.
     */
    private static StretchScrollView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof StretchScrollView) {
                return (StretchScrollView) child;
            }
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) {
                return find((ViewGroup) child);
            }
        }
        return null;
    }
}
