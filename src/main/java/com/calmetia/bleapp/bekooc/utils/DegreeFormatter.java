/*
 * Shows each °C or °F unit that follows a number on a TextView as a half-size superscript.
 * formatDegrees copies the view's text into the held builder, spans every regex match through
 * applySuperscript, and sets the builder back on the view.
 */
package com.calmetia.bleapp.bekooc.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将 TextView 上的温度单位（°C/°F）显示为缩小的上标
 */
public class DegreeFormatter {
    /**
     * Matches only the unit, after a word boundary and up to ten digits: in "Temp 25°C" the match
     * is "°C" at offsets 7 to 9, while "25°Cx" gives no match.
     */
    private static final Pattern DEGREE_PATTERN = Pattern.compile("(?<=\\b\\d{0,10})(°C|°F)(?=\\b)");
    private final SpannableStringBuilder builder;

    public DegreeFormatter(SpannableStringBuilder builder) {
        this.builder = builder;
    }

    private void applySuperscript(int start, int end) {
        SuperscriptSpan superscriptSpan = new SuperscriptSpan();
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.5f); // 将度数的字体变小一半

        builder.setSpan(superscriptSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(relativeSizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void formatDegrees(TextView textView) {
        CharSequence text = textView.getText();
        final Matcher matcher = DEGREE_PATTERN.matcher(text);

        // Clearing first drops the text and spans of any earlier call, so the match offsets from
        // the original text line up with the builder.
        builder.clear();
        builder.append(text);

        while (matcher.find()) {
            applySuperscript(matcher.start(), matcher.end());
        }

        textView.setText(builder);
    }
}
