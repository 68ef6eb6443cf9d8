/*
 * Builds the archive screen: it inflates the layout, sets up the drag-to-reorder collection grid
 * and the empty-collection hint, and adds a bottom bar with a sync-devices button on the left and
 * a Wi-Fi transfer button on the right. setupViews must run before onConfigurationChanged, because
 * that method dereferences emptyText and grid. setupViews ends by calling onConfigurationChanged
 * itself, so the action-bar and bottom-bar insets are applied from the start.
 */
package it.ixnenex.kyms.app;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.ixnenex.browser.ViewUtils;
import it.ixnenex.kyms.R;
import it.ixnenex.kyms.ui.GradientHeaderLayout;
import it.ixnenex.kyms.ui.dynamicgrid.DynamicGridView;
import it.ixnenex.kyms.util.UiUtils;

public class ArchiveState extends ScreenComponent {
	/**
	 * Shown when there are no collections
	 */
	protected TextView emptyText;
	/**
	 * Grid of the collections
	 */
	protected DynamicGridView grid;
	/**
	 * Progress bar
	 */
	protected ProgressBar progressBar;
	/**
	 * Header holding the action buttons
	 */
	protected GradientHeaderLayout toolbar;
	/**
	 * Button added to the toolbar
	 */
	protected ImageView wifiTransferButton, syncDevicesButton;
	/**
	 * 1/2 of the button's size
	 */
	public int actionButtonSize;

	public <T extends Screen> ArchiveState(T screen) {
		super(screen);
	}

	public void setupViews() {
		screen.inflate(R.layout.state_archive);

		// find views
		progressBar = (ProgressBar) contentFrame.findViewById(R.id.progress);

		final int p = resources.getDimensionPixelSize(R.dimen.ui_spacing);
		emptyText = (TextView) contentFrame.findViewById(R.id.txtNoCollections);
		((FrameLayout.LayoutParams) emptyText.getLayoutParams()).topMargin = UiUtils.getActionBarHeight() * 2;
		emptyText.setPadding(p, 0, p, 0);
		// The string is parsed as HTML, so markup in the resource is shown as styled text.
		emptyText.setText(Html.fromHtml(resources.getString(R.string.TAP_plus_TO_ADD_COLLECTION)));

		grid = (DynamicGridView) contentFrame.findViewById(R.id.grid);
		// A long press starts a drag, and the dragged cell is scaled to 110 %.
		grid.setLongClickBehavior(true, true);
		grid.setDragScale(true, 1.1f);
		grid.setLongPressToDrag(true);
		// Each column fits a thumbnail plus one action button; for example, 96 px + 48 px gives
		// 144 px columns.
		int size = resources.getDimensionPixelSize(R.dimen.archive_collection_thumb) + resources.getDimensionPixelSize(R.dimen.archive_collection_btn_action);
		grid.setColumnWidth(size);

		// Adding 0.5 before the cast rounds to the nearest pixel: a 45 px button dimension gives
		// 22.5 + 0.5 = 23.
		actionButtonSize = (int) ((float) resources.getDimensionPixelSize(R.dimen.archive_collection_btn_action) / 2.0f + 0.5f);

		setupToolbar();
		contentFrame.addView(toolbar);

		// The Configuration argument is never read, so passing null just applies the insets once.
		onConfigurationChanged(null);
	}

	private void setupToolbar() {
		toolbar = UiUtils.createBottomBar(context);
		int p = resources.getDimensionPixelSize(R.dimen.actionbar_padding_edge), pc = resources.getDimensionPixelSize(R.dimen.actionbar_button_padding);
		int[] drawableAttr = { R.attr.selectableItemBackgroundBorderless };
		// Resolves the theme's borderless selectable background; getResourceId returns 0 if the
		// theme lacks it. The TypedArray is recycled as soon as the id is read.
		TypedArray arr = context.obtainStyledAttributes(drawableAttr);
		int backgroundId = arr.getResourceId(0, 0);
		arr.recycle();

		syncDevicesButton = new ImageView(context);
		syncDevicesButton.setImageResource(R.drawable.ic_action_syncdevices_white_24dp);
		syncDevicesButton.setBackgroundDrawable(ViewUtils.loadDrawable(context, backgroundId));
		// The edge padding goes on the outer side and the button padding on the inner side; the
		// Wi-Fi button below mirrors this on the right.
		syncDevicesButton.setPadding(p, 0, pc, 0);
		syncDevicesButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		toolbar.addView(syncDevicesButton);

		wifiTransferButton = new ImageView(context);
		wifiTransferButton.setImageResource(R.drawable.ic_action_wifitransfer_white_24dp);
		wifiTransferButton.setBackgroundDrawable(ViewUtils.loadDrawable(context, backgroundId));
		wifiTransferButton.setPadding(pc, 0, p, 0);
		wifiTransferButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		toolbar.addView(wifiTransferButton);
	}

	@Override
	protected void onConfigurationChanged(Configuration config) {
		((ViewGroup.MarginLayoutParams) emptyText.getLayoutParams()).topMargin = UiUtils.getActionBarHeight() * 2;
		// Grid padding keeps the first rows below the action bar's height and the last rows above
		// the bottom bar's height; both heights are read fresh on each call.
		grid.setPadding(0, UiUtils.getActionBarHeight(), 0, UiUtils.getBottomBarHeight());
	}
}
