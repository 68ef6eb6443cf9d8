/*
 * Fits a GridView to a column count once its width is known by listening for global layout. The
 * column count is the number of columns of the nominal width plus spacing that fit. The width left
 * after the gaps is then split evenly, passed to the adapter, and the listener unregisters itself.
 * It also unregisters when the grid is detached. The constructor never registers the listener; it
 * only arranges that removal.
 */
package it.ixnenex.kyms.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridView;

public class GridColumnFitter implements ViewTreeObserver.OnGlobalLayoutListener {
	private final GridView grid;

	private final int columnWidth;

	private final int spacing;

	private final Runnable onFitted;

	public GridColumnFitter(GridView grid, int colWidth, int spacing) {
		this(grid, colWidth, spacing, null);
	}

	public GridColumnFitter(GridView grid, int colWidth, int spacing,
			Runnable onFitted) {
		this.grid = grid;
		this.columnWidth = colWidth;
		this.spacing = spacing;
		this.onFitted = onFitted;

		grid.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				GridColumnFitter.this.grid.getViewTreeObserver().removeGlobalOnLayoutListener(
						GridColumnFitter.this);
			}
		});
	}

	@Override
	public void onGlobalLayout() {
		// The grid's adapter must implement ColumnCountListener, or this cast throws.
		ColumnCountListener adapter = (ColumnCountListener) this.grid.getAdapter();
		if (adapter == null)
			return;

		// see how many columns we can get
		int cols = (int) Math.floor(((float) this.grid.getWidth())
				/ (this.columnWidth + this.spacing));

		// spread the available width evenly over the columns
		if (cols > 0) {
			float spaces = this.spacing * (cols - 1);
			int using = (int) ((this.grid.getWidth() - spaces) / cols + .5f);

			adapter.setColumnCount(using);

			this.grid.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			if (this.onFitted != null) {
				this.onFitted.run();
			}
		}
	}

}
