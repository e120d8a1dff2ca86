package cz.velvizo.whatsnew;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * Touch listener that turns a view's touches into gestures: a right swipe calls onSwipeRight, a
 * single tap onClick and a long press onLong. It consumes the stream of an ordinary view, so these
 * hooks are that view's only clicks; lists (and listeners with disableSingleTap) keep their events
 * so they still scroll and click their items.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final float SWIPE_THRESHOLD_DP = 50;

    /**
     * When true, single taps neither call onClick nor are consumed, so item clicks reach the list.
     */
    public boolean disableSingleTap;

    private final GestureDetector fGestureDetector;
    private final float fSwipeThreshold;
    private boolean fSwiped;
    private MotionEvent fLastEvent;
    private long fLastEventTime;
    private int fLastAction;
    private boolean fLastResult;

    public OnSwipeTouchListener(Context aContext) {
        fSwipeThreshold = SWIPE_THRESHOLD_DP * aContext.getResources().getDisplayMetrics().density;
        fGestureDetector = new GestureDetector(aContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent aEvent) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent aEvent) {
                if (disableSingleTap) {
                    return false;
                }
                onClick();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent aEvent) {
                onLong();
            }

            @Override
            public boolean onFling(MotionEvent aStart, MotionEvent aEnd, float aVelocityX, float aVelocityY) {
                if (aStart == null) {
                    return false;
                }
                float lDx = aEnd.getX() - aStart.getX();
                float lDy = aEnd.getY() - aStart.getY();
                // Only a mainly horizontal move to the right, long enough, counts as a swipe.
                if (lDx > fSwipeThreshold && Math.abs(lDx) > Math.abs(lDy)) {
                    fSwiped = true;
                    onSwipeRight();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View aView, MotionEvent aEvent) {
        // An activity may pass the same event on from dispatchTouchEvent before the view's own
        // listener sees it; the repeat gets the first answer instead of being counted twice.
        if (aEvent == fLastEvent && aEvent.getEventTime() == fLastEventTime && aEvent.getAction() == fLastAction) {
            return fLastResult;
        }
        fSwiped = false;
        fGestureDetector.onTouchEvent(aEvent);
        // An ordinary view gets none of its events, so its clicks arrive only through onClick.
        boolean lResult = true;
        if (disableSingleTap || aView instanceof AbsListView) {
            // The view keeps the stream so it can scroll and click items. Only a swipe is taken
            // from it, and the view gets a cancel so the swipe does not also click an item.
            lResult = fSwiped;
            if (fSwiped) {
                MotionEvent lCancel = MotionEvent.obtain(aEvent);
                lCancel.setAction(MotionEvent.ACTION_CANCEL);
                aView.onTouchEvent(lCancel);
                lCancel.recycle();
            }
        }
        fLastEvent = aEvent;
        fLastEventTime = aEvent.getEventTime();
        fLastAction = aEvent.getAction();
        fLastResult = lResult;
        return lResult;
    }

    public void onSwipeRight() {
    }

    public void onClick() {
    }

    public void onLong() {
    }
}
