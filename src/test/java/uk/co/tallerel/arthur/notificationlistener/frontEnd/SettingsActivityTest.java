/*
 * Launches the settings activity and checks the pager's page count and titles. It also checks that
 * controls from every page can be found through the activity, and that the last page can be
 * selected.
 */
package uk.co.tallerel.arthur.notificationlistener.frontEnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.tallerel.arthur.notificationlistener.AppTestSupport;
import uk.co.tallerel.arthur.notificationlistener.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void startShowsTheThreePagesWithTheirControls() {
        SettingsActivity activity = AppTestSupport.launch().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Repeat reminder", pager.getAdapter().getPageTitle(0));
        assertEquals("Apps to watch", pager.getAdapter().getPageTitle(1));
        assertEquals("Quiet hours", pager.getAdapter().getPageTitle(2));
        // All three pages' controls are found at once because the pager keeps every page alive.
        int[] controls = {R.id.npMaxRepeats, R.id.npRepeatMins, R.id.enabled,
                R.id.btn_cancel_current_alarm, R.id.RegisteredAppListView, R.id.txtStartQuiescence,
                R.id.txtEndQuiescence, R.id.switchQuiescenceEnabled};
        for (int control : controls) {
            assertNotNull(activity.findViewById(control));
        }
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
    }
}
