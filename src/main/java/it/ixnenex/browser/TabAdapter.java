/*
 * Feeds a shared list of BrowserTab objects to a RecyclerView, one TabThumbView per tab, and marks
 * the active tab through the item view's activated state in a configurable color. Thumb select and
 * close events go back through TabClickListener with the tab's index looked up in the list at that
 * moment. The RecyclerView overrides delegate to createHolder and bindHolder.
 */
package it.ixnenex.browser;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public class TabAdapter extends RecyclerView.Adapter {
    private final List<BrowserTab> tabs;
    private final TabClickListener clickListener;
    private int activatedColor;
    private BrowserTab activeTab;

    public TabAdapter(List<BrowserTab> tabs, TabClickListener clickListener) {
        this.tabs = tabs;
        this.clickListener = clickListener;
    }

    public void setActivatedColor(int activatedColor) {
        this.activatedColor = activatedColor;
        // Rebinding every item lets bindHolder apply the new color to holders that already exist.
        notifyDataSetChanged();
    }

    public TabViewHolder createHolder(ViewGroup view, int viewType) {
        TabThumbView thumb = new TabThumbView(view.getContext());
        thumb.setActivatedColor(activatedColor);
        return new TabViewHolder(thumb);
    }

    public void bindHolder(TabViewHolder holder, int position) {
        BrowserTab tab = tabs.get(position);
        holder.thumbView.setActivatedColor(activatedColor);
        holder.bindTab(tab);
        // The active tab is matched by identity with activeTab.
        holder.itemView.setActivated(activeTab == tab);
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    class TabViewHolder extends RecyclerView.ViewHolder implements
            TabThumbView.ThumbListener {

        private BrowserTab tab;
        private final TabThumbView thumbView;

        public TabViewHolder(TabThumbView thumbView) {
            super(thumbView);
            this.thumbView = thumbView;
            thumbView.setCallback(this);
        }

        private void bindTab(BrowserTab tab) {
            this.tab = tab;
            thumbView.bindTab(tab);
        }

        @Override
        public void onSelected(TabThumbView view) {
            // The index is looked up when the event fires, so it reflects the list at that moment
            // and is -1 if the tab is gone.
            clickListener.onTabClick(tab, tabs.indexOf(tab));
        }

        @Override
        public void onClose(TabThumbView view) {
            // Close is reported as onTabHighlight with highlighted false.
            clickListener.onTabHighlight(tab, tabs.indexOf(tab), false);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((TabViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        resetItemView((TabViewHolder)holder);
    }

    /**
     * Restores alpha and translation each time a holder is attached, so a recycled view does not
     * keep values set on it elsewhere.
     */
    public void resetItemView(TabViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.itemView.setAlpha(1f);
        holder.itemView.setTranslationX(0);
        holder.itemView.setTranslationY(0);
    }

    public void setActiveTab(RecyclerView view, BrowserTab tab) {
        // Example: moving from tab 2 to tab 5 rebinds item 2, clears its activated flag at once if
        // it is visible, and sets item 5's flag directly; an invisible item picks up the state
        // from bindHolder when it is bound.
        int newIndex = tabs.indexOf(tab), oldIndex =
                activeTab == null ? -1 : tabs.indexOf(activeTab);
        this.activeTab = tab;
        if(oldIndex >= 0) {
            notifyItemChanged(oldIndex);
            setItemActivated(view, oldIndex, false);
        }

        setItemActivated(view, newIndex, true);
    }

    private void setItemActivated(RecyclerView view, int index, boolean activated) {
        RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(index);
        if(holder != null) {
            holder.itemView.setActivated(activated);
        }
    }

}
