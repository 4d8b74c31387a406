/*
 * Makes an ImageView measure its height under the same spec as its width, so both sides get the
 * same size constraint.
 */
package com.calmetia.bleapp.bekooc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyRectImageView extends ImageView {

    public MyRectImageView(Context context) {
        super(context);
    }

    public MyRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The height spec from the parent is discarded.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度和宽度一样
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
