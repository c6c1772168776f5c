/*
 * Runs once per screen class that AppDriver.screens gives. It opens that screen through the driver
 * and checks that the screen's recycler shows exactly the titles of the screen's own track-titles
 * array, in the same order.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** From the launcher, tapping a screen's title opens that screen, which lists its tracks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenListTest {
    private final Class<?> screen;

    public ScreenListTest(Class<?> screen) {
        this.screen = screen;
    }

    /**
     * The name pattern labels each run with its screen class, so a failure names the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppDriver.screens();
    }

    @Test
    public void launcherOpensScreenListingItsTracks() {
        Activity screenActivity = AppDriver.openScreen(screen);
        assertEquals(screen, screenActivity.getClass());

        // For a screen class Audio490033, the array looked up is Audio490033_track_titles.
        String[] titles = AppDriver.array(screenActivity, screen.getSimpleName() + "_track_titles");
        RecyclerView recycler = (RecyclerView) screenActivity.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], AppDriver.rowTitle(recycler, i));
        }
    }
}
