/*
 * Connects PhoneContentFragment's recycler view and swipe-refresh layout to views of its inflated
 * layout, and nulls both again in unbind. Lookups fail with an exception naming the field if a
 * view is missing or of the wrong class. Unbind throws on a second call because the target
 * reference is cleared on the first.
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

public class PhoneContentFragment_ViewBinding implements Unbinder {
  private PhoneContentFragment target;

  @UiThread
  public PhoneContentFragment_ViewBinding(PhoneContentFragment target, View source) {
    this.target = target;

    target.playerContentRecyclerView = Utils.findRequiredViewAsType(source, R.id.phone_content_recycler_view, "field 'playerContentRecyclerView'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.phone_content_swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhoneContentFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.playerContentRecyclerView = null;
    target.swipeRefreshLayout = null;
  }
}
