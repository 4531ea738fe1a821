/*
 * Lays out children by their ids around a center point and draws three concentric rings behind
 * them. Every position and radius is a fraction of the layout width, so the design scales with
 * screen width. The center is placed half a width from the left and from the top, so the rings sit
 * in the upper square of the view. Children with other ids are not given a position here.
 */
package com.oblavex.add100.bleantilost.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.oblavex.add100.bleantilost.R;

public class MainLayout extends FrameLayout {
    private int totalWidth, totalHeight;
    private Point center;
    private Context context;

    public MainLayout(Context context) {
        super(context);
        initView();
    }

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MainLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(21)
    public MainLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        center = new Point();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        totalWidth = right - left;
        totalHeight = bottom - top;
        center.x = totalWidth / 2;
        // Uses the width for the y value too, so with width 1000 the center is (500, 500) whatever
        // the height.
        center.y = totalWidth / 2;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            switch (child.getId()) {
                case R.id.statue:
                    // The statue's height is fixed at a tenth of the width, whatever it measured:
                    // with width 1000 it spans y 800 to 900, ending on the middle ring of radius
                    // 400.
                    child.layout(center.x - width / 2, center.y + (totalWidth * 3 / 10), (center.x + width / 2), center.y + totalWidth * 2 / 5);
                    break;
                case R.id.device:
                    child.layout(
                            center.x - width / 2,
                            (center.y - height / 2),
                            (center.x + width / 2),
                            (center.y + height / 2));
                    break;
                case R.id.baterry: {
                    Point baPoint = new Point();
                    // The width is divided in integer math before the 0.7 factor: width 1000 gives
                    // 400 * 0.7 = 280, so the center is (780, 220), close to the middle ring
                    // toward the upper right.
                    baPoint.x = (int) (center.x + totalWidth * 2 / 5 * 0.7);
                    baPoint.y = (int) (center.y - totalWidth * 2 / 5 * 0.7);
                    int baLeft = baPoint.x - width / 2;
                    int baTop = baPoint.y - height / 2;
                    int baRight = baPoint.x + width / 2;
                    int baBo = baPoint.y + height / 2;
                    child.layout(baLeft, baTop, baRight, baBo);
                    break;
                }
                case R.id.light_switch: {
                    Point lightPoint = new Point();
                    // With width 1000, 250 * 0.7 = 175 puts the center at (325, 325), near the
                    // inner ring of radius 250, toward the upper left.
                    lightPoint.x = (int) (center.x - totalWidth / 4 * 0.7);
                    lightPoint.y = (int) (center.y - totalWidth / 4 * 0.7);
                    int lightLeft = lightPoint.x - width / 2;
                    int lightTop = lightPoint.y - height / 2;
                    int lightRight = lightPoint.x + width / 2;
                    int lightBo = lightPoint.y + height / 2;
                    child.layout(lightLeft, lightTop, lightRight, lightBo);
                    break;
                }
                case R.id.pet: {
                    // Sits on the outer ring about 60 degrees below the horizontal on the left:
                    // with width 1000, the radius is 714 and the center is (143, 1114).
                    int px = (int) (center.x - (totalWidth * 5 / 7 * 0.5));
                    int py = (int) (center.y + (totalWidth * 5 / 7 * 0.86));
                    int pleft = px - width / 2;
                    int ptop = py - height / 2;
                    int pright = px + width / 2;
                    int pbo = py + height / 2;
                    child.layout(pleft, ptop, pright, pbo);
                    break;
                }
                case R.id.search: {
                    int cx = center.x;
                    // Directly below the center on the outer ring: (500, 1214) for width 1000.
                    int cy = center.y + (totalWidth * 5 / 7);
                    int sleft = cx - width / 2;
                    int stop = cy - height / 2;
                    int sright = cx + width / 2;
                    int sbo = cy + height / 2;
                    child.layout(sleft, stop, sright, sbo);
                    break;
                }
                case R.id.setting: {
                    Point setPoint = new Point();
                    // Mirror of the pet position on the right: (857, 1114) for width 1000.
                    setPoint.x = (int) (center.x + (totalWidth * 5 / 7 * 0.5));
                    setPoint.y = (int) (center.y + (totalWidth * 5 / 7 * 0.86));
                    int setleft = setPoint.x - width / 2;
                    int settop = setPoint.y - height / 2;
                    int setright = setPoint.x + width / 2;
                    int setbo = setPoint.y + height / 2;
                    child.layout(setleft, settop, setright, setbo);
                    break;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new Paint is built on each draw and reset between the filled and the stroked rings.
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getContext().getResources().getColor(R.color.half_white));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(5);
        // The SOLID blur adds a 10-pixel glow outside the filled inner circle.
        mPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.SOLID));
        // With width 1000 the radii are 250 filled, 400 with stroke 5 and 714 with stroke 2; the
        // outer ring is wider than the view, so only its arcs inside the bounds appear.
        canvas.drawCircle(center.x, center.y, totalWidth / 4, mPaint);
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getContext().getResources().getColor(R.color.half_white));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);
        canvas.drawCircle(center.x, center.y, totalWidth * 2 / 5, mPaint);
        mPaint.setStrokeWidth(2);
        canvas.drawCircle(center.x, center.y, totalWidth * 5 / 7, mPaint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

    }

    private class Point {
        int x;
        int y;
    }
}
