/*
 * Shows one comment in a RecyclerView row: the author's name, the comment text rendered as HTML, a
 * formatted time and the author's avatar. The row's bottom edge shows either a border or a
 * separator, depending on whether it is the last row.
 */
package com.melvirix.vkgames.comment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirix.vkgames.R;
import com.melvirix.vkgames.utils.AppUtils;
import com.calvotor.common_lib.utils.Utils;
import com.squareup.picasso.Picasso;

public class CommentViewHolder extends RecyclerView.ViewHolder {
    public static CommentViewHolder create(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.item_comment, parent, false);
        return new CommentViewHolder(view);
    }

    private TextView mUserTextView;
    private TextView mTextView;
    private TextView mTimeTextView;
    private ImageView mAvatarImageView;
    private View mBottomBorder;
    private View mSeparator;

    private CommentViewHolder(View itemView) {
        super(itemView);

        mAvatarImageView = (ImageView) itemView.findViewById(R.id.avatar_image_view);
        mUserTextView = (TextView) itemView.findViewById(R.id.user_name_text);
        mTextView = (TextView) itemView.findViewById(R.id.text_view);
        mTimeTextView = (TextView) itemView.findViewById(R.id.time_text_view);
        mBottomBorder = itemView.findViewById(R.id.bottom_border);
        mSeparator = itemView.findViewById(R.id.separator);
    }

    public void bind(CommentModel model, boolean isBottom) {
        Context context = itemView.getContext();
        mUserTextView.setText(model.getUserName());

        mTextView.setText(Html.fromHtml(model.getText()));
        String timeText = AppUtils.formatTime(context, model.getDate());
        mTimeTextView.setText(timeText);

        String photoUrl = model.getUserPhoto();
        // Without a photo URL, the dummy avatar is set directly. With a URL, Picasso shows the
        // same dummy as a placeholder while the image loads.
        if (Utils.isStringEmpty(photoUrl))
            mAvatarImageView.setImageResource(R.drawable.user_dummy);
        else
            try {
                Picasso.with(context).load(photoUrl).placeholder(R.drawable.user_dummy).into(mAvatarImageView);
            } catch (Exception e) {
                // A load failure is logged with its URL and leaves the view's current image in
                // place.
                Utils.log("IMAGE EXCEPTION", photoUrl);
                e.printStackTrace();
            }


        // Exactly one of the two views is visible: the last row gets the border and every other
        // row gets the separator.
        mBottomBorder.setVisibility(isBottom?View.VISIBLE:View.GONE);//bottom
        mSeparator.setVisibility(isBottom?View.GONE:View.VISIBLE);
    }
}
