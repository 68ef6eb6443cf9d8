/*
 * Builds the views of a file picker screen and keeps them in fields for other code to use.
 * buildViews adds three things to the inherited content frame: a centered progress bar, a
 * three-page pager, and a bottom bar with cancel and import buttons. Each pager page is a grid
 * with an empty-message text view on top. setListMode later adds one more list or grid behind
 * them, and onConfigurationChanged re-applies the paddings that depend on the current bar heights.
 * buildViews must run first, because it reads the bucketSize and itemSpacing dimensions that the
 * grid builders use.
 */
package it.ixnenex.kyms.app;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoTextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.adapter.PageAdapter;
import it.ixnenex.kyms.ui.CollectionPagerIndicator;
import it.ixnenex.kyms.ui.ContentFrameLayout;
import it.ixnenex.kyms.ui.GradientHeaderLayout;
import it.ixnenex.kyms.ui.GridColumnFitter;
import it.ixnenex.kyms.ui.LockablePager;
import it.ixnenex.kyms.ui.TouchAwareGridView;
import it.ixnenex.kyms.ui.TouchAwareListView;
import it.ixnenex.kyms.util.UiUtils;

public class FilePickerState extends ScreenComponent {

    /**
     * Message ids indexed by page (0 photos, 1 videos, 2 documents), so the order must match the
     * titles in buildPager and the three entries of gridViews.
     */
    private static final int[] emptyMessageIds = new int[]{
            R.string.filepicker_no_images,
            R.string.filepicker_no_videos,
            R.string.filepicker_no_docs};

    // ─── DATA ───────────────────────────────────────────────────────────────

    protected int bucketSize;
    /**
     * Gap in pixels between items, reused as extra top padding so the first row does not touch the
     * bars above it.
     */
    protected int itemSpacing;

    // ─── VIEWS ──────────────────────────────────────────────────────────────

    protected ProgressBar progressBar;
    protected ContentFrameLayout contentLayout;
    protected LockablePager pager;
    protected CollectionPagerIndicator pagerIndicator;
    protected TextView[] emptyViews;
    /**
     * Exactly one grid per pager page, so the length 3 matches emptyMessageIds and the pager
     * titles.
     */
    protected final GridView[] gridViews = new GridView[3];
    /**
     * Set only by setListMode and null until then, which is why onConfigurationChanged checks it.
     */
    protected AbsListView listView;
    protected GradientHeaderLayout bottomBar;
    protected Button cancelButton;
    protected Button importButton;

    // ═════════════════════════════════════════════════════════════════════════
    //
    //
    //      OPERATIONS
    //
    //
    // ═════════════════════════════════════════════════════════════════════════

    public FilePickerState(final FilePicker screen) {
        super(screen);
    }

    //  ====== Views construction

    public void buildViews() {
        // These two dimensions are read before buildPager, because createGridView uses both of
        // them.
        bucketSize = resources.getDimensionPixelSize(R.dimen.filepicker_bucket_size);
        itemSpacing = resources.getDimensionPixelSize(R.dimen.abslist_items_spacing);

        // create placeholder
        progressBar = new ProgressBar(context);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        contentFrame.addView(progressBar);

        buildPager();
        // Index 0 puts the pager layout behind the progress bar. The bottom bar, added last, then
        // draws above both.
        contentFrame.addView(contentLayout, 0);

        buildBottomBar();
        contentFrame.addView(bottomBar);
    }

    @Override
    protected void onConfigurationChanged(final Configuration config) {
        // Called again after a configuration change, such as a rotation, since the bar heights
        // returned by UiUtils can differ between configurations.
        final int actionBarHeight = UiUtils.getActionBarHeight();
        if (pagerIndicator != null) {
            ((ViewGroup.MarginLayoutParams) pagerIndicator.getLayoutParams()).topMargin = actionBarHeight;
        }
        if (listView != null) {
            // The top and bottom paddings are replaced rather than added to, so repeated calls do
            // not pile up. The top padding is the action bar height plus itemSpacing, and the
            // bottom padding is the bottom bar height.
            listView.setPadding(
                    listView.getPaddingLeft(),
                    actionBarHeight + itemSpacing,
                    listView.getPaddingRight(),
                    UiUtils.getBottomBarHeight());
        }
        for (int i = 0; i < 3; i++) {
            if (gridViews[i] != null) {
                // Page grids also leave room for the pager indicator. For example, an action bar
                // of 56, an indicator of 48 and spacing of 4 give a top padding of 108.
                gridViews[i].setPadding(
                        0,
                        actionBarHeight + UiUtils.getPagerIndicatorHeight() + itemSpacing,
                        0,
                        UiUtils.getBottomBarHeight());
            }
        }
    }

