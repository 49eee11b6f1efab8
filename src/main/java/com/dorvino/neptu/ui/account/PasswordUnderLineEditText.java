/*
 * Draws a PIN box over an EditText. The real text is transparent and has no cursor, and input is
 * numeric and capped at maxLength. onDraw splits the width into maxLength equal slots, underlining
 * slots and painting maskChar in each filled one. onTextChanged caches the length, triggers a
 * redraw and passes the length to an optional listener.
 */
package com.dorvino.neptu.ui.account;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

import com.dorvino.neptu.R;

import common.util.CommonUtils;

public class PasswordUnderLineEditText extends EditText {

    private int lineColor = getResources().getColor(R.color.gray);
    private int textColor = getResources().getColor(R.color.black);
    private Paint linePaint;
    private TextPaint textPaint;
    /**
     * Sets both the input length cap and the number of slots drawn.
     */
    private int maxLength = 6;
    private int textLength;
    private int textSize;
    private int linePaddingX;
    private int bottomOffset;
    private int strokeWidth;
    private String maskChar = "*";//你想填的字符
    private boolean startFromCurrent = true;//是否承当前为起始位置分割，即左边为当前文字宽度为假

    public PasswordUnderLineEditText(Context context) {
        this(context, null);
    }

    public PasswordUnderLineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        textSize = CommonUtils.spToPx(context, 20f);
        linePaddingX = CommonUtils.dpToPx(context, 12f);
        bottomOffset = CommonUtils.dpToPx(context, 10f);
        strokeWidth = CommonUtils.dpToPx(context, 1f);

        setGravity(Gravity.CENTER_VERTICAL);
        // Typed digits are painted transparent, so only the mask characters drawn in onDraw are
        // visible.
        setTextColor(getResources().getColor(android.R.color.transparent));
        setBackgroundColor(Color.WHITE);
        setCursorVisible(false);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});


        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(strokeWidth);

        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        canvas.save();

        //绘制下划线
        int block = width / maxLength;
        int lineStopY = height - bottomOffset;

        // With no text, all six slots are underlined.
        if (textLength == 0) {
            for (int i = 0; i < maxLength; i++) {
                int startX = i * block + linePaddingX;
                int stopX = (i + 1) * block - linePaddingX;
                canvas.drawLine(startX, lineStopY, stopX, lineStopY, linePaint);
            }
        } else if (textLength > 0) {//有值时候，在对应位置显示下划线。
            for (int i = 0; i < maxLength; i++) {

                int x;
                if (startFromCurrent) {
                    // x = i + textLength shifts the lines past the filled slots. With 2 digits, x
                    // runs from 2 to 7, so slots 2 to 5 are underlined and x values 6 and 7 fall
                    // past the right edge.
                    x = i + textLength;
                } else {
                    x = i;
                }
                int startX = x * block + linePaddingX;
                int stopX = (x + 1) * block - linePaddingX;

                canvas.drawLine(startX, lineStopY, stopX, lineStopY, linePaint);
            }
        }

        //绘制文字
        for (int i = 0; i < textLength; i++) {
            int startX = i * block + linePaddingX;
            int stopX = (i + 1) * block - linePaddingX;

            // Subtracting textSize/4 roughly centres one glyph in its slot. The baseline (height +
            // textSize)/2 gives 90 for a height of 120 and a textSize of 60.
            int wordStartX = (startX + stopX) / 2 - textSize / 4;//这里将显示内容X、Y轴都居中
            int wordStartY = ((height + textSize) / 2);

            canvas.drawText(maskChar, wordStartX, wordStartY, textPaint);
        }


        canvas.restore();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {

        // The cached length lets onDraw count filled slots without reading the text.
        textLength = text.length();
        invalidate();
        if (textChangeListener != null) {
            textChangeListener.onTextLengthChanged(text, textLength);
        }
    }

    private OnTextLengthChangedListener textChangeListener;

    public interface OnTextLengthChangedListener {
        void onTextLengthChanged(CharSequence text, int length);
    }
}
