/*
 * Turns raw touches into clicks. ACTION_DOWN records the start point, and ACTION_UP calls the
 * listener when the finger moved at most minMove pixels on each axis, so a drag does not click.
 */
package com.pririvex.anysign.anysignjs.helpers;

import android.view.MotionEvent;
import android.view.View;

public class OnTouchClickListener implements View.OnTouchListener {
    public interface OnClickListener {
        void onClick(View v);
    }

    private volatile float startX;
    private volatile float startY;

    private final int minMove;
    private final OnClickListener mListener;

    public OnTouchClickListener(OnClickListener listener, int minMove) {

        this.mListener = listener;
        this.minMove = minMove;
    }
    /**
     * With minMove 10, a press at (100,100) released at (108,95) is a click, but a release at
     * (111,100) is not.
     */
    private boolean isAClick(float startX, float endX, float startY, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);
        if (differenceX > minMove || differenceY > minMove) {
            return false;
        }
        return true;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startX = event.getX();
                startY = event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                float endX = event.getX();
                float endY = event.getY();
                if (isAClick(startX, endX, startY, endY)) {
                    mListener.onClick(v);
                }
                break;
            }
        }
        // Returning false leaves the event unconsumed for the view's own handling.
        return false;
    }
}
