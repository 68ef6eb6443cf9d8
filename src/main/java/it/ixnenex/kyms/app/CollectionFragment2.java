/*
 * Builds the collection screen inside contentFrame: a centered progress bar, a three-page pager, a
 * tab indicator below the action bar, and a bottom bar with the add button. The pager pages hold
 * the photo, video and document grids, each stacked with an empty-state label. initViews must run
 * first. onConfigurationChanged only re-applies margins and padding to views already built and
 * skips fields that are still null. Index i of grids, emptyMessages, emptyLabels and the pager
 * titles always refers to the same page.
 */
package it.ixnenex.kyms.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.devspark.robototextview.widget.RobotoTextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.adapter.ViewPagerAdapter;
import it.ixnenex.kyms.ui.CollectionPagerIndicator;
import it.ixnenex.kyms.ui.GradientHeaderLayout;
import it.ixnenex.kyms.ui.GridColumnFitter;
import it.ixnenex.kyms.ui.LockablePager;
import it.ixnenex.kyms.ui.dynamicgrid.DynamicGridView;
import it.ixnenex.kyms.util.UiUtils;

public class CollectionFragment2 extends ScreenComponent {
    
    /**
     * Order must match grids and the pager titles: photos, videos, documents.
     */
    private static final int[] emptyMessages = new int[]{
            R.string.NO_PHOTOS, R.string.NO_VIDEOS, R.string.NO_DOCUMENTS
    };

    /**
     * Read by createContent and the grid factories, so initViews sets it before building anything.
     */
    protected int spacing;

    protected LockablePager pager;

    protected DynamicGridView photoGrid;

    protected DynamicGridView videoGrid;

    protected DynamicGridView documentGrid;

    protected DynamicGridView[] grids;

    protected ProgressBar progressBar;

    protected CollectionPagerIndicator pagerIndicator;

    protected TextView[] emptyLabels;
    
    protected GradientHeaderLayout addButtonLayout;

    protected Button addButton;
    
    public CollectionFragment2(CollectionFragment screen) {
        super(screen);
    }

    /**
     * Children of a frame draw in the order added, so the progress bar sits underneath the pager,
     * and the indicator and add bar sit on top of both.
     */
    public void initViews() {
        spacing = resources.getDimensionPixelSize(R.dimen.abslist_items_spacing);
        
        progressBar = new ProgressBar(context);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        contentFrame.addView(progressBar);
        
        createContent();
        contentFrame.addView(pager);
        contentFrame.addView(pagerIndicator);
        
        createAddButton();
        contentFrame.addView(addButtonLayout);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The null checks let a configuration change arrive before initViews has built the views.
        if (pagerIndicator != null) {
            ((ViewGroup.MarginLayoutParams) pagerIndicator.getLayoutParams()).topMargin = UiUtils.getActionBarHeight();
        }
        
        // For example, with an action bar of 56, an indicator of 48, spacing 4 and document
        // spacing 8, the photo and video grids get a top of 108 and the document grid 116. Bottoms
        // are the bar height, plus 8 for documents. These match what createContent produced, since
        // the document grid began with document spacing as its own padding.
        if (grids != null) {
            int documentSpacing = resources.getDimensionPixelSize(R.dimen.filepicker_doc_spacing);
            int topInset = UiUtils.getActionBarHeight() + UiUtils.getPagerIndicatorHeight();
            int bottomInset = UiUtils.getBottomBarHeight();
    
            // Unlike createContent, this replaces top and bottom padding instead of adding to
            // them. The document grid adds its own spacing on top and bottom; all use the field on top.
            for (DynamicGridView grid : grids) {
                grid.setPadding(grid.getPaddingLeft(),
                        grid == documentGrid ? topInset + documentSpacing + spacing : spacing + topInset,
                        grid.getPaddingRight(), grid == documentGrid ? bottomInset + documentSpacing : bottomInset);
            }
        }
        
        // All three labels share the single LayoutParams instance made in createContent, so each
        // pass writes the same margin object.
        if (emptyLabels != null) {
            for (TextView tv : emptyLabels) {
                ((ViewGroup.MarginLayoutParams) tv.getLayoutParams()).topMargin = UiUtils.getActionBarHeight() * 3;
            }
        }
    }
    
