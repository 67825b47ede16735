// Replacement for the SwipeMenuListView library, which no registry serves: only the members the
// app calls, written from its callers.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
