package androidx.recyclerview;

public final class R {
    private R() {
    }

    /**
     * 对资源 id 的容器类型。
     */
    public static final class id {
        private id() {
        }

        public static int item_touch_helper_previous_elevation = 0x7f0a01d5;
    }

    /**
     * 对资源 dimension 的容器类型。
     */
    public static final class dimen {
        private dimen() {
        }

        public static int fastscroll_default_thickness = 0x7f0700d9;
        public static int fastscroll_margin = 0x7f0700da;
        public static int fastscroll_minimum_range = 0x7f0700db;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f07010c;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f07010d;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f07010e;
    }

    /**
     * 对资源 attr 的容器类型。
     */
    public static final class attr {
        private attr() {
        }

        public static int fastScrollEnabled = 0x7f04020b;
        public static int fastScrollHorizontalThumbDrawable = 0x7f04020c;
        public static int fastScrollHorizontalTrackDrawable = 0x7f04020d;
        public static int fastScrollVerticalThumbDrawable = 0x7f04020e;
        public static int fastScrollVerticalTrackDrawable = 0x7f04020f;
        public static int layoutManager = 0x7f0402b7;
        public static int recyclerViewStyle = 0x7f040442;
        public static int reverseLayout = 0x7f04044d;
        public static int spanCount = 0x7f0404ab;
        public static int stackFromEnd = 0x7f0404b6;
    }

    /**
     * 对资源 styleable 的容器类型。
     */
    public static final class styleable {
        private styleable() {
        }

        public static int[] RecyclerView = {android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, attr.fastScrollEnabled, attr.fastScrollHorizontalThumbDrawable, attr.fastScrollHorizontalTrackDrawable, attr.fastScrollVerticalThumbDrawable, attr.fastScrollVerticalTrackDrawable, attr.layoutManager, attr.reverseLayout, attr.spanCount, attr.stackFromEnd};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }

}