    private void createContent() {
        photoGrid = createPhotoGrid();
        videoGrid = createVideoGrid();
        documentGrid = createDocumentGrid();
        grids = new DynamicGridView[] {photoGrid, videoGrid, documentGrid};

        for (DynamicGridView grid : grids) {
            grid.setClipToPadding(false);

            // The document grid is skipped because createDocumentGrid already set its own spacing;
            // the single-column video grid needs no horizontal spacing.
            if (grid != documentGrid) {
                grid.setVerticalSpacing(spacing);
                if (grid.getNumColumns() != 1) {
                    grid.setHorizontalSpacing(spacing);
                }
            }

            // Adds to the padding each grid already has, so the document grid keeps its own
            // spacing inside the bar insets.
            grid.setPadding(grid.getPaddingLeft(),             
                    grid.getPaddingTop() + UiUtils.getActionBarHeight() + UiUtils.getPagerIndicatorHeight() + spacing,
                    grid.getPaddingRight(), grid.getPaddingBottom() + UiUtils.getBottomBarHeight());
        }
        
        // One instance is shared by all three labels; changing its margin moves every label.
        FrameLayout.LayoutParams emptyLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        emptyLabelParams.topMargin = UiUtils.getActionBarHeight() * 3;

        int textSize = resources.getDimensionPixelSize(R.dimen.txt_medium_fixed);
        int hp = resources.getDimensionPixelSize(R.dimen.ui_spacing);
        int dp = resources.getDimensionPixelSize(R.dimen.txt_drawable_padding);
        
        // The length 3 drives the page loop and has to equal the lengths of grids and
        // emptyMessages.
        emptyLabels = new RobotoTextView[3];
        View[] pages = new View[emptyLabels.length];
        
        for (int i = 0; i < emptyLabels.length; ++i) {
            TextView tv = UiUtils.createTextView(context, textSize, Html.fromHtml(resources.getString(emptyMessages[i])));
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info_white_24dp, 0, 0, 0);
            tv.setCompoundDrawablePadding(dp);
            tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tv.setPadding(hp, 0, hp, 0);
            tv.setLayoutParams(emptyLabelParams);
            emptyLabels[i] = tv;

            // Each grid starts GONE, so a page shows only its empty label until the grid is made
            // visible.
            grids[i].setVisibility(View.GONE);
            FrameLayout gridPage = new FrameLayout(context);
            gridPage.addView(grids[i]);
            gridPage.addView(emptyLabels[i]);
            pages[i] = gridPage;
        }

        CharSequence[] titles = new CharSequence[]{
                resources.getString(R.string.PHOTOS),
                resources.getString(R.string.VIDEOS),
                resources.getString(R.string.DOCUMENTS)
        };

        ViewPagerAdapter adapter = new ViewPagerAdapter(pages, titles);

        pager = new LockablePager(context);
        pager.setId(R.id.pager);
        pager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With three pages, a limit of 2 keeps every page attached whichever one is current.
        pager.setOffscreenPageLimit(2);
        pager.setPageMargin(spacing);
        pager.setAdapter(adapter);

