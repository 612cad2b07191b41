package com.calvotor.common_lib.view.carousel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * The adapter for Carousel
 * Developers of CarouselViews should extend CarouselAdapter to generate the class for the items in the Carousel
 */
public abstract class CarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Width of each padding item, pushed in by CarouselView during measure; stays 0 until then.
     */
    private int mPaddingWidth;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 marks the two padding items from getItemViewType; every other type goes to
        // the subclass.
        if (viewType == 1) {
            return PaddingViewHolder.create(parent, mPaddingWidth);
        } else {
            return onCreateViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!(viewHolder instanceof PaddingViewHolder)) {
            // Adapter position 0 is the leading padding item, so subclass item n sits at adapter
            // position n + 1.
            onBind(viewHolder, position - 1);
        }
    }

    @Override
    public int getItemCount() {
        //If itemsCount = 0, return 0 and it does not display
        int itemsCount = getItemsCount();
        // One padding item at each end, e.g. 5 items give 7 adapter positions; no padding is added
        // around an empty list.
        return itemsCount == 0 ? 0 : itemsCount + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first and last adapter positions are padding (type 1); all others are real
        // items (type 0).
        return position == 0 || position + 1 == getItemCount() ? 1 : 0;
    }

    public void setPaddingWidth(int paddingWidth) {
        this.mPaddingWidth = paddingWidth;
    }

    /**
     * Get the number of items in Carousel
     *
     * @return the number of items in Carousel
     */
    protected abstract int getItemsCount();

    /**
     * Initialize the viewHolder and the related view, the view within the viewHolder is the shown ViewItems in the Carousel
     *
     * @param parent   the parent of current viewHolder(root view)
     * @return the initialized viewHolder of the ViewItem
     */
    protected abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    /**
     * Bind values to ViewItem
     *
     * @param holder   the viewHolder that will be bind values
     * @param position the position of the viewHolder
     */
    protected abstract void onBind(RecyclerView.ViewHolder holder, int position);

    /**
     * Get the width of the ViewItem
     */
    protected abstract float getItemWidth(Context context);
}
