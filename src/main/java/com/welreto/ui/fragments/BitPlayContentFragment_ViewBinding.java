/*
 * Connects BitPlayContentFragment's two @BindView fields to views in its inflated layout, and
 * clears them again on unbind. The constructor throws if either id is missing from the source view
 * or names a view of another type.
 */
package com.welreto.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welreto.R;

public class BitPlayContentFragment_ViewBinding implements Unbinder {
  private BitPlayContentFragment target;

  @UiThread
  public BitPlayContentFragment_ViewBinding(BitPlayContentFragment target, View source) {
    this.target = target;

    target.bitPlayContentRecyclerView = Utils.findRequiredViewAsType(source, R.id.bit_play_content_recycler_view, "field 'bitPlayContentRecyclerView'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.bit_play_content_swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BitPlayContentFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are reset, so a second unbind call hits the check above and
    // throws.
    this.target = null;

    target.bitPlayContentRecyclerView = null;
    target.swipeRefreshLayout = null;
  }
}
