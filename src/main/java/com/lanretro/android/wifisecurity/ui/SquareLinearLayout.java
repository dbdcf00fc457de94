package com.lanretro.android.wifisecurity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Helper class to make a linear layout that always stays square.
 */
public class SquareLinearLayout extends LinearLayout {
    public SquareLinearLayout(Context context) {
        super(context);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width =  MeasureSpec.getSize(widthMeasureSpec);
        int height =  MeasureSpec.getSize(heightMeasureSpec);

        // Always make the width and height the same value
        int dim = width > height ? height : width;
        super.onMeasure(MeasureSpec.makeMeasureSpec(dim, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dim, MeasureSpec.EXACTLY));
    }
}
