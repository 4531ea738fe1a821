/*
 * Draws a radar-style search screen: three labelled concentric circles for near, mid and far, plus
 * a phone image at their shared centre. The centre sits at the horizontal middle, three quarters
 * of the way down. Avatar children (MyAvatarView) carry a SearchViewBean tag whose gap chooses
 * their circle. onLayout places each avatar at a random spot on the upper arc of that circle. All
 * positions come from the width and centre stored by onSizeChanged. removePet drops an avatar by
 * matching its bean's MAC.
 */
package com.oblavex.add100.bleantilost.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.SearchViewBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.Map;
import java.util.Random;

public class SreachView extends FrameLayout {
    private int width,height;
    /**
     * Origin of the circles and the phone image, updated in onSizeChanged.
     */
    private Point center ;
    private Paint mPaint;
    private Map<String,SearchViewBean> gaps;
    private Bitmap pet_background;

    public SreachView(Context context) {
        super(context);
        initView();
    }

    public SreachView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SreachView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        mPaint = new Paint();
        center = new Point();
        setBackground(getContext().getResources().getDrawable(R.drawable.search_bg));
        pet_background = ImageLoader.getInstance()
                .loadImageSync("drawable://2130837666",new ImageSize(70, 70));
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        center.x = w/2;
        center.y = h*3/4;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circles are drawn before the phone image, so the image lies on top of them.
        drawCricle(canvas,5);
        drawCricle(canvas,10);
        drawCricle(canvas,15);
        drawPhone(canvas);

    }

    /**
     * 画指定比例的圆
     * @param canvas
     * @param gap 表示在圆中的比例
     */
    private void drawCricle(Canvas canvas,int gap){
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getContext().getResources().getColor(R.color.half_white));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5f);
        // gap counts in tenths of half the width: with width 1000, gaps 5, 10 and 15 give radii
        // 250, 500 and 750.
        int radius = (width/2)*gap/10;
        canvas.drawCircle(center.x,center.y,radius,mPaint);
        // The paint is reset between the stroke and the text so the stroke style does not carry
        // over into the label.
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getContext().getResources().getColor(R.color.color_white));
        mPaint.setTextSize(40f);
        String distance = null;
        switch (gap){
            case 5:
                distance = getContext().getString(R.string.setting_ds_near);
                break;
            case 10:
                distance = getContext().getString(R.string.setting_ds_mid);
                break;
            case 15 :
                distance = getContext().getString(R.string.setting_ds_far);
                break;
        }
        // The label sits just inside the top of its circle, shifted 30 pixels left of centre.
        canvas.drawText(distance,center.x - 30,center.y - radius + 10 ,mPaint);
    }


    private void drawPhone(Canvas canvas){
        mPaint.reset();
        mPaint.setAntiAlias(true);
        Bitmap bitmap= BitmapFactory.decodeResource(getResources(),R.drawable.serach_start);
        Rect srcF = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
        // The image is scaled into a square of side width / 5, centred on the centre point; with
        // width 1000 the square is 200 pixels.
        RectF dstF = new RectF(center.x-width/10,center.y - width/10,center.x + width/10,center.y+width/10);
        canvas.drawBitmap(bitmap,srcF,dstF,mPaint);
    }

    private void drawPet(Canvas canvas,SearchViewBean bean){
        mPaint.reset();
        mPaint.setAntiAlias(true);


    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout lays out every child first; the loop then replaces the position of avatar
        // children only.
        super.onLayout(changed, left, top, right, bottom);
        int count = getChildCount();
        for(int i = 0 ; i < count ;i ++){
            View view = getChildAt(i);
            //给childview分配布局
            if(view instanceof  MyAvatarView){
                // Each avatar is expected to carry a SearchViewBean tag; its gap goes through the
                // same radius formula as drawCricle.
                SearchViewBean bean = (SearchViewBean) view.getTag();
                int radius = (width/2)*bean.getGap()/10;
                Point pet = new Point();
                // A new random x is drawn on every layout pass, so an avatar can move whenever
                // layout runs.
                Random random = new Random();
                // On the outer circle, x is limited by the width rather than the radius: ran lies
                // in [−0.45, 0.45), which keeps x within 0.225 of the width either side of centre,
                // so width 1000 and ran 0.4 give x = 700.
                if(radius > width/2) {
                    double ran = 0.9 * (random.nextDouble() - 0.5);
                    pet.x = (int) (width / 2 + (width*ran) / 2.0);
                    // y lies on the upper half of the circle: with radius 750 and x 700, y is
                    // center.y − sqrt(562500 − 40000) ≈ center.y − 722; in both branches |dx|
                    // stays below the radius, so the square root is real.
                    pet.y = center.y - (int) Math.sqrt(radius * radius - (center.x - pet.x) * (center.x - pet.x));
                }else {
                    double ran = 0.9 * (random.nextDouble() - 0.5);
                    // On the inner circles, x spreads within 0.45 of the radius either side of
                    // centre.
                    pet.x = (int) (width / 2 + radius * ran);
                    pet.y = center.y - (int) Math.sqrt(radius * radius - (center.x - pet.x) * (center.x - pet.x));
                }
                // These locals shadow the fields, so from here on width and height mean the
                // avatar's measured size.
                int width = view.getMeasuredWidth();
                int height = view.getMeasuredHeight();
                view.layout(pet.x - width /2, pet.y - height /2, pet.x + width /2, pet.y + height /2);
            }
        }
    }

    /**
     * Removes only the first avatar whose bean MAC equals address, and does nothing when none
     * matches.
     */
    public void removePet(String address){
        View removeView = null;
        int count = getChildCount();
        for(int i = 0 ; i < count ;i ++){
            View child = getChildAt(i);
            if(child instanceof MyAvatarView){
                SearchViewBean bean = (SearchViewBean) child.getTag();
                if(bean.getMac().equals(address)) {
                    removeView = child;
                    break;
                }
            }
        }
        if(removeView != null)
            removeView(removeView);
    }

    public void setGaps(Map<String,SearchViewBean> gaps){
        this.gaps = gaps;
    }


    /**
     * Mutable integer pair used for the centre and for avatar positions.
     */
    private class Point{
        int x,y;
    }
}
