package com.elrilix.evidianauthenticator.oath;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elrilix.evidianauthenticator.utils.Utils;

/**
 * {@link View} which displays a progress indicator for the countdown of the validity window for the
 * current TOTP code.
 */
public class CountdownIndicator extends View {

    private final Paint mBorderPaint;
    private final Paint mRemainingSectorPaint;
    private double mPhase;
    private float deltadp=0;

    public CountdownIndicator(Context context) {
        this(context, null);
    }

    public CountdownIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The bounds are inset by the full stroke width so the border stroke, which is centred on
        // the oval, stays inside the view.
        deltadp=Utils.dpToPx(context,4.0f);
        mBorderPaint.setStrokeWidth(deltadp);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(0xFF0066A1);

        mRemainingSectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRemainingSectorPaint.setColor(0xFF0077B1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mPhase is the fraction of time left. The sector ends at the top (270 degrees) and is
        // drawn back from there. For example, phase 0.25 gives a sweep of 90 and a start of 180.
        float usedSectorSweepAngleDegrees = (float) (mPhase * 360.0);
        float usedSectorStartAngleDegrees = 270 - usedSectorSweepAngleDegrees;

        RectF borderBounds = new RectF(deltadp,deltadp,getWidth() - deltadp,getHeight() - deltadp);

        // When less than a quarter of the window remains (sweep under 90 degrees), the sector
        // switches to the second colour.
        if (usedSectorSweepAngleDegrees < 90) mRemainingSectorPaint.setColor(0xFFF44336); else mRemainingSectorPaint.setColor(0xFF0077B1);

        if (usedSectorStartAngleDegrees < 360f) {

            canvas.drawArc(borderBounds,
                    usedSectorStartAngleDegrees, usedSectorSweepAngleDegrees,
                    true,
                    mRemainingSectorPaint);

        } else {

            canvas.drawOval(borderBounds,
                    mRemainingSectorPaint);

        }

        // the border is drawn on top of the sector
        canvas.drawOval(borderBounds,
                mBorderPaint);
    }


    /**
     * Sets how much time is left before TOTP code becomes invalid, as a fraction of the total time
     * window during which a TOTP code is valid.
     *
     * @param phase how much time left, expressed as a fraction of the total time window during which
     *        a TOTP code is valid.
     *
     * @throws IllegalArgumentException if {@code phase} is not within {@code [0,1]}
     */
    public void setPhase(double phase) {
        // Rejecting values outside [0,1] keeps the sweep between 0 and 360 degrees.
        if (phase < 0 || phase > 1) {
            throw new IllegalArgumentException("phase: " + phase);
        }
        mPhase = phase;
        invalidate();
    }

}
