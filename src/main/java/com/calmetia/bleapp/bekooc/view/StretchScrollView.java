/*
 * Adds an elastic pull to a ScrollView: when the scroll view is at its top or bottom, dragging
 * shifts its first child's own scroll offset, and on release a handler eases that offset back to
 * zero. onInterceptTouchEvent records where a touch starts, and onTouchEvent feeds each event to
 * handleTouch before normal scrolling. ReturnHandler repeats a step every 20 ms. A new stretching
 * move clears springBack, which stops a return in progress.
 */
package com.calmetia.bleapp.bekooc.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class StretchScrollView extends ScrollView {

    private boolean springBack = false;

    /**
     * First child, found after inflation; while it is null, touches get no stretch handling.
     */
    private View content;

    private float lastY;

    /**
     * Child offset still to be returned to zero.
     */
    private int overScroll = 0;

    /**
     * Pixels removed per return step; its sign follows overScroll.
     */
    private int returnStep = 0;

    /**
     * Created with the looper of the thread that builds the view, so return steps run on that
     * thread.
     */
    private Handler returnHandler = new ReturnHandler(this);

    public StretchScrollView(Context context) {
        super(context);
        initScroll();
    }

    public StretchScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroll();
    }

    public StretchScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScroll();
    }

    /**
     * 初始化滚动参数
     */
    private void initScroll () {

        // Turns off the platform's edge effect so only this stretch shows.
        setOverScrollMode(OVER_SCROLL_NEVER);

    }


    /**
     * 触摸事件处理
     */
    private void handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float eventY = event.getY();
                // Positive when the finger moves up.
                int deltaY = (int) (lastY - eventY);
                lastY = eventY;
                // 滑动至边缘时才拉伸
                if (isAtEdge()) {
                    int scrollY = content.getScrollY();
                    // The ±400 px limit is checked before moving, so one step can pass it: at 390,
                    // a 50 px drag moves to 410, and further drags are then ignored.
                    if (scrollY < 400 && scrollY > -400) {
                        content.scrollBy(0, (int) (deltaY * 0.4f));
                        springBack = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                overScroll = content.getScrollY();
                if (overScroll != 0) {
                    // 执行返回
                    springBack = true;
                    // 分为10步返回
                    returnStep = (int) (overScroll / 10f);
                    // an offset under 10 px returns 1 px a step
                    if (returnStep == 0) {
                        returnStep = overScroll > 0 ? 1 : -1;
                    }
                    returnHandler.sendEmptyMessage(1);
                }
                break;
        }
    }

    /**
     * 是否滑动至边缘
     */
    private boolean isAtEdge() {
        boolean atEdge = false;
        // Largest scroll position of the scroll view itself; the child's stretch offset is tracked
        // separately.
        int offset = content.getMeasuredHeight() - getHeight();
        int scrollY = getScrollY();
        if (scrollY == 0 || scrollY == offset) {
            atEdge = true;
        }
        return atEdge;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            content = getChildAt(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        float downY = 0;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            // Sets the start point for the first move's delta.
            lastY = downY;
        }
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (content != null) {
            handleTouch(ev);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 回弹处理器
     */
    class ReturnHandler extends Handler {

        final StretchScrollView scrollView;

        ReturnHandler(StretchScrollView scrollView) {
            this.scrollView = scrollView;
        }

        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what) {
                if (overScroll != 0 && springBack) {
                    overScroll -= returnStep;
                    // Keeps an overshoot past zero from carrying on in the other direction.
                    if ((returnStep < 0 && overScroll > 0)
                            || (returnStep > 0 && overScroll < 0)) {
                        overScroll = 0;
                    }
                    content.scrollTo(0, overScroll);
                    // Repeats until the offset reaches zero or a new drag clears springBack.
                    sendEmptyMessageDelayed(1, 20);
                }
            }
        }
    }

}
