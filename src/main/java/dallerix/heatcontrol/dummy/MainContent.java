package dallerix.heatcontrol.dummy;

import dallerix.heatcontrol.R;

import java.util.Arrays;
import java.util.List;

/**
 * The rows of heatItemFragment: one per main-page tile (house, outdoor, feed, boiler), each with
 * that tile's icon.
 */
public class MainContent {

    public static final List<MainItem> ITEMS = Arrays.asList(
            new MainItem(R.drawable.house_w),
            new MainItem(R.drawable.outdoor_w),
            new MainItem(R.drawable.feed_w),
            new MainItem(R.drawable.boiler_w));

    public static class MainItem {
        private final int image;

        MainItem(int image) {
            this.image = image;
        }

        public int getImage() {
            return image;
        }
    }
}
