/*
 * Square frame holding one CircleImageView, centered and sized to three quarters of the frame's
 * width, showing a file image or a default drawable.
 */
package com.oblavex.add100.bleantilost.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class MyAvatarView extends FrameLayout {

    private CircleImageView circleImageView;

    private String imagePath;

    public MyAvatarView(Context context) {
        super(context);
        init();
    }

    public MyAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // Forces a square from the smaller spec size: specs of 300 by 500 give 300 by 300.
        setMeasuredDimension(Math.min(widthSize,heightSize),Math.min(widthSize,heightSize));
    }

    private void init() {
        circleImageView = new CircleImageView(getContext());
        addView(circleImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int centX = getWidth() / 2;
        // Uses centX for both axes, which holds only because onMeasure makes the view square: with
        // width 300 the image spans 38 to 262.
        circleImageView.layout(centX - getWidth() * 3 / 8, centX - getWidth() * 3 / 8, getWidth() * 3 / 8 + centX, getWidth() * 3 / 8 + centX);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

    }

    public void setImagePath(String path) {
        imagePath = path;
        // A null path shows the built-in drawable instead of a file.
        if (path != null) {
            ImageLoader.getInstance().displayImage("file://" + imagePath, circleImageView);
        } else
            ImageLoader.getInstance().displayImage("drawable://2130837611", circleImageView);
    }

    public void setBitmap(Bitmap bitmap) {
        circleImageView.setImageBitmap(bitmap);
    }

}
