/*
 * Draws a white battery outline with a cap on the right and a filled bar inside. The bar's length
 * follows power, which setPower clamps to 0 to 100 before it asks for a redraw. The bar is green
 * above 20 percent and red otherwise.
 */
package com.oblavex.add100.bleantilost.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery outline filled to the tag's charge in percent.
 */
public class BaterryView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int power;

    public BaterryView(Context context) {
        super(context);
    }

    public BaterryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPower(int power) {
        // Clamping keeps the bar inside the outline: 150 becomes 100, and -5 becomes 0.
        this.power = Math.max(0, Math.min(100, power));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = 3;
        // The cap takes the right tenth of the width, so on a 100 px wide view the body ends at
        // 90.
        float capWidth = getWidth() / 10f;
        float bodyRight = getWidth() - capWidth;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.WHITE);
        canvas.drawRect(stroke, stroke, bodyRight - stroke, getHeight() - stroke, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bodyRight, getHeight() / 3f, getWidth(), getHeight() * 2 / 3f, paint);
        // Red at 20 percent and below, green above.
        paint.setColor(power > 20 ? Color.GREEN : Color.RED);
        // The bar starts two strokes in and may span the body less four strokes. With a 90 px body
        // and stroke 3, inner is 78, so 50 percent fills 39 px, from x 6 to 45.
        float inner = bodyRight - 4 * stroke;
        canvas.drawRect(2 * stroke, 2 * stroke, 2 * stroke + inner * power / 100f, getHeight() - 2 * stroke, paint);
    }
}
