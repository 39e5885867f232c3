// Stand-in for com.circleprogress.DonutProgress, the donut progress view the app's layouts name:
// hands everything on to the served com.github.lzyzsd.circleprogress.DonutProgress.
package com.circleprogress;

import android.content.Context;
import android.util.AttributeSet;

public class DonutProgress extends com.github.lzyzsd.circleprogress.DonutProgress {

    public DonutProgress(Context context) {
        super(context);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
