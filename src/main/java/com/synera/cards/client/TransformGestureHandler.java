package com.synera.cards.client;

import android.view.MotionEvent;

/**
 * Turns a two-finger twist into rotation steps (degrees) around the fingers' midpoint.
 */
public class TransformGestureHandler {

    /**
     * Receives the rotation steps; the default does nothing.
     */
    public static class TransformListener {
        public void onRotate(float angle, float px, float py) {
        }
    }

    private final TransformListener listener;
    private boolean rotating = false;
    private float lastAngle;

    public TransformGestureHandler(TransformListener listener) {
        this.listener = listener;
    }

    private static float angleOf(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    lastAngle = angleOf(event);
                    rotating = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (rotating && event.getPointerCount() >= 2) {
                    float angle = angleOf(event);
                    float px = (event.getX(0) + event.getX(1)) / 2f;
                    float py = (event.getY(0) + event.getY(1)) / 2f;
                    listener.onRotate(angle - lastAngle, px, py);
                    lastAngle = angle;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                rotating = false;
                break;
        }
        return rotating;
    }
}
