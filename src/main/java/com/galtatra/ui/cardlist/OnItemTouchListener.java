/*
 * Detects taps on list items without taking over the list's touches. Every event goes to the
 * gesture detector, which reports true only for a single tap's up event; the enabled child under
 * the finger is then resolved to its adapter position and passed to the listener.
 */
package com.galtatra.ui.cardlist;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a tap on an enabled item of the list into onItemClick with its adapter position. Scrolls
 * and flings are no taps.
 */
public class OnItemTouchListener implements RecyclerView.OnItemTouchListener {

    private final OnItemClickListenerAdapter listener;
    private final GestureDetector gestureDetector;

    public OnItemTouchListener(Context context, OnItemClickListenerAdapter listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report the tap's up event as handled; the
                // other callbacks keep their false defaults.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
        View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
        if (gestureDetector.onTouchEvent(event) && child != null && child.isEnabled()) {
            int position = recyclerView.getChildAdapterPosition(child);
            // An item that is being removed or is not yet laid out has no position and is skipped.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, position);
            }
        }
        // Returning false leaves every event with the list, so scrolling keeps working alongside
        // tap detection.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * A class with an empty method, so callers override only what they need.
     */
    public static class OnItemClickListenerAdapter {

        public void onItemClick(@NonNull View view, int position) {
        }
    }
}
