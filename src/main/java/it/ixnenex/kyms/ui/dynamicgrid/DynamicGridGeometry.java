package it.ixnenex.kyms.ui.dynamicgrid;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

final class DynamicGridGeometry {

    private DynamicGridGeometry() {
    }

    /**
     * Stores in out how far each side of bounds moves out when the view is scaled by scale around
     * its center: half the growth of width and height.
     */
    static void computeScaleInset(Point out, Rect bounds, float scale) {
        out.x = Math.round(bounds.width() * (scale - 1f) / 2f);
        out.y = Math.round(bounds.height() * (scale - 1f) / 2f);
    }

    /**
     * Whether the dragged center (x, y) has crossed into child, whose cell is neighborCell, coming
     * from draggedCell: only the edges of child facing the dragged cell are checked.
     */
    static boolean isAboveTarget(View child, Point draggedCell, Point neighborCell, float x, float y) {
        boolean inX;
        if (neighborCell.x > draggedCell.x) {
            inX = x > child.getLeft();
        } else if (neighborCell.x < draggedCell.x) {
            inX = x < child.getRight();
        } else {
            inX = true;
        }
        boolean inY;
        if (neighborCell.y > draggedCell.y) {
            inY = y > child.getTop();
        } else if (neighborCell.y < draggedCell.y) {
            inY = y < child.getBottom();
        } else {
            inY = true;
        }
        return inX && inY;
    }
}
