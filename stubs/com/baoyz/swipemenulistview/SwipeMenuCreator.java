// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview, with the app's RefreshSwipeMenuListView fork; not on Maven Central): only the members this app calls.
package com.baoyz.swipemenulistview;

/** Fills the swipe menu of a row. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
