/*
 * Stand-in for the ActionsContentView side-panel library, which no registry serves. A ViewGroup
 * whose first child is the actions list and whose second is the content: showActions() slides
 * the content aside by the actions' width (the spacing width with spacing type 1, else the view's
 * width less the spacing width, which is left in view) and shows the actions;
 * showContent() covers them again. Only the members the app calls; no swiping.
 */
package shared.ui.actionscontentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ActionsContentView extends ViewGroup {

	private int mSwipingType;
	private int mSpacingType;
	private int mSpacingWidth;
	private boolean mActionsShown;

	public ActionsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipingType(int type) {
		// Stored but never read. Unlike the library's view, this one never swipes, whatever the
		// type.
		mSwipingType = type;
	}

	public void setSpacingType(int type) {
		mSpacingType = type;
	}

	public void setSpacingWidth(int width) {
		mSpacingWidth = width;
		requestLayout();
	}

	public void showActions() {
		mActionsShown = true;
		getChildAt(0).setVisibility(VISIBLE);
		requestLayout();
	}

	public void showContent() {
		mActionsShown = false;
		getChildAt(0).setVisibility(INVISIBLE);
		requestLayout();
	}

	public boolean isActionsShown() {
		return mActionsShown;
	}

	public boolean isContentShown() {
		return !mActionsShown;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(0).setVisibility(INVISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Spacing type 1: the spacing width is the actions' own width; else the content left in view.
		int actionsWidth = mSpacingType == 1 ? Math.min(mSpacingWidth, width) : Math.max(width - mSpacingWidth, 0);
		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(actionsWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View actions = getChildAt(0);
		View content = getChildAt(1);
		int offset = mActionsShown ? actions.getMeasuredWidth() : 0;
		actions.layout(0, 0, actions.getMeasuredWidth(), b - t);
		content.layout(offset, 0, offset + r - l, b - t);
	}
}
