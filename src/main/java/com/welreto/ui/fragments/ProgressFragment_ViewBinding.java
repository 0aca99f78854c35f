/*
 * Binds ProgressFragment's view. The constructor looks up progress_view in the given view and
 * assigns it to the fragment's field. unbind clears that field once.
 */
package com.welreto.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welreto.R;

public class ProgressFragment_ViewBinding implements Unbinder {
  private ProgressFragment target;

  @UiThread
  public ProgressFragment_ViewBinding(ProgressFragment target, View source) {
    this.target = target;

    // Throws when the layout lacks progress_view or the view is not a ProgressBar; the quoted text
    // names the field in that error.
    target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProgressFragment target = this.target;
    // Unbinding is allowed only once. A second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the field is reset, which is why a second unbind throws.
    this.target = null;

    target.progressView = null;
  }
}
