/*
 * Pairs a tap callback and a long-press callback, each given the touched view and its list
 * position.
 */
package com.aldator.weharley.common.interfaces;

import android.view.View;

public interface RecyclerViewOnClickListenerHack {
    void onClickListener(View view, int position);
    void onLongPressClickListener(View view, int position);
}
