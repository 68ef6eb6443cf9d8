/*
 * Shows the page titles of a LockablePager as a horizontal strip that slides and scales along with
 * the pager's scroll, over a bitmap background with thin gradient lines at the top and bottom.
 * setViewPager must come first: it builds one title view per page and installs the page listener
 * that drives applyScrollOffset. onMeasure gives every title the width of the widest one and
 * computes childSpacing, which onLayout and applyScrollOffset both use. Touches on the strip are
 * forwarded to the pager: horizontal drags become fake drags, and taps on the outer thirds move
 * one page.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoTextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.util.UiUtils;

public class CollectionPagerIndicator extends ViewGroup {

    private ScaledBitmapDrawable shadowDrawable;
    private GradientDrawable gradient;
    /**
     * The horizontal distance between the left edges of adjacent titles, set in onMeasure.
     */
    private float childSpacing;
    private int maxChildWidth;
    private LockablePager pager;
    private boolean canDrawBackground = true;
    private int touchSlop;
    /**
     * These are −1 while no gesture is being tracked. lastTouchX is the reference point for the
     * next move delta.
     */
    private float lastTouchX = -1;
    private int activePointerId = -1;
    private boolean dragging;
    private int scrollState;

    public CollectionPagerIndicator(Context context) {
        super(context);
        init();
    }

    public CollectionPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CollectionPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateDrawableSize();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDrawableSize();
    }

    private void init() {
        setWillNotDraw(false);
        shadowDrawable = new ScaledBitmapDrawable(SettingsManager.getInstance().getBackgroundBitmap(), 204);
        // Registered as callback, so verifyDrawable must accept it for invalidations to work.
        shadowDrawable.setCallback(this);
        updateDrawableSize();

        // Fades from white at 0xcc alpha to fully transparent, radially from the centre.
        gradient = new GradientDrawable(GradientDrawable.Orientation.BR_TL,
                new int[]{0xccffffff, 0x00ffffff});
        gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gradient.setGradientCenter(0.5f, 0.5f);

        // The distance in pixels a move must exceed before it counts as a drag rather than a tap.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private void updateDrawableSize() {
        // Gives the drawable the screen metrics and the combined status and action bar height. It
        // is re-run on visibility and configuration changes so it follows rotation.
        shadowDrawable.setScreenMetrics(UiUtils.getMetrics(), UiUtils.getStatusBarHeight() + UiUtils.getActionBarHeight());
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == gradient || who == shadowDrawable || super.verifyDrawable(who);
    }

    /**
     * The pager is stored before the adapter check, so a failing call still leaves it set. All
     * existing title views are then replaced.
     */
    public void setViewPager(LockablePager pager) {
        this.pager = pager;
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        // setup views
        removeAllViews();
        final PagerAdapter adapter = pager.getAdapter();
        final int tabCount = adapter.getCount();
        Context context = getContext();
        Resources resources = context.getResources();
        final Typeface robotoBiFont = com.devspark.robototextview.RobotoTypefaces.obtainTypeface(context, 2);

        for (int i = 0; i < tabCount; i++) {
            TextView tabTitle = new RobotoTextView(getContext());
            tabTitle.setTextColor(resources.getColor(R.color.collection_pagerindicator_text));
            tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.txt_large_fixed));
            tabTitle.setGravity(Gravity.CENTER);
            com.devspark.robototextview.RobotoTypefaces.setUpTypeface(tabTitle, robotoBiFont);
            tabTitle.setText(adapter.getPageTitle(i));
            // Titles after the first start at 0.8 scale, matching what applyScrollOffset produces
            // for page 0 at offset 0.
            if (i > 0) {
                tabTitle.setScaleX(0.8f);
                tabTitle.setScaleY(0.8f);
            }
            addView(tabTitle);
        }

        // set pager handler
        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset,
                                       int offsetPx) {
                applyScrollOffset(position, offset);
            }

            @Override
            public void onPageSelected(int p) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
    }

    /**
     * Shifts every title left by childSpacing × (position + offset) so the current title slides
     * into the first title's centred slot. The current title shrinks from 1 to 0.8 while the next
     * grows from 0.8 to 1. With position 1, offset 0.25 and spacing 120, the shift is −150, and
     * titles 1 and 2 get scales 0.95 and 0.85.
     */
    private void applyScrollOffset(int position, float offset) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView child = (TextView) getChildAt(i);
            child.setTranslationX(-(childSpacing * (position + offset)));
            float newScale;
            if (i == position) {
                newScale = 1f - (offset * 0.2f);
            } else if (i == position + 1) {
                newScale = 0.8f + (offset * 0.2f);
            } else {
                newScale = 0.8f;
            }
            child.setScaleX(newScale);
            child.setScaleY(newScale);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never takes events away from the title views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here on a down event means the rest of that gesture is not delivered.
        if (pager == null || !pager.isPagingEnabled() || pager.getVisibility() == GONE
                || pager.getAdapter().getCount() == 0) {
            return false;
        }
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = MotionEventCompat.getPointerId(event, 0);
                lastTouchX = event.getX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Until a drag starts, lastTouchX stays at the down point, so the slop is measured
                // from where the touch began. After that, each move's delta goes to the pager, and
                // the fake drag starts at the first dragging move.
                final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                final float x = MotionEventCompat.getX(event, pointerIndex);
                final float dX = x - lastTouchX;
                if (!dragging) {
                    if (Math.abs(dX) > touchSlop) {
                        dragging = true;
                    }
                }
                if (dragging) {
                    lastTouchX = x;
                    if (pager.isFakeDragging() || pager.beginFakeDrag()) {
                        pager.fakeDragBy(dX);
                    }
                }
                break;
            }
            // A new finger becomes the tracked one, and the reference x is reset so the delta does
            // not jump.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(event);
                lastTouchX = MotionEventCompat.getX(event, index);
                activePointerId = MotionEventCompat.getPointerId(event, index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = MotionEventCompat.getActionIndex(event);
                final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

                // If the tracked finger lifts, tracking moves to the other of the first two
                // pointers. The reference x is re-read either way.
                if (pointerId == activePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                }
                lastTouchX = MotionEventCompat.getX(event, MotionEventCompat.findPointerIndex(event, activePointerId));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A tap with no drag turns pages by where it lands. For a width of 600, x < 200
                // goes back and x > 400 goes forward if a page exists there, and the middle third
                // does nothing. A cancel consumes the event without changing the page.
                if (!dragging) {
                    final int count = pager.getAdapter().getCount();
                    final int width = getWidth();
                    final float halfWidth = width / 2f;
                    final float leftThird = halfWidth - (width / 6f);
                    final float rightThird = halfWidth + (width / 6f);
                    final float eventX = event.getX();
                    int position = pager.getCurrentItem();

                    if (eventX < leftThird) {
                        if (position > 0) {
                            if (action != MotionEvent.ACTION_CANCEL) {
                                pager.setCurrentItem(position - 1);
                            }
                            pager.requestDisallowInterceptTouchEvent(true);
                            return true;
                        }
                    } else if (eventX > rightThird) {
                        if (position < count - 1) {
                            if (action != MotionEvent.ACTION_CANCEL) {
                                pager.setCurrentItem(position + 1);
                            }
                            pager.requestDisallowInterceptTouchEvent(true);
                            return true;
                        }
                    }
                }
                // Ending the fake drag lets the pager settle on a page.
                dragging = false;
                activePointerId = -1;
                if (pager.isFakeDragging()) {
                    pager.endFakeDrag();
                }
                break;
            }
        }

        // Keeps the pager and its parents from intercepting the rest of the gesture.
        pager.requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        gradient.setBounds(0, 0, w, h);
        // The bounds are overwritten in every onDraw. The radius of half the width is what this
        // size change sets.
        gradient.setGradientRadius(0.5f * w);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canDrawBackground) {
            shadowDrawable.draw(canvas);
        }

        // The same gradient is drawn twice, as 1 dp lines along the top and bottom edges.
        final int lineWidth = UiUtils.dpToPx(1);
        gradient.setBounds(0, 0, getWidth(), lineWidth);
        gradient.draw(canvas);
        gradient.setBounds(0, getHeight() - lineWidth, getWidth(), getHeight());
        gradient.draw(canvas);
        super.onDraw(canvas);
    }

    public void setCanDrawBackground(boolean draw) {
        if (canDrawBackground != draw) {
            canDrawBackground = draw;
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each title is maxChildWidth wide, the first is centred, and each next title sits
        // childSpacing further right. Once setViewPager has run, the current item is re-applied
        // so translation and scale survive layout.
        int firstChildLeft = (int) (getMeasuredWidth() / 2f - maxChildWidth / 2f);
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView child = (TextView) getChildAt(i);
            // With a width of 600 and titles 120 wide, the first title is at 240. With a spacing
            // of 180 the second sits at 420.
            int childLeft = (int) (firstChildLeft + (childSpacing * i) + 0.5f);
            child.layout(childLeft, 0, childLeft + maxChildWidth, b - t);
        }
        if (pager != null) {
            applyScrollOffset(pager.getCurrentItem(), 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures in two passes: first at most the full width to find the widest title, then
        // exactly that width for every title so all slots match.
        final int childCount = getChildCount();
        if (childCount == 0) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), UiUtils.getPagerIndicatorHeight());
            return;
        }
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(UiUtils.getPagerIndicatorHeight(), MeasureSpec.EXACTLY);
        final int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        maxChildWidth = 0;
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
        for (int i = 0; i < childCount; i++) {
            TextView child = (TextView) getChildAt(i);
            child.measure(childWidthSpec, childHeightMeasureSpec);
            if (child.getMeasuredWidth() > maxChildWidth) {
                maxChildWidth = child.getMeasuredWidth();
            }
        }

        // Leftover width is split into count + 1 gaps. For 600 px, 3 titles and a widest of 120,
        // the spacing is 120 + 240 / 4 = 180. If the titles overflow, they abut.
        childSpacing = maxChildWidth;
        // if there's more space than what views occupy, align them equably
        int spaceLeft = totalWidth - maxChildWidth * childCount;
        if (spaceLeft > 0) {
            childSpacing += spaceLeft / (childCount + 1);
        }

        final int equalChildWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.EXACTLY);
        for (int i = 0; i < childCount; i++) {
            TextView child = (TextView) getChildAt(i);
            child.measure(equalChildWidthMeasureSpec, childHeightMeasureSpec);
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(childHeightMeasureSpec));
    }

}
