/*
 * Keeps a copied list of labels and a selected index, and draws seven rows around the middle so
 * the wheel stays filled while it moves. During a drag, the finger's distance becomes a fractional
 * offset in rows that only onDraw uses. On release that offset is rounded into the selection and
 * reset to zero. Indexes wrap around the list in both directions.
 */
package com.dorravik.libs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A looping wheel of text labels, five rows high, the selected one in the middle between two lines.
 * Dragging turns it and it snaps to the label nearest the middle on release; tapping a label above
 * or below the middle selects that label.
 */
public class CycleWheelView extends View {
    private static final int VISIBLE_ROWS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float rowHeight;
    private final int touchSlop;
    private List<String> labels = new ArrayList<String>();
    private int selection;
    // rows turned by the finger being dragged, not yet applied to selection
    private float offset;
    private float downY;
    private boolean dragging;

    public CycleWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        // Each row is 2.2 times the text size: at 18 sp on a scaled density of 2, the text is 36
        // px and each row is 79.2 px.
        rowHeight = paint.getTextSize() * 2.2f;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLabels(List<String> labels) {
        this.labels = new ArrayList<String>(labels);
        // Re-clamps the current selection to the new list; with an empty list, min gives -1 and
        // max turns it into 0.
        setSelection(selection);
    }

    /**
     * Out-of-range values are clamped to the first or last label.
     */
    public void setSelection(int selection) {
        this.selection = Math.max(0, Math.min(selection, labels.size() - 1));
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five rows of height (396 px with 79.2 px rows) as far as the parent's spec
        // allows; the width follows the spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (rowHeight * VISIBLE_ROWS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        paint.setColor(0xFFDDDDDD);
        canvas.drawLine(0, centerY - rowHeight / 2, getWidth(), centerY - rowHeight / 2, paint);
        canvas.drawLine(0, centerY + rowHeight / 2, getWidth(), centerY + rowHeight / 2, paint);
        if (labels.isEmpty()) {
            return;
        }
        // floor keeps the fraction in [0, 1) for either drag direction: offset 1.4 gives turned 1
        // with rows 0.4 higher, and offset -0.4 gives turned -1 with rows 0.6 higher.
        int turned = (int) Math.floor(offset);
        // Shifts the baseline so the text's vertical middle sits on y.
        float baseline = -(paint.ascent() + paint.descent()) / 2;
        // Rows -3 to 3, one more than visible above and below, so a half-turned wheel shows no gap
        // at its edges.
        for (int row = -VISIBLE_ROWS / 2 - 1; row <= VISIBLE_ROWS / 2 + 1; row++) {
            float y = centerY + (row - (offset - turned)) * rowHeight;
            // Only the label within half a row of the middle is drawn dark.
            paint.setColor(Math.abs(y - centerY) < rowHeight / 2 ? 0xFF333333 : 0xFF999999);
            canvas.drawText(labels.get(wrap(selection + turned + row)), getWidth() / 2f, y + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no labels wrap would divide by zero, so touches go to the default handling.
        if (labels.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Once the finger has moved past the touch slop, the gesture stays a drag even if
                // the finger returns near the start.
                dragging |= Math.abs(event.getY() - downY) > touchSlop;
                // Moving the finger up gives a positive offset, which brings later labels toward
                // the middle; inside the slop the offset stays 0.
                offset = dragging ? (downY - event.getY()) / rowHeight : 0;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap picks by its distance from the middle: at 396 px height, a tap at y=40
                    // is (40-198)/79.2 ≈ -2.0 rows, two labels back. A drag rounds its own rows
                    // instead, so 1.4 becomes 1.
                    float rows = dragging ? offset : (event.getY() - getHeight() / 2f) / rowHeight;
                    // Set directly with wrap rather than through setSelection's clamp, so turning
                    // past the last label reaches the first.
                    selection = wrap(selection + Math.round(rows));
                    offset = 0;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture leaves the selection as it was.
                offset = 0;
                break;
        }
        invalidate();
        return true;
    }

    private int wrap(int index) {
        // Adding the size after % makes negative indexes wrap: with 5 labels, -1 % 5 is -1, then
        // +5 and % 5 give 4.
        return (index % labels.size() + labels.size()) % labels.size();
    }
}
