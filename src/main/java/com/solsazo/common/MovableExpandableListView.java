package com.solsazo.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose rows can be dragged by their handle (R.id.draggerImageView) while a
 * DropListener is set. On release the listener gets the flat list positions the drag started and
 * ended on.
 */
public class MovableExpandableListView extends ExpandableListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    /**
     * INVALID_POSITION means no drag is in progress.
     */
    private int dragFromPosition = INVALID_POSITION;

    public MovableExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A listener turns dragging on; null turns it off.
     */
    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
        // Clears a drag begun under the old listener, so it cannot end in the new one.
        dragFromPosition = INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes the gesture from the row when it starts on a drag handle.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(ev))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (startDrag(ev))
                    return true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are consumed during a drag, so the list neither scrolls nor presses a row.
                if (dragFromPosition != INVALID_POSITION)
                    return true;
                break;
            case MotionEvent.ACTION_UP:
                if (dragFromPosition != INVALID_POSITION) {
                    int from = dragFromPosition;
                    // The row under the finger at release. Releasing outside every row gives
                    // INVALID_POSITION and no drop.
                    int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                    // Cleared before the listener runs, so the listener may change the list or
                    // start a new drag.
                    dragFromPosition = INVALID_POSITION;
                    if (dropListener != null && to != INVALID_POSITION && to != from)
                        dropListener.drop(from, to);
                    // Consumed even when nothing is dropped, so the row gets no click.
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the drag without a drop.
                dragFromPosition = INVALID_POSITION;
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Remembers the touched row when drag and drop is on and the touch is on the row's visible
     * drag handle.
     */
    private boolean startDrag(MotionEvent ev) {
        if (dropListener == null)
            return false;
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION)
            return false;
        // Children are indexed among the visible rows: position 12 with first visible 10 is child
        // 2.
        View row = getChildAt(position - getFirstVisiblePosition());
        View dragger = (row != null) ? row.findViewById(R.id.draggerImageView) : null;
        if (dragger == null || !dragger.isShown())
            return false;
        Rect rect = new Rect();
        dragger.getDrawingRect(rect);
        // Converts the handle's rect into list coordinates, the same space as the touch x and y.
        offsetDescendantRectToMyCoords(dragger, rect);
        if (!rect.contains(x, y))
            return false;
        dragFromPosition = position;
        return true;
    }
}