    private void buildPager() {
        final int layoutGravity = Gravity.CENTER_HORIZONTAL;
        final int spacing = itemSpacing;
        final int emptyViewSidePadding = resources.getDimensionPixelSize(R.dimen.ui_spacing);
        // The empty message sits three action-bar heights below the top of its page.
        final int emptyViewHeight = 3 * UiUtils.getActionBarHeight();
        final int emptyViewDrawablePadding = resources.getDimensionPixelSize(R.dimen.txt_drawable_padding);
        // One LayoutParams instance is shared by all three empty views, so any change to it
        // applies to each of them.
        final FrameLayout.LayoutParams emptyViewParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                layoutGravity);
        emptyViewParams.topMargin = emptyViewHeight;
        // text view creation
        final int textSize = resources.getDimensionPixelSize(R.dimen.txt_medium_fixed);
        final View[] subViews = new View[3];
        emptyViews = new RobotoTextView[3];
        for (int i = 0; i < 3; i++) {
            // the lists
            gridViews[i] = createGridView();
            // Grids start GONE, so each page shows only its empty message until other code makes
            // the grid visible.
            gridViews[i].setVisibility(View.GONE);
            // the empty views
            final TextView emptyView = UiUtils.createTextView(context, textSize, Html.fromHtml(resources.getString(emptyMessageIds[i])));
            emptyView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            emptyView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info_white_24dp, 0, 0, 0);
            emptyView.setCompoundDrawablePadding(emptyViewDrawablePadding);
            emptyView.setPadding(emptyViewSidePadding, 0, emptyViewSidePadding, 0);
            emptyView.setLayoutParams(emptyViewParams);
            emptyViews[i] = emptyView;
            // one page: the list with its empty view on top
            final FrameLayout sub = new FrameLayout(context);
            sub.addView(gridViews[i]);
            // The empty view is added after the grid, so it draws above the grid on the same page.
            sub.addView(emptyViews[i]);
            subViews[i] = sub;
        }
        // build the adapter
        final CharSequence[] titles = new CharSequence[]{
                resources.getString(R.string.PHOTOS),
                resources.getString(R.string.VIDEOS),
                resources.getString(R.string.DOCUMENTS)};
        final PageAdapter adapter = new PageAdapter(subViews, titles);
        // main layout
        contentLayout = new ContentFrameLayout(context);
        // pager
        pager = new LockablePager(context);
        pager.setId(R.id.pager);
        pager.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A limit of 2 keeps all three pages alive from any page, namely the current page plus the
        // other two.
        pager.setOffscreenPageLimit(2);
        pager.setPageMargin(spacing);
        pager.setAdapter(adapter);
        contentLayout.addView(pager);
        // tab bar
        final FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Places the tab bar just below the action bar. onConfigurationChanged keeps this margin
        // up to date.
        indicatorParams.topMargin = UiUtils.getActionBarHeight();
        pagerIndicator = new CollectionPagerIndicator(context);
        pagerIndicator.setLayoutParams(indicatorParams);
        // Linked after setAdapter, so the indicator can read the page titles from the adapter.
        pagerIndicator.setViewPager(pager);
        contentLayout.addView(pagerIndicator);
    }

    /**
     * Create a {@link GridView} with the common properties of the bucket lists.
     */
    private GridView createGridView() {
        final int spacing = itemSpacing;
        final GridView list = new GridView(context);
        list.setColumnWidth(bucketSize);
        // AUTO_FIT with STRETCH_COLUMN_WIDTH fits as many bucketSize-wide columns as the width
        // allows, then widens them to fill the row.
        list.setNumColumns(GridView.AUTO_FIT);
        list.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // The top padding clears the action bar and the pager indicator. Together with
        // setClipToPadding(false) below, this lets items scroll under the bars while the first and
        // last rows can still come fully into view.
        list.setPadding(0, UiUtils.getActionBarHeight() + UiUtils.getPagerIndicatorHeight() + spacing, 0, UiUtils.getBottomBarHeight());
        list.setClipToPadding(false);
        // An empty StateListDrawable gives the grid a selector with nothing to draw, so pressed
        // items show no highlight.
        list.setSelector(new StateListDrawable());
        list.setVerticalSpacing(spacing);
        list.setHorizontalSpacing(spacing);
        // The fitter is registered on the view tree observer, so it runs on every global layout
        // pass with this grid, the column width and the spacing.
        list.getViewTreeObserver().addOnGlobalLayoutListener(new GridColumnFitter(list, bucketSize, spacing));
        return list;
    }

    private void buildBottomBar() {
        final int textSize = resources.getDimensionPixelSize(R.dimen.txt_medium_fixed);
        final int marginSize = resources.getDimensionPixelSize(R.dimen.filepicker_bottombar_txt_margin);
        bottomBar = UiUtils.createBottomBar(context);
        // cancel
        cancelButton = UiUtils.createButton(context, resources.getString(R.string.CANCEL), textSize);
        // Cancel is pinned to the left and import to the right. Both span the full height of the
        // bar and are inset by the same margin.
        final FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
        cancelParams.leftMargin = marginSize;
        cancelButton.setLayoutParams(cancelParams);
        bottomBar.addView(cancelButton);
        // import
        importButton = UiUtils.createButton(context, resources.getString(R.string.IMPORT), textSize);
        final FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        okParams.rightMargin = marginSize;
        importButton.setLayoutParams(okParams);
        // Import starts disabled, so it cannot be pressed until other code enables it.
        importButton.setEnabled(false);
        bottomBar.addView(importButton);
    }

    /**
     * Mode 0 builds an image grid, 1 a plain list and 2 a document grid. Each call creates and
     * adds a new view into listView.
     */
    public void setListMode(final int mode) {
        switch (mode) {
            case 0:
                listView = createImageGrid();
                break;
            case 1:
                listView = createListView();
                break;
            case 2:
                listView = createDocGrid();
                break;
        }
        listView.setId(R.id.list);
        listView.setSelector(new StateListDrawable());
        listView.setClipToPadding(false);
        // Bar heights are added to the view's own padding instead of replacing it. This keeps the
        // document grid's side padding. For example, a top padding of 0 becomes the action bar
        // height plus itemSpacing.
        listView.setPadding(
                listView.getPaddingLeft(),
                listView.getPaddingTop() + UiUtils.getActionBarHeight() + itemSpacing, listView.getPaddingRight(),
                listView.getPaddingBottom() + UiUtils.getBottomBarHeight());
        listView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Index 0 places the list behind the progress bar, the pager layout and the bottom bar.
        contentFrame.addView(listView, 0);
    }

    private GridView createImageGrid() {
        final int spacing = itemSpacing;
        final GridView grid = new TouchAwareGridView(context);
        // grid_image_size is the minimum column width. Columns are then stretched and refitted as
        // in createGridView.
        final int minColWidth = resources.getDimensionPixelSize(R.dimen.grid_image_size);
        grid.setColumnWidth(minColWidth);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setVerticalSpacing(spacing);
        grid.setHorizontalSpacing(spacing);
        grid.getViewTreeObserver().addOnGlobalLayoutListener(new GridColumnFitter(grid, minColWidth, spacing));
        return grid;
    }

    private ListView createListView() {
        final ListView list = new TouchAwareListView(context);
        // The divider is transparent but itemSpacing tall, so it acts as a gap between rows.
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(itemSpacing);
        return list;
    }

    private GridView createDocGrid() {
        final int minColWidth = resources.getDimensionPixelSize(R.dimen.filepicker_doc_minwidth);
        // The document grid uses its own spacing dimension instead of itemSpacing, and the same
        // value as its left and right padding.
        final int spacing = resources.getDimensionPixelSize(R.dimen.filepicker_doc_spacing);
        final GridView grid = new TouchAwareGridView(context);
        grid.setColumnWidth(minColWidth);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setVerticalSpacing(spacing);
        grid.setHorizontalSpacing(spacing);
        grid.setPadding(spacing, 0, spacing, 0);
        // SCROLLBARS_OUTSIDE_OVERLAY draws the scrollbar over the side padding rather than over
        // the items.
        grid.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        return grid;
    }
}
