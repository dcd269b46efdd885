/*
 * Abstract touch listener that tells single taps from double taps by counting ACTION_DOWN events.
 * The first down schedules a check 200 ms later. If no second down has arrived by then, onClick
 * fires. A second down inside that window fires onDoubleClick at once and consumes the event. For
 * example, downs at 0 ms and 150 ms give onDoubleClick at 150 ms, and the check at 200 ms then
 * finds count 0 and does nothing.
 */
package com.oblato.zozo.interf;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnDoubleClickListener implements View.OnTouchListener {

    /**
     * Number of ACTION_DOWN events in the current tap window; it is reset to 0 whenever either
     * callback fires.
     */
    private volatile int count = 0;
    private final int HANDLER_ON_CLICK = 1;

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            count++;
            if (count == 1) {
                // The no-argument Handler binds to the calling thread's Looper, so the delayed
                // check runs on the same thread that delivers the touch.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case HANDLER_ON_CLICK:
                                // If a second tap has already fired onDoubleClick, count is 0 here
                                // and the single-click path is skipped.
                                if (count == 1) {
                                    count = 0;
                                    onClick(v);
                                }
                                break;
                        }
                    }
                };
                Message m = Message.obtain(handler);
                m.what = HANDLER_ON_CLICK;
                handler.sendMessageDelayed(m, 200);
            } else if (count == 2) {
                count = 0;
                onDoubleClick(v);
                // Only the second down returns true; every other event returns false, so the
                // view's own touch handling still sees it.
                return true;
            }
        }
        return false;
    }

    public abstract void onClick(View v);

    public abstract void onDoubleClick(View v);

}
