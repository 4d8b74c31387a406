/*
 * Draws a temperature-over-time chart into a new bitmap. renderChart stores the display settings,
 * and setupData thins the records and lays out the plot area. updateTimeLabels then picks the time
 * scale and four axis labels from the age of the first kept record, and the draw methods paint
 * axes, limit lines and the curve, in that order. All steps share one Paint and the layout fields,
 * so setupData must run before any drawing. The scale field is kept between calls, so each render
 * thins data with the stride chosen during the previous render, or 1 on the first call.
 */
package com.calmetia.bleapp.bekooc.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.PathEffect;

import com.dorravik.libs.utils.Logger;
import com.calmetia.bleapp.bekooc.model.TempRecord;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChartRenderer {

    private boolean useCelsius;

    private boolean hasRange;

    private int displayMode;

    /**
     * Limit temperatures, already converted to display units by renderChart.
     */
    private int lowTemp, highTemp;

    private Paint paint;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Plot geometry in pixels: the origin is the bottom-left corner of the plot, and stepX and
     * stepY are the spacing of axis ticks.
     */
    private float originX, originY, plotWidth, plotHeight, stepX, stepY;

    String tag = this.getClass().getSimpleName();

    private List<TempRecord> records = new ArrayList<TempRecord>();

    /**
     * Number of sampled points to keep once the data spans more than a day; set only by the first
     * render that passes that limit.
     */
    private int skipCount = 0;

    /**
     * First sampled index copied into records; it is nonzero only after the day limit is passed,
     * so the oldest points drop off.
     */
    private int startIndex = 0;

    /**
     * Set together with clearing firstRun the first time the data spans more than a day; neither
     * flag is reset here, so the trailing window stays in force for the life of this renderer.
     */
    private boolean rangeExceeded = false;

    private boolean firstRun = true;

    private String label = null;

    /**
     * Raw temperature used for the y scale when no range is set; it is converted to display units
     * before use.
     */
    private int referenceValue = 100;

    /**
     * Temperatures labelled at the three y ticks, in display units; the third is the value at the
     * top tick.
     */
    private int[] axisValues = new int[3];

    /**
     * Serves as the sampling stride in setupData and as the x span: three x steps cover scale × 10
     * minutes.
     */
    private float scale = 1f;

    private List<String> timeLabels = new ArrayList<String>();

    /**
     * Dashes of 8 px with 4 px gaps for limit lines; the dotted effect below, 2 px on and 2 px
     * off, marks gaps in the curve.
     */
    private PathEffect dashedEffect = new DashPathEffect(new float[] { 8, 4 },
            1);

    private PathEffect dottedEffect = new DashPathEffect(new float[] { 2, 2 },
            1);

    /**
     * Maps a display temperature to a height above originY, with axisValues[2] at three y steps;
     * e.g. stepY 100 and a top value of 90 put 45° at 150 px.
     */
    private float temperatureToY(int temperature) {
        return stepY * 3 / axisValues[2] * temperature;
    }

    /**
     * Maps a timestamp to pixels right of originX, measured from the first kept record and
     * truncated to whole seconds; with scale 1 and stepX 100, 300 s gives 300 × 300 / 600 = 150
     * px.
     */
    private float timeToX(long time) {
        return (time - records.get(0).getDate().getTime()) / 1000
                * (stepX * 3 / (scale * 10 * 60));
    }

    /**
     * Sets scale and the label spacing d in minutes from how long ago the given time is, in
     * one-hour bands after the first hour, then appends four HH:mm labels d minutes apart. For a
     * start 45 minutes ago, scale is 6 (60 minutes across three steps) and labels fall at 0, 20,
     * 40 and 60 minutes. It only appends, so the caller clears the list first.
     */
    private void updateTimeLabels(Long time) {
        int d = 3;
        long realTime = System.currentTimeMillis();
        if (realTime - time < 10 * 60 * 1000) {
            scale = 1;
            d = 3;
        } else if (realTime - time < 30 * 60 * 1000) {
            scale = 3;
            d = 10;
        } else if (realTime - time < 60 * 60 * 1000) {
            scale = 6;
            d = 20;
        } else if (realTime - time < 2 * 60 * 60 * 1000) {
            scale = 12;
            d = 40;
        } else if (realTime - time < 3 * 60 * 60 * 1000) {
            scale = 18;
            d = 60;
        } else if (realTime - time < 4 * 60 * 60 * 1000) {
            scale = 24;
            d = 80;
        } else if (realTime - time < 5 * 60 * 60 * 1000) {
            scale = 30;
            d = 100;
        } else if (realTime - time < 6 * 60 * 60 * 1000) {
            scale = 36;
            d = 120;
        } else if (realTime - time < 7 * 60 * 60 * 1000) {
            scale = 42;
            d = 140;
        } else if (realTime - time < 8 * 60 * 60 * 1000) {
            scale = 48;
            d = 160;
        } else if (realTime - time < 9 * 60 * 60 * 1000) {
            scale = 54;
            d = 180;
        } else if (realTime - time < 10 * 60 * 60 * 1000) {
            scale = 60;
            d = 200;
        } else if (realTime - time < 11 * 60 * 60 * 1000) {
            scale = 66;
            d = 220;
        } else if (realTime - time < 12 * 60 * 60 * 1000) {
            scale = 72;
            d = 240;
        } else if (realTime - time < 13 * 60 * 60 * 1000) {
            scale = 78;
            d = 260;
        } else if (realTime - time < 14 * 60 * 60 * 1000) {
            scale = 84;
            d = 280;
        } else if (realTime - time < 15 * 60 * 60 * 1000) {
            scale = 90;
            d = 300;
        } else if (realTime - time < 16 * 60 * 60 * 1000) {
            scale = 96;
            d = 320;
        } else if (realTime - time < 17 * 60 * 60 * 1000) {
            scale = 102;
            d = 340;
        } else if (realTime - time < 18 * 60 * 60 * 1000) {
            scale = 108;
            d = 360;
        } else if (realTime - time < 19 * 60 * 60 * 1000) {
            scale = 114;
            d = 380;
        } else if (realTime - time < 20 * 60 * 60 * 1000) {
            scale = 120;
            d = 400;
        } else if (realTime - time < 21 * 60 * 60 * 1000) {
            scale = 126;
            d = 420;
        } else if (realTime - time < 22 * 60 * 60 * 1000) {
            scale = 132;
            d = 440;
        } else if (realTime - time < 23 * 60 * 60 * 1000) {
            scale = 138;
            d = 460;
        } else if (realTime - time < 24 * 60 * 60 * 1000) {
            scale = 144;
            d = 480;
        } else {
            // more than a day: keep the scale of a day and remember how many points to show from
            // now on; records were sampled every sampledScale-th, so they are counted at the new
            // stride
            float sampledScale = scale;
            scale = 144;
            d = 480;
            if (firstRun) {
                rangeExceeded = true;
                firstRun = false;
                // E.g. 1000 records sampled at stride 72 give ceil(1000 × 72 / 144) = 500.
                skipCount = (int) Math.ceil(records.size() * sampledScale / scale);
            }
        }

        for (int i = 0; i < 4; i++) {
            // The offset is int arithmetic; the largest, 60000 × 3 × 480, stays within int range.
            timeLabels.add(timeFormat.format(new Date(time + 60 * 1000 * i * d)));
        }
    }

    /**
     * Keeps every scale-th record from sample startIndex on. With 10 records, scale 3 and start 0,
     * indices 0, 3, 6 and 9 are kept.
     */
    private void setupData(List<TempRecord> data, boolean useCelsius, float width,
                           float height) {
        records.clear();
        if (rangeExceeded) {
            // Keeps only the last skipCount points at the current stride; e.g. 150000 samples at
            // scale 144 give 1041.7 − 500, so indices 541 to 1041 are copied.
            startIndex = (int) (data.size() / scale - skipCount);
        } else {
            startIndex = 0;
        }
        // The bound is a float, so a partial last stride still yields an index: 10 samples at
        // scale 3 allow i up to 3.
        for (int i = startIndex; i < data.size() / scale; i++) {
            records.add(data.get((int) (i * scale)));
        }
        // A fresh Paint each render, so style changes from the previous draw do not carry over.
        paint = new Paint();
        // 70 px on the left for y labels and 50 px at the bottom for time labels; the plot runs up
        // to the top edge.
        originX = 70f;
        plotWidth = width - originX;
        originY = height - 50f;
        plotHeight = originY;
        // 3.5 steps leave half a step past the last x tick; four y steps put the top tick a
        // quarter of the height below the top edge.
        stepX = (float) (plotWidth / 3.5);
        stepY = plotHeight / 4;
        for (int i = 0; i < 3; i++) {
            if (hasRange) {
                // Integer thirds of the top value, e.g. 100 gives 33, 66 and 100.
                axisValues[i] = highTemp * (i + 1) / 3;
            } else {
                axisValues[i] = TemperatureUtils.toDisplayTemp(useCelsius, referenceValue) * (i + 1) / 3;
            }
        }
    }

    private void drawAxes(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        paint.setTextSize(30f);
        FontMetrics fontMetrics = paint.getFontMetrics();
        // Line height used to drop the time labels just below the x axis.
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        // paint x axis
        canvas.drawLine(originX, originY, originX + plotWidth, originY, paint);
        for (int i = 1; i < 4; i++) {
            canvas.drawLine(originX + stepX * i, originY, originX + stepX * i,
                    originY - 5, paint);
        }
        if (timeLabels.size() != 0) {
            paint.setTextAlign(Align.CENTER);
            // Labels sit at the origin and at the three ticks, centred on each.
            for (int i = 0; i < 4; i++) {
                canvas.drawText(timeLabels.get(i), originX + i * stepX, originY
                        + textHeight, paint);
            }
        }
        // paint y axis
        canvas.drawLine(originX, originY, originX, originY - plotHeight, paint);
        for (int i = 1; i < 4; i++) {
            canvas.drawLine(originX, originY - stepY * i, originX + 5, originY
                    - stepY * i, paint);
        }
        paint.setTextAlign(Align.RIGHT);
        // Right-aligned so each value ends at the y axis, beside ticks one to three.
        for (int i = 1; i < 4; i++) {
            canvas.drawText(axisValues[i - 1] + "°", originX, originY - stepY
                    * i, paint);
        }
    }

    private void drawLimits(Canvas canvas) {
        paint.setPathEffect(dashedEffect);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Align.RIGHT);

        // The high line is drawn at the third tick, which equals highTemp because axisValues[2]
        // was set from it.
        if (hasRange) {
            canvas.drawLine(originX, originY - stepY * 3, originX + plotWidth,
                    originY - stepY * 3, paint);
            paint.setColor(Color.RED);
            canvas.drawText(highTemp + "°", originX + plotWidth, originY - stepY
                    * 3 - 5, paint);
            // The low line needs display mode 2 and a positive value, and is placed with
            // temperatureToY rather than at a tick.
            if (displayMode == 2 && lowTemp > 0) {
                paint.setColor(Color.BLACK);
                canvas.drawLine(originX, originY - temperatureToY(lowTemp),
                        originX + plotWidth,
                        originY - temperatureToY(lowTemp), paint);
                canvas.drawText(lowTemp + "°", originX + plotWidth, originY
                        - temperatureToY(lowTemp) - 5, paint);
            }
        }
    }

    private void drawCurve(Canvas canvas) {
        paint.setColor(Color.RED);
        // Each segment joins two consecutive kept records, so fewer than two draw nothing; the
        // path effect is set for every segment, which also replaces the dashes left by drawLimits.
        for (int i = 1; i < records.size(); i++) {
            // gaps between samples are drawn dotted
            if (records.get(i).getDate().getTime()
                    - records.get(i - 1).getDate().getTime() > scale * 10 * 1000) {
                paint.setPathEffect(dottedEffect);
                Logger.debug(this.tag,
                        "previous time: " + records.get(i - 1).getDate());
                Logger.debug(this.tag, "this time: "
                        + records.get(i).getDate());
            } else {
                paint.setPathEffect(null);
            }

            // Temperatures are truncated to int before conversion to display units.
            canvas.drawLine(originX
                    + timeToX(records.get(i - 1).getDate().getTime()), originY
                    - temperatureToY(TemperatureUtils
                    .toDisplayTemp(useCelsius,
                            (int) records.get(i - 1).getTemperature())),
                    originX
                            + timeToX(records.get(i).getDate().getTime()),
                    originY
                            - temperatureToY(TemperatureUtils
                            .toDisplayTemp(useCelsius,
                                    (int) records.get(i).getTemperature())),
                    paint);
        }
    }

    public Bitmap renderChart(boolean useCelsius, List<TempRecord> data, int low, int high,
                              int width, int height, int displayMode, boolean hasRange) {
        Bitmap bitmap = Bitmap
                .createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        this.useCelsius = useCelsius;
        this.lowTemp = TemperatureUtils.toDisplayTemp(this.useCelsius, low);
        this.highTemp = TemperatureUtils.toDisplayTemp(this.useCelsius, high);
        this.hasRange = hasRange;
        this.displayMode = displayMode;
        // A null list is treated as empty: axes and limits are still drawn, with no time labels
        // and no curve.
        if (data == null) {
            data = new ArrayList<TempRecord>();
        }

        // Must run before updateTimeLabels reads records; it samples with the scale left by the
        // previous render.
        setupData(data, useCelsius, width, height);
        if (data.size() > 0) {
            if (timeLabels == null) {
                timeLabels = new ArrayList<String>();
            } else {
                timeLabels.clear();
            }
            // The time scale follows the age of the oldest kept record.
            updateTimeLabels(records.get(0).getDate().getTime());
        } else {
            timeLabels.clear();
        }
        drawAxes(canvas);
        drawLimits(canvas);
        drawCurve(canvas);
        return bitmap;
    }

}
