/*
 * Holds a loading row that only shows the item_progress layout; create inflates it without
 * attaching it to the parent, and the row has no data to bind.
 */
package com.melvirix.vkgames.post;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvirix.vkgames.R;

public class ProgressViewHolder extends RecyclerView.ViewHolder {

	public static ProgressViewHolder create(ViewGroup parent) {
		    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

	        View view = inflater.inflate(R.layout.item_progress, parent, false);
	        return new ProgressViewHolder(view);
    }

	private ProgressViewHolder(View itemView) {
		super(itemView);
		
	}


}
