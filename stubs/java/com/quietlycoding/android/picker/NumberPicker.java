// Stand-in for the quietlycoding NumberPicker widget (a third-party view, not rebuilt here):
// a small working replacement built on android.widget.NumberPicker, with the old API the app
// calls (range, current value, cleared state, change listener, repeat speed).
package com.quietlycoding.android.picker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {
    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    static final int DEFAULT_MIN = 0;
    static final int DEFAULT_MAX = 250;
    static final long DEFAULT_SPEED = 300;

    // Cleared display: while cleared, the wheel's formatter shows every value as " " (an empty
    // string is not shown, the number stays), so no number is visible; the first pick by the
    // user puts back the plain (null) formatter.
    private static final Formatter BLANK = new Formatter() {
        @Override
        public String format(int value) {
            return " ";
        }
    };

    private OnChangedListener onChangedListener;
    private boolean cleared;
    private long speed = DEFAULT_SPEED;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRange(DEFAULT_MIN, DEFAULT_MAX);
        // Fired by android.widget.NumberPicker only for the user's scrolls and taps.
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                userChanged(oldVal, newVal);
            }
        });
    }

    public void setRange(int min, int max) {
        if (min > getMaxValue()) {
            setMaxValue(max);
            setMinValue(min);
        } else {
            setMinValue(min);
            setMaxValue(max);
        }
    }

    /** Sets the value from code (clamped to the range); does not call the OnChangedListener. */
    public void setCurrent(int current) {
        setValue(clamp(current));
    }

    public int getCurrent() {
        return getValue();
    }

    public void clear() {
        if (!cleared) {
            cleared = true;
            setFormatter(BLANK);
        }
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setOnChangeListener(OnChangedListener listener) {
        onChangedListener = listener;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public long getSpeed() {
        return speed;
    }

    /**
     * The user's gesture, for tests: picks value (clamped to the range) as a scroll or tap on the
     * wheel would. Ends the cleared state and calls the OnChangedListener.
     */
    public void pick(int value) {
        int oldVal = getValue();
        int newVal = clamp(value);
        setValue(newVal);
        if (cleared || oldVal != newVal) {
            userChanged(oldVal, newVal);
        }
    }

    private void userChanged(int oldVal, int newVal) {
        if (cleared) {
            cleared = false;
            setFormatter(null);
        }
        if (onChangedListener != null) {
            onChangedListener.onChanged(this, oldVal, newVal);
        }
    }

    private int clamp(int value) {
        return Math.max(getMinValue(), Math.min(getMaxValue(), value));
    }
}
