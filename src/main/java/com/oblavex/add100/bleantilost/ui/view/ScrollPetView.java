/*
 * Lays its children side by side in a horizontal strip that the user can drag sideways, and snaps
 * the scroll position to a multiple of one slot on release. A slot is one third of the screen
 * width. onInterceptTouchEvent records where the finger went down and takes the gesture from the
 * children once the finger has moved past the slop. onTouchEvent then scrolls with the finger and
 * snaps on ACTION_UP. Each scroll change finds the child in the middle slot, casts it to
 * PetSelectView and scales its avatar by how close the scroll is to a slot boundary.
 */
package com.oblavex.add100.bleantilost.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.oblavex.add100.bleantilost.utils.LogUtil;

public class ScrollPetView extends ViewGroup {
    /**
     * Raw screen x of the last ACTION_DOWN; every drag distance is measured from this point.
     */
    private float mXDown;
    private float mXMove;
    /**
     * Scroll x at ACTION_DOWN, the base that the drag distance is added to while moving.
     */
    private float mXLastMove;
    /**
     * Drag distance in pixels that must be exceeded before this view takes the gesture from its
     * children.
     */
    private float mTouchSlop = 30;
    private Scroller mScroller;
    /**
     * Width of one slot, set in onMeasure and used by all the slot arithmetic below.
     */
    private int offset;
    private int nowScrollX;

    public ScrollPetView(Context context) {
        super(context);
        init();
    }

    public ScrollPetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public ScrollPetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        mScroller = new Scroller(getContext());
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        for(int i = 0 ; i < childCount; i ++){
            View childView = getChildAt(i);
            measureChild(childView, widthMeasureSpec, heightMeasureSpec);
        }
        // Recomputed on every measure, so slots follow the display width; for example, 1080 pixels
        // gives slots of 360.
        offset = getContext().getResources().getDisplayMetrics().widthPixels / 3;
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The factor is 1.25 when l is a multiple of offset and 1.0 halfway between: with offset
        // 360, l = 0 gives |(0 − 180) / 720| = 0.25, and l = 180 gives 0.
        float factor = 1 + Math.abs( ((l % offset) - offset/2) / (2.0f * offset) );
        // Index of the child under the screen centre, counted in slots: l = 0 gives (0 + 540) /
        // 360 = 1, and l = 360 gives 2.
        int middle = (l + offset*3/2) / offset;
        PetSelectView v = (PetSelectView) getChildAt(middle);
        // 滚到末尾时该位置可能没有子控件
        if (v != null)
            v.scaleAvatar(factor);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for(int i = 0 ; i < childCount; i ++){
            View childView = getChildAt(i);
            // Children sit edge to edge from x = 0, each as wide as its own measured width and
            // aligned to the top.
            childView.layout(i*childView.getMeasuredWidth(),0,(i+1)*childView.getMeasuredWidth(),childView.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // onTouchEvent's ACTION_MOVE reads these two values as its starting point, so this
                // DOWN handling must run first.
                mXDown = event.getRawX();
                mXLastMove = getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                mXMove = event.getRawX();
                float diff = Math.abs(mXMove - mXDown);
                // 当手指拖动值大于mTouchSlop值时，认为应该进行滚动，拦截子控件的事件
                if (diff > mTouchSlop) {
                    // Returning true sends the rest of the gesture to onTouchEvent and cancels it
                    // for the child.
                    return true;
                }
                break;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        LogUtil.i("事件" , "" + ev.getAction());
        switch(ev.getAction()){
            case MotionEvent.ACTION_MOVE:
                int moveScrollX;
                // Once the middle index reaches the child count, no further drag is applied.
                int middle = (getScrollX() + offset*3/2) / offset;
                if(middle == getChildCount())
                    return super.onTouchEvent(ev);
                mXMove = ev.getRawX();
                // Negated so that dragging left increases the scroll: a finger that goes down at
                // 800 and moves to 600 gives +200.
                float scrolledX = -1 * (mXMove - mXDown);
                //进行边界检查, 如果超过边界则不处理
                moveScrollX = (int) Math.max(mXLastMove+scrolledX, 0);
                // With one pet the last spacer is at the right already, so no scrolling is left.
                if(getChildCount() >= 3)
                 moveScrollX = Math.min(moveScrollX,(getChildCount() - 3)*offset);
                scrollTo(moveScrollX, 0);
                break;
            case MotionEvent.ACTION_UP:
                // Rounds the scroll to the nearest slot: with offset 360, a scroll of 500 gives
                // middle 2 and x 360, and a scroll of 700 gives middle 3 and x 720.
                middle = (getScrollX() + offset*3/2) / offset;
                if(middle <= getChildCount()){
                    LogUtil.i("移动到第几个",""+middle);
                    int x = (middle-1)*(offset);
                    LogUtil.i("偏移量",""+x);
                    // scrollTo jumps straight to the slot without animating.
                    scrollTo(x,0);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }


    /**
     * Both helpers round nowScrollX down to a whole slot; for example, 500 / 360 = 1 gives 360.
     */
    private void scrollToNext() {
        int now = nowScrollX / offset;
        scrollTo(offset * now, 0);
    }
    private void scorllToPre(){
        int now = nowScrollX / offset;
        scrollTo(offset*now,0);
    }

    @Override
    public void computeScroll() {
        // While mScroller reports motion in progress, its current position is copied into this
        // view's scroll offset.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            //不停的通过invalidate刷新界面，实现滑动效果，invoke之后就会调用computeScroll()
            invalidate();
        }
    }
}
