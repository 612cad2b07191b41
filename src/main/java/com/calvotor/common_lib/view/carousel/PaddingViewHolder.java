/*
 * Builds an empty, fixed width, full height view for the padding items at both ends of the
 * carousel, which let the first and last items reach the centre.
 */
package com.calvotor.common_lib.view.carousel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class PaddingViewHolder extends RecyclerView.ViewHolder {

    /**
     * The passed view only supplies the Context.
     */
    public static PaddingViewHolder create(View itemView, int paddingWidth) {
        Context context = itemView.getContext();
        View view = new View(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(paddingWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        return new PaddingViewHolder(view);
    }

    public PaddingViewHolder(View itemView) {
        super(itemView);
    }
}
