package no.dalletro.android.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a view inside a map info window (see MapWrapperLayout): a touch that goes
 * down and up on the view without moving further than the touch slop counts as a click.
 */
public abstract class OnInfoWindowChildViewTouchListener implements View.OnTouchListener {

    private final View child;
    private final int touchSlop;
    private float downX, downY;
    private boolean pressed;

    public OnInfoWindowChildViewTouchListener(View child, int touchSlop) {
        this.child = child;
        this.touchSlop = touchSlop;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        boolean inside = x >= 0 && x < child.getWidth() && y >= 0 && y < child.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = inside;
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)
                    pressed = false;
                break;
            case MotionEvent.ACTION_UP:
                if (pressed && inside)
                    onClickConfirmed(child);
                pressed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
        }
        return false;
    }

    protected abstract void onClickConfirmed(View child);
}
