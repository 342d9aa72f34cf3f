/*
 * Stand-in for the sliding side panel library (not served by any package registry), built around the
 * project's own ContentLayout. Its two children come from XML: first the actions pane, then the content
 * pane (a ContentLayout). Showing the actions scrolls the content pane right by the actions' width; the
 * content pane reports the scroll and is faded in step. Content is shown at start.
 */
package shared.ui.actionscontentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ActionsContentView extends ViewGroup implements ContentLayout.OnSwipeListener {

    /** Width of the content pane left visible beside the shown actions pane. */
    private static final int SPACING_DIP = 56;
    private static final int MAX_FADE = 128;

    private boolean actionsShown;

    public ActionsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View getActionsPane() {
        return getChildAt(0);
    }

    private ContentLayout getContentPane() {
        return (ContentLayout) getChildAt(1);
    }

    private int getActionsWidth() {
        return getActionsPane().getMeasuredWidth();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getContentPane().setOnSwipeListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int spacing = (int) (SPACING_DIP * getResources().getDisplayMetrics().density);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        getActionsPane().measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - spacing), MeasureSpec.EXACTLY), heightSpec);
        getContentPane().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        getActionsPane().layout(0, 0, getActionsWidth(), b - t);
        getContentPane().layout(0, 0, r - l, b - t);
        getContentPane().scrollTo(actionsShown ? -getActionsWidth() : 0, 0);
    }

    public boolean isActionsShown() {
        return actionsShown;
    }

    public boolean isContentShown() {
        return !actionsShown;
    }

    public void toggleActions() {
        if (actionsShown) {
            showContent();
        } else {
            showActions();
        }
    }

    public void showActions() {
        actionsShown = true;
        getContentPane().scrollTo(-getActionsWidth(), 0);
    }

    public void showContent() {
        actionsShown = false;
        getContentPane().scrollTo(0, 0);
    }

    @Override
    public void onSwipe() {
        int width = getActionsWidth();
        getContentPane().invalidate(width == 0 ? 0 : MAX_FADE * -getContentPane().getScrollX() / width);
    }
}
