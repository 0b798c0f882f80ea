/*
 * Checks the span count that ColumnGridLayoutManager settles on once a RecyclerView holding it has
 * been measured and laid out. It runs once in the default phone configuration and once with a
 * large-screen qualifier. Both tests go through one helper, which builds the view inside a real
 * activity, runs the main looper so layout happens, and then reads the count back.
 */
package com.fenvavio.hmadanashawati;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * The span count once a list twice as wide as the screen is laid out: on a tablet the column
     * width closest to a third of the screen comes with six columns.
     */
    private static int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // The 3 given here is the count the phone test expects back unchanged, and the base the
        // tablet test's six is measured against.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(
                2 * ScreenUtils.getScreenWidth(activity), FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Attaching and measuring the view only posts work to the main looper, so idling it runs
        // layout before getSpanCount is read.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    public void aPhoneKeepsTheGivenSpanCount() {
        assertEquals(3, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "large")
    public void aTabletPicksTheColumnWidthClosestToTheScreensShare() {
        assertEquals(6, spanCountAfterLayout());
    }
}
