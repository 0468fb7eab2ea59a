/*
 * The span finds its own text. On a tap it reads the bounds it was attached with from the
 * TextView's text and starts SearchResultsActivity with an ACTION_SEARCH intent that carries that
 * text as the query.
 */
package com.aldator.weharley.common.extras;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.aldator.weharley.common.SearchResultsActivity;

/**
 * A "#tag" in a post's text. A tap opens the search screen with the tag as its query.
 */
public class Hashtag extends ClickableSpan {

    private final Context context;

    public Hashtag(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        // The casts require the widget to be a TextView whose text is Spanned, as when this span
        // is set on a TextView's text.
        Spanned text = (Spanned) ((TextView) widget).getText();
        // The query is exactly the spanned characters, including a leading # if the span covers
        // it.
        String tag = text.subSequence(text.getSpanStart(this), text.getSpanEnd(this)).toString();

        Intent intent = new Intent(context, SearchResultsActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, tag);
        context.startActivity(intent);
    }
}
