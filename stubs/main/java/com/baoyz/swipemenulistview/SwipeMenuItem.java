// Replacement for the SwipeMenuListView library, which no registry serves: only the members the
// app calls, written from its callers. One button of a row's swipe menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
    private final Context context;
    Drawable background;
    int width;
    String title;
    int titleSize = 14;
    int titleColor = Color.BLACK;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /** Width in pixels. */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(int resId) {
        this.title = context.getString(resId);
    }

    /** Size in sp. */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }
}
