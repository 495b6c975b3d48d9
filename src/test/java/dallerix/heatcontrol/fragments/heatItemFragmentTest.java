/*
 * Hosts heatItemFragment in a bare FragmentActivity and checks that its list shows one row for
 * each entry of MainContent.ITEMS, with each row's imageType icon created from that item's image
 * resource.
 */
package dallerix.heatcontrol.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dallerix.heatcontrol.R;
import dallerix.heatcontrol.dummy.MainContent;

@RunWith(RobolectricTestRunner.class)
public class heatItemFragmentTest {

    @Test
    public void showsOneRowPerItemWithItsIcon() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        heatItemFragment fragment = heatItemFragment.newInstance(1);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idling the main looper lets the RecyclerView lay out its rows before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment's root view is the RecyclerView itself, so it is cast directly.
        RecyclerView list = (RecyclerView) fragment.getView();
        // getChildCount counts only the rows that are attached, so this check holds only while
        // every item fits on the screen.
        assertEquals(MainContent.ITEMS.size(), list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView icon = list.getChildAt(i).findViewById(R.id.imageType);
            assertEquals(MainContent.ITEMS.get(i).getImage(), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
