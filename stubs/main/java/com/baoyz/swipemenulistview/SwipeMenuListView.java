// Replacement for the SwipeMenuListView library, which no registry serves: only the members the
// app calls, written from its callers. A ListView whose rows hide a menu on their right; a left
// swipe on a row shows it (no animation), tapping a menu item reports it to the listener.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * Wraps the app's adapter so that each row holds the app's view plus a hidden strip of menu
 * buttons. It also steers touches in dispatchTouchEvent. A leftward, mostly horizontal drag past
 * the touch slop opens that row's menu at once, with no slide, unlike the library, which animates
 * it open. After that, any touch outside the open menu only closes it. Only DIRECTION_LEFT opens a
 * menu here, so any other value given to setSwipeDirection leaves every menu closed.
 */
public class SwipeMenuListView extends ListView {
    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        /** Returns false to close the menu, true to keep it open. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private int direction = DIRECTION_LEFT;
    private final int touchSlop;

    private MenuRow openRow;
    private float downX;
    private float downY;
    private int downPosition;
    // true while a gesture is kept from the ListView (a swipe, or a touch that closed a menu)
    private boolean consuming;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setSwipeDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                consuming = false;
                if (openRow != null && openRow.getParent() != this) {
                    // Rows were rebuilt since the menu opened
                    openRow = null;
                }
                if (openRow != null) {
                    View touched = getChildAt(downPosition - getFirstVisiblePosition());
                    if (touched == openRow && downX >= openRow.getLeft() + openRow.menuView.getLeft()) {
                        // On the open menu: let the item view get the tap
                        break;
                    }
                    // Any other touch only closes the open menu
                    closeMenu();
                    consuming = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (consuming) {
                    return true;
                }
                float dx = downX - ev.getX();
                if (direction == DIRECTION_LEFT && dx > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    View row = getChildAt(downPosition - getFirstVisiblePosition());
                    if (row instanceof MenuRow && !((MenuRow) row).menu.getMenuItems().isEmpty()) {
                        openRow = (MenuRow) row;
                        openRow.setOpen(true);
                        consuming = true;
                        // The ListView forgets the tap/scroll it had started
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (consuming) {
                    consuming = false;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void closeMenu() {
        if (openRow != null) {
            openRow.setOpen(false);
            openRow = null;
        }
    }

    private void onItemTapped(MenuRow row, int index) {
        boolean keepOpen = onMenuItemClickListener != null
                && onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen) {
            row.setOpen(false);
            if (openRow == row) {
                openRow = null;
            }
        }
    }

    /**
     * A row: the adapter's view, and the menu items at its right edge, hidden until opened; opened,
     * the view moves left by the menu's width. Items wider in total than the row shrink to fit it.
     */
    private class MenuRow extends FrameLayout {
        final int position;
        final SwipeMenu menu;
        final View content;
        final LinearLayout menuView;
        int menuWidth;

        MenuRow(Context context, View content, SwipeMenu menu, int position) {
            super(context);
            this.position = position;
            this.menu = menu;
            this.content = content;
            setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ViewGroup.LayoutParams contentParams = content.getLayoutParams();
            int contentHeight = contentParams != null ? contentParams.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight));

            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            menuView.setVisibility(GONE);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                TextView itemView = new TextView(context);
                itemView.setText(item.title);
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
                itemView.setTextColor(item.titleColor);
                itemView.setGravity(Gravity.CENTER);
                itemView.setBackground(item.background);
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemTapped(MenuRow.this, index);
                    }
                });
                menuView.addView(itemView, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, item.width));
                menuWidth += item.width;
            }
            addView(menuView, new FrameLayout.LayoutParams(
                    menuWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            menuView.getLayoutParams().width = Math.min(menuWidth, MeasureSpec.getSize(widthMeasureSpec));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        void setOpen(boolean open) {
            menuView.setVisibility(open ? VISIBLE : GONE);
            content.setTranslationX(open ? -menuView.getLayoutParams().width : 0);
        }
    }

    /**
     * Wraps the app's adapter: each row becomes a MenuRow. Rows are never recycled (view type
     * ignored), so the app's own view types may take any value.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View content = adapter.getView(position, null, parent);
            SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            return new MenuRow(parent.getContext(), content, menu, position);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row is built anew with a null convertView and no view type passed on, unlike
            // the library, which reuses row views and forwards the app's view types.
            return ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
