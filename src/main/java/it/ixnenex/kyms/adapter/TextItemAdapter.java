/*
 * Lists mDNS services found through jmDNS as single-line text rows showing each service name,
 * starting from an empty list so items can be added right away.
 */
package it.ixnenex.kyms.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.util.UiUtils;

import java.util.ArrayList;

import javax.jmdns.ServiceInfo;

public class TextItemAdapter extends FilterableArrayAdapter<ServiceInfo> {

    private final int textSize;
    private final int rowHeight;
    private final int padding;

    public TextItemAdapter(Context context) {
        super(context, new ArrayList<ServiceInfo>());

        Resources res = context.getResources();
        textSize = res.getDimensionPixelSize(R.dimen.txt_medium_fixed);
        // Row height is 48dp and side padding 16dp, each converted to pixels once.
        rowHeight = UiUtils.dpToPx(48);
        padding = UiUtils.dpToPx(16);
    }

    @Override
    public long idOf(ServiceInfo item) {
        // Ids are the hash codes widened to long, so two services with equal hashes share an id.
        return item.hashCode();
    }

    @Override
    public long getItemId(int position) {
        return idOf(getItem(position));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String text = getItem(position).getName();

        TextView itemView = (TextView) convertView;
        if (itemView == null) {
            // A new view gets its text at creation; recycled views only need setText below, since
            // size, padding and ellipsizing stay on the view.
            itemView = UiUtils.createTextView(context, textSize, text);
            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
            itemView.setPadding(padding, 0, padding, 0); // left and right
            itemView.setGravity(Gravity.CENTER_VERTICAL);
            itemView.setSingleLine();
            // Long names are cut in the middle, which keeps their start and end visible.
            itemView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        } else {
            itemView.setText(text);
        }
        return itemView;
    }

}