        pagerIndicator = new CollectionPagerIndicator(context);
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.topMargin = UiUtils.getActionBarHeight();
        pagerIndicator.setLayoutParams(indicatorParams);
        pagerIndicator.setViewPager(pager);
    }

    /**
     * Columns are AUTO_FIT at grid_image_size and stretched to fill the row. A GridColumnFitter
     * with the column width and field spacing runs on each global layout.
     */
    private DynamicGridView createPhotoGrid() {
        DynamicGridView photoGrid = new DynamicGridView(context);

        int columnWidth = resources.getDimensionPixelSize(R.dimen.grid_image_size);
        photoGrid.setColumnWidth(columnWidth);
        photoGrid.setNumColumns(GridView.AUTO_FIT);
        photoGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        photoGrid.setSelector(R.drawable.list_selector);
        photoGrid.setDrawSelectorOnTop(true);
        photoGrid.getViewTreeObserver().addOnGlobalLayoutListener(new GridColumnFitter(photoGrid, columnWidth, spacing));

        photoGrid.setLongClickBehavior(true, true);
        photoGrid.setDragScale(true, 1.1f);
        photoGrid.setLongPressToDrag(true);

        return photoGrid;
    }

    /**
     * A single stretched column; vertical spacing is added later by createContent. The drag scale
     * is 1.05, where the other grids use 1.1.
     */
    private DynamicGridView createVideoGrid() {
        DynamicGridView videoGrid = new DynamicGridView(context);

        videoGrid.setNumColumns(1);
        videoGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        videoGrid.setSelector(R.drawable.list_selector);

        videoGrid.setLongClickBehavior(true, true);
        videoGrid.setDragScale(true, 1.05f);
        videoGrid.setLongPressToDrag(true);

        return videoGrid;
    }

    private DynamicGridView createDocumentGrid() {
        int columnWidth = resources.getDimensionPixelSize(R.dimen.filepicker_doc_minwidth);
        // This local shadows the spacing field, so every use below is the document spacing;
        // createContent and onConfigurationChanged later add the bar insets on top of it.
        int spacing = resources.getDimensionPixelSize(R.dimen.filepicker_doc_spacing);

        DynamicGridView documentGrid = new DynamicGridView(context);

        documentGrid.setColumnWidth(columnWidth);
        documentGrid.setNumColumns(GridView.AUTO_FIT);
        documentGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        documentGrid.setVerticalSpacing(spacing);
        documentGrid.setHorizontalSpacing(spacing);
        documentGrid.setPadding(spacing, spacing, spacing, spacing);
        documentGrid.setSelector(R.drawable.list_selector);
        documentGrid.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        documentGrid.setLongClickBehavior(true, true);
        documentGrid.setDragScale(true, 1.1f);
        documentGrid.setLongPressToDrag(true);
        
        return documentGrid;
    }
    
    /**
     * The button fills the bar; initViews adds only the layout to the frame, after the pager so it
     * draws above it.
     */
    private void createAddButton() {
        int textSize = resources.getDimensionPixelSize(R.dimen.txt_medium_fixed);
        addButtonLayout = UiUtils.createBottomBar(context);
        addButton = UiUtils.createButton(context, resources.getString(R.string.ADD_MEDIA), textSize, Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        addButton.setLayoutParams(params);
        addButtonLayout.addView(addButton);
    }
    
    /**
     * The sheet has four grid entries. BottomSheet passes the chosen entry's id (takephoto,
     * recordvideo, localfiles or txtfile) to listener as which. The dialog goes to
     * screen.showDialog before it is shown.
     */
    protected void showAddMediaSheet(DialogInterface.OnClickListener listener) {
        Dialog bs = new BottomSheet.Builder((Activity) context, R.style.BottomSheet_StyleDialog)
                .title(R.string.ADD_MEDIA).grid()
                .sheet(R.id.addmedia_takephoto, R.drawable.ic_camera_alt_grey600_48dp, R.string.collection_addmedia_takephoto)
                .sheet(R.id.addmedia_recordvideo, R.drawable.ic_videocam_grey600_48dp, R.string.collection_addmedia_recordvideo)
                .sheet(R.id.addmedia_localfiles, R.drawable.ic_collections_grey600_48dp, R.string.collection_addmedia_localfiles)
                .sheet(R.id.addmedia_txtfile, R.drawable.ic_insert_drive_file_grey600_48dp, R.string.TXTFILE)
                .listener(listener).build();

        screen.showDialog(bs);
        
        bs.show();
    }

}
