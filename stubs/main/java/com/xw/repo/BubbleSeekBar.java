// Replacement for the BubbleSeekBar library view, written from this app's callers (SensorActivity): a
// plain SeekBar (range from android:min / android:max) reporting the value a change ends on.
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar {

    private OnProgressChangedListener mListener;
    private boolean mTracking;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While a finger drags, the change ends when it lifts; otherwise it ends here.
                if (mListener != null && !mTracking) {
                    mListener.getProgressOnFinally(BubbleSeekBar.this, progress, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mTracking = false;
                if (mListener != null) {
                    mListener.getProgressOnFinally(BubbleSeekBar.this, getProgress(), getProgress(), true);
                }
            }
        });
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mListener = listener;
    }

    public interface OnProgressChangedListener {
        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    public static abstract class OnProgressChangedListenerAdapter implements OnProgressChangedListener {
        @Override
        public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        }
    }
}
