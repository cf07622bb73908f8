package com.dorvira.android.activity.base;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press effect: the touched view dims while the finger is down. The touch is not consumed, so the
 * view's click listener still runs.
 */
public class CustomTouchEffect implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                break;
        }
        return false;
    }
}
