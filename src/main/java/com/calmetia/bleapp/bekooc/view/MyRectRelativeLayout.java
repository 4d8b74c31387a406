/*
 * Keeps a RelativeLayout square, using the width it is given for the height too.
 */
package com.calmetia.bleapp.bekooc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyRectRelativeLayout extends RelativeLayout {

    public MyRectRelativeLayout(Context context) {
        super(context);
    }

    public MyRectRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRectRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * getDefaultSize returns the spec's size for exact and at-most specs and 0 for unspecified;
     * that width, as an exact spec on both axes, drives the layout's own measuring of its
     * children, so a 240 px wide slot yields 240 × 240.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 测量大小
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
        int childWidthSize = getMeasuredWidth();
        int childHeightSize = getMeasuredHeight();
        // 高度和宽度一样
        heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                childWidthSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
