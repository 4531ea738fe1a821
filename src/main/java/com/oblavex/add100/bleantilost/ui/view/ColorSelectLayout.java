/*
 * Stacks a background image and seven colour images as layers in a FrameLayout, each loaded from a
 * drawable resource through Universal Image Loader. A touch down finds the first colour layer
 * whose bitmap pixel under the finger is not fully transparent and reports its 1-based index to
 * the OnColorSelectClick listener. setSelectColor swaps that layer to its "select" image and puts
 * the previously selected layer back to its plain image.
 */
package com.oblavex.add100.bleantilost.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oblavex.add100.bleantilost.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ColorSelectLayout extends FrameLayout {
    /**
     * Parallel to selectedImgs: index i holds the plain and selected images of colour number i +
     * 1.
     */
    private int[] images = {R.drawable.color_1, R.drawable.color_2, R.drawable.color_3, R.drawable.color_4
            , R.drawable.color_5, R.drawable.color_6, R.drawable.color_7};
    private int[] selectedImgs = { R.drawable.color_1_select, R.drawable.color_2_select, R.drawable.color_3_select,
            R.drawable.color_4_select, R.drawable.color_5_select, R.drawable.color_6_select, R.drawable.color_7_select};
    private List<ImageView> imageViews;
    private OnColorSelectClick click;
    /**
     * -1 means nothing is selected yet; otherwise it holds a colour number from 1 to 7.
     */
    private int selectColor=-1;
    public ColorSelectLayout(Context context) {
        super(context);
        init();

    }

    public ColorSelectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorSelectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        imageViews = new ArrayList<>();
        DisplayImageOptions op=new DisplayImageOptions.Builder().cacheOnDisk(false).build();
        ImageView imageView = new ImageView(getContext());

        imageView.setAdjustViewBounds(true);
        ImageLoader.getInstance().displayImage("drawable://2130837610",imageView,op);
        addView(imageView);
        for (int i = 0; i < images.length; i++) {
            ImageView iv = new ImageView(getContext());
            iv.setAdjustViewBounds(true);
            ImageLoader.getInstance().displayImage("drawable://"+ images[i],iv,op);

            addView(iv);
            imageViews.add(iv);
        }


        // Re-adding the second colour layer puts it last in the child order, so it draws on top,
        // while imageViews keeps its order, so hit testing still checks the layers from 1 to 7.
        View v=  imageViews.get(1);
        removeView(v);
        addView(v);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int tX = (int) event.getX();
                int tY = (int) event.getY();

                // the first color layer with a non-transparent pixel under the touch is the one picked;
                // a layer whose image is not loaded yet, or a touch beside the image, picks nothing
                for (int i = 0; i < imageViews.size(); i++) {
                    ImageView iv = imageViews.get(i);
                    Drawable drawable = iv.getDrawable();
                    if (!(drawable instanceof BitmapDrawable)) {
                        continue;
                    }
                    Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
                    // Scales the touch point from view pixels to bitmap pixels: with left padding
                    // 10, a view 300 wide and a bitmap 600 wide, a touch at x 110 samples bitmap
                    // column 200.
                    int x = (tX - getPaddingLeft()) * bm.getWidth() / iv.getWidth();
                    int y = (tY - getPaddingTop()) * bm.getHeight() / iv.getHeight();
                    if (x < 0 || y < 0 || x >= bm.getWidth() || y >= bm.getHeight()) {
                        continue;
                    }

                    int color=bm.getPixel(x, y);
                    // A pixel value of 0 is fully transparent, so touches on the clear area around
                    // a colour shape fall through to the next layer.
                    if(color!=0) {
                        // The listener must be set before the first touch; the index passed is the
                        // layer position plus one.
                        click.colorItemClick(i + 1);
                        break;
                    }
                }
                break;
        }
        // Returning true for every event keeps the gesture delivered to this layout.
        return true;
    }

    public void setSelectColor(int dstColor) {
        // dstColor must be from 1 to 7; passing the colour already selected changes nothing.
        if(selectColor!=dstColor) {
            if (selectColor > 0) {
                ImageView iv = imageViews.get(selectColor - 1);
                ImageLoader.getInstance().displayImage("drawable://" + images[selectColor - 1], iv);
            }
            ImageView dstIv = imageViews.get(dstColor - 1);
            ImageLoader.getInstance().displayImage("drawable://" + selectedImgs[dstColor - 1], dstIv);
            selectColor = dstColor;
        }
    }

    public void setOnColorSelectClick(OnColorSelectClick click) {
        this.click = click;
    }

    public interface OnColorSelectClick {
        void colorItemClick(int colorIndex);

    }

    private class Point {
        int x;
        int y;
    }
}
