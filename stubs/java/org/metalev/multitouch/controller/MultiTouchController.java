package org.metalev.multitouch.controller;

import android.view.MotionEvent;

/*
 * Stand-in for org.metalev.multitouch.controller.MultiTouchController: no registry serves that
 * library, so this is a small replacement written from what DrawNoteActivity and PhotoNoteActivity
 * call. It turns the touches on a view into moves of one object of a MultiTouchObjectCanvas: the
 * finger that goes down picks the object (getDraggableObjectAtPoint) and selects it; moving drags
 * it; with two fingers it is also scaled by the ratio of the finger distances and turned by the
 * change of the angle between the fingers (radians). The last finger going up deselects it.
 */
public class MultiTouchController<T> {

    /** What the controller moves objects on; implemented by the screen that draws them. */
    public interface MultiTouchObjectCanvas<T> {
        /** The object under the touch point, or null when there is none. */
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        /** Writes the object's current position (its centre), scale and angle into objPosAndScaleOut. */
        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        /** Moves the object to newObjPosAndScale; returns whether it took the new values. */
        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

        /** The object the fingers now hold (null when they let go). */
        void selectObject(T obj, PointInfo touchPoint);
    }

    /** The fingers of one touch event. */
    public static class PointInfo {
        private static final int MAX_TOUCH_POINTS = 20;

        private int numPoints;
        private final float[] xs = new float[MAX_TOUCH_POINTS];
        private final float[] ys = new float[MAX_TOUCH_POINTS];
        private final float[] pressures = new float[MAX_TOUCH_POINTS];
        private final int[] pointerIds = new int[MAX_TOUCH_POINTS];
        private int action;
        private boolean isDown;
        private long eventTime;

        public void set(int numPoints, float[] xs, float[] ys, float[] pressures, int[] pointerIds,
                        int action, boolean isDown, long eventTime) {
            this.numPoints = Math.min(numPoints, MAX_TOUCH_POINTS);
            System.arraycopy(xs, 0, this.xs, 0, this.numPoints);
            System.arraycopy(ys, 0, this.ys, 0, this.numPoints);
            System.arraycopy(pressures, 0, this.pressures, 0, this.numPoints);
            System.arraycopy(pointerIds, 0, this.pointerIds, 0, this.numPoints);
            this.action = action;
            this.isDown = isDown;
            this.eventTime = eventTime;
        }

        public void set(PointInfo other) {
            set(other.numPoints, other.xs, other.ys, other.pressures, other.pointerIds,
                    other.action, other.isDown, other.eventTime);
        }

        public int getNumTouchPoints() {
            return numPoints;
        }

        /** The fingers' x positions; the first getNumTouchPoints() entries are valid. */
        public float[] getXs() {
            return xs;
        }

        public float[] getYs() {
            return ys;
        }

        /** The touch point: the first finger, or the midpoint of the first two. */
        public float getX() {
            return numPoints >= 2 ? (xs[0] + xs[1]) / 2 : xs[0];
        }

        public float getY() {
            return numPoints >= 2 ? (ys[0] + ys[1]) / 2 : ys[0];
        }

        /** Whether a finger is still on the screen. */
        public boolean isDown() {
            return isDown;
        }

        private float getDistance() {
            return (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
        }

        private float getAngle() {
            return (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
        }
    }

    /** An object's position (offset of its centre), scale and angle in radians. */
    public static class PositionAndScale {
        private float xOff, yOff, scale = 1.0f, angle;

        public void set(float xOff, float yOff, float scale, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.scale = scale;
            this.angle = angle;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }

        public float getScale() {
            return scale;
        }

        public float getAngle() {
            return angle;
        }
    }

    // Below this distance between two fingers (pixels) the pinch is too small to scale or turn by.
    private static final float MIN_PINCH_DISTANCE = 10.0f;

    private final MultiTouchObjectCanvas<T> objectCanvas;
    private final PointInfo currentPoints = new PointInfo();
    private final PositionAndScale startPosAndScale = new PositionAndScale();
    private final PositionAndScale newPosAndScale = new PositionAndScale();
    private final float[] xs = new float[PointInfo.MAX_TOUCH_POINTS];
    private final float[] ys = new float[PointInfo.MAX_TOUCH_POINTS];
    private final float[] pressures = new float[PointInfo.MAX_TOUCH_POINTS];
    private final int[] pointerIds = new int[PointInfo.MAX_TOUCH_POINTS];
    private T selectedObject;
    // The touch the current gesture is measured from; set again whenever the number of fingers
    // changes, so adding or lifting a finger does not make the object jump.
    private float startX, startY, startDistance;
    private boolean startIsPinch;
    private float lastFingerAngle, turnedAngle;

    public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
        this.objectCanvas = objectCanvas;
    }

    /** Handles a touch event of the view; always consumes it. */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A finger going up is still in its event; it is left out of the points.
        int liftedIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int numPoints = 0;
        for (int i = 0; i < event.getPointerCount() && numPoints < PointInfo.MAX_TOUCH_POINTS; i++) {
            if (i == liftedIndex)
                continue;
            xs[numPoints] = event.getX(i);
            ys[numPoints] = event.getY(i);
            pressures[numPoints] = event.getPressure(i);
            pointerIds[numPoints] = event.getPointerId(i);
            numPoints++;
        }
        boolean isDown = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        currentPoints.set(numPoints, xs, ys, pressures, pointerIds, action, isDown, event.getEventTime());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                selectedObject = objectCanvas.getDraggableObjectAtPoint(currentPoints);
                objectCanvas.selectObject(selectedObject, currentPoints);
                startGesture();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                startGesture();
                break;
            case MotionEvent.ACTION_MOVE:
                // Fingers coming closer than a pinch, or far enough apart again, start a new
                // gesture from where the object is.
                if (isPinch() != startIsPinch)
                    startGesture();
                if (selectedObject != null)
                    moveSelectedObject();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selectedObject = null;
                objectCanvas.selectObject(null, currentPoints);
                break;
        }
        return true;
    }

    private boolean isPinch() {
        return currentPoints.getNumTouchPoints() >= 2 && currentPoints.getDistance() >= MIN_PINCH_DISTANCE;
    }

    private void startGesture() {
        if (selectedObject == null)
            return;
        objectCanvas.getPositionAndScale(selectedObject, startPosAndScale);
        startX = currentPoints.getX();
        startY = currentPoints.getY();
        startIsPinch = isPinch();
        if (startIsPinch) {
            startDistance = currentPoints.getDistance();
            lastFingerAngle = currentPoints.getAngle();
        }
        turnedAngle = 0;
    }

    private void moveSelectedObject() {
        float scale = startPosAndScale.getScale();
        float angle = startPosAndScale.getAngle();
        if (startIsPinch) {
            scale *= currentPoints.getDistance() / startDistance;
            // The turn is summed step by step, each step taken the short way round, so turning
            // past half a circle does not jump back.
            float fingerAngle = currentPoints.getAngle();
            double step = fingerAngle - lastFingerAngle;
            if (step > Math.PI)
                step -= 2 * Math.PI;
            else if (step < -Math.PI)
                step += 2 * Math.PI;
            turnedAngle += step;
            lastFingerAngle = fingerAngle;
            angle += turnedAngle;
        }
        newPosAndScale.set(startPosAndScale.getXOff() + currentPoints.getX() - startX,
                startPosAndScale.getYOff() + currentPoints.getY() - startY, scale, angle);
        objectCanvas.setPositionAndScale(selectedObject, newPosAndScale, currentPoints);
    }
}
