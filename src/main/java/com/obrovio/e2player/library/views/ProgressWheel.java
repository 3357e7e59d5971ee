/*
 * Draws a full rim ring, then the progress arc over it, then a centred label. All geometry and the
 * text size come from onSizeChanged, so setText and setProgress only store a value and invalidate.
 */
package com.obrovio.e2player.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import de.eltalor.gbplayer2.R;

/**
 * A ring filled clockwise from the top by the progress in degrees (0-360), with a text in its
 * centre.
 */
public class ProgressWheel extends View {
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private String mText = "";
    private int mProgress = 0;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setColor(getResources().getColor(R.color.e2player_epg_grid));
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setColor(getResources().getColor(R.color.e2player_dialog));
        mTextPaint.setColor(getResources().getColor(R.color.e2player_epg_text));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public void setProgress(int degrees) {
        mProgress = degrees;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ring is square, so the smaller padded side is its diameter; the stroke is a tenth
        // and the text a third of it, e.g. a 200 by 100 view without padding gives size 100,
        // stroke 10 and text 33.3.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float stroke = size / 10;
        mRimPaint.setStrokeWidth(stroke);
        mBarPaint.setStrokeWidth(stroke);
        mTextPaint.setTextSize(size / 3);
        // Centres the square in the padded area and insets the bounds by half a stroke, because a
        // stroke is drawn centred on its path; with size 100 and stroke 10 the bounds are 90 wide
        // and the ring's outer edge spans exactly 100.
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2 + stroke / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2 + stroke / 2;
        mBounds.set(left, top, left + size - stroke, top + size - stroke);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        // Arcs start at three o'clock and sweep clockwise, so -90 starts at the top; a progress of
        // 90 fills a quarter.
        canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
        // Centred vertically on the middle of the text's ascent and descent.
        float y = mBounds.centerY() - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
        canvas.drawText(mText, mBounds.centerX(), y, mTextPaint);
    }
}
