package com.calvotor.common_lib.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that shows HTML; a tap on a link goes to the OnLinkClickListener, which by default
 * opens the link.
 */
public class WebTextView extends TextView {
    private OnLinkClickListener mOnLinkClickListener = new OnLinkClickListener();

    public WebTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null text shows nothing.
     */
    public void setHtml(String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html == null ? "" : html));
        // Each link of the HTML is replaced by one that reports to the listener.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            text.setSpan(new LinkSpan(span.getURL()), text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
            text.removeSpan(span);
        }
        setText(text);
        setMovementMethod(LinkMovementMethod.getInstance());
        // Only the links take touches; a tap elsewhere on the text reaches the parent (a list row).
        setClickable(false);
        setLongClickable(false);
    }

    public void setOnLinkClickListener(OnLinkClickListener listener) {
        mOnLinkClickListener = listener;
    }

    private class LinkSpan extends URLSpan {
        LinkSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            mOnLinkClickListener.onLinkClick(WebTextView.this, getURL());
        }
    }

    /**
     * Opens the link in a browser; subclasses that override onLinkClick call super to keep that.
     */
    public static class OnLinkClickListener {
        public void onLinkClick(WebTextView textView, String url) {
            textView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
