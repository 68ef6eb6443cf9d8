/*
 * Backs a dialog list in which each row shows an item's label with an icon drawn to its left. The
 * row text comes from the base ArrayAdapter through IconItem.toString.
 */
package it.ixnenex.kyms.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.util.UiUtils;

import java.util.List;

public class IconListAdapter extends ArrayAdapter<IconListAdapter.IconItem> {

    public IconListAdapter(Context context, List<IconItem> objects) {
        super(context, R.layout.select_dialog_item, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates select_dialog_item and fills it with toString(). This cast
        // requires that layout's root to be a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);

        IconItem item = getItem(position);

        // An iconRes of 0 sets no left drawable; padding is 10dp either way.
        view.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
        view.setCompoundDrawablePadding(UiUtils.dpToPx(10));

        return view;
    }

    public static class IconItem {
        public final String label;
        public final int iconRes;

        /**
         * The icon is unboxed into an int, so a null icon throws NullPointerException.
         */
        public IconItem(String label, Integer icon) {
            this.label = label;
            this.iconRes = icon;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
