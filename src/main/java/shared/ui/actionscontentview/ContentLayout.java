/*
 * Horizontal LinearLayout that consumes any touch inside its hit rectangle and reports every
 * scroll change to an optional listener. After its children draw, it shades them with a black
 * overlay whose alpha is set through invalidate(int).
 */
package shared.ui.actionscontentview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Horizontal LinearLayout that consumes touches inside its bounds
 * and draws a fade overlay over its children
 */
public class ContentLayout extends LinearLayout {

	public interface OnSwipeListener {
      void onSwipe();
	}
	
    private OnSwipeListener mOnSwipeListener;

    private final Rect mHitRect = new Rect();
    private final Paint mFadePaint = new Paint();

    /**
     * Alpha for the overlay, in the 0 to 255 range that Color.argb takes, where 0 draws nothing.
     */
    private int mFadeFactor = 0;

    public ContentLayout(Context context) {
        this(context, null);
    }

    public ContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public ContentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public final void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    public final void invalidate(int fadeFactor) {
        mFadeFactor = fadeFactor;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        getHitRect(mHitRect);
        // The hit rectangle from getHitRect is shifted by the negative scroll before the event's
        // coordinates are tested against it. A hit returns true, so super never sees that touch.
        mHitRect.offset(-getScrollX(), -getScrollY());
        if (mHitRect.contains((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnSwipeListener != null) {
            // The listener is called with no arguments on every scroll step, so it must read any
            // position it needs itself.
            mOnSwipeListener.onSwipe();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // If any fading has occurred, process it here
        if (mFadeFactor > 0) {
            // The overlay is drawn after super so it covers the children. For example, a
            // fadeFactor of 128 gives black at about half opacity.
            mFadePaint.setColor(Color.argb(mFadeFactor, 0, 0, 0));
            canvas.drawRect(0.f, 0.f, getWidth(), getHeight(), mFadePaint);
        }
    }
}
