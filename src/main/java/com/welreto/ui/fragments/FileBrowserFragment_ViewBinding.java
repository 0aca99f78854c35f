/*
 * Connects FileBrowserFragment's fields to the views of an inflated layout and releases them
 * again. The constructor assigns all fifteen fields from source by resource id, and unbind sets
 * the same fifteen fields to null. Unbind may run only once per binding object, because it drops
 * its own target reference and rejects a second call.
 */
package com.welreto.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welreto.R;

public class FileBrowserFragment_ViewBinding implements Unbinder {
  /**
   * Held only between construction and unbind, and null afterwards, which is how a repeated unbind
   * is detected.
   */
  private FileBrowserFragment target;

  @UiThread
  public FileBrowserFragment_ViewBinding(FileBrowserFragment target, View source) {
    this.target = target;

    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.bit_play_content_swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.rvFilesContent = Utils.findRequiredViewAsType(source, R.id.rv_files_content, "field 'rvFilesContent'", RecyclerView.class);
    target.circularProgressView = Utils.findRequiredViewAsType(source, R.id.bit_play_content_progress_view, "field 'circularProgressView'", ProgressBar.class);
    target.tvFileOperation = Utils.findRequiredViewAsType(source, R.id.tv_file_operation, "field 'tvFileOperation'", TextView.class);
    target.tvCancelOperation = Utils.findRequiredViewAsType(source, R.id.tv_cancel_operation, "field 'tvCancelOperation'", TextView.class);
    target.llFileOperationView = Utils.findRequiredViewAsType(source, R.id.ll_file_operations_update, "field 'llFileOperationView'", LinearLayout.class);
    target.llButtonsContainer = Utils.findRequiredViewAsType(source, R.id.ll_buttons_container, "field 'llButtonsContainer'", LinearLayout.class);
    target.llRenameContainer = Utils.findRequiredViewAsType(source, R.id.ll_rename_container, "field 'llRenameContainer'", LinearLayout.class);
    target.tvFilePath = Utils.findRequiredViewAsType(source, R.id.tv_file_path, "field 'tvFilePath'", TextView.class);
    target.etRenameFile = Utils.findRequiredViewAsType(source, R.id.et_rename_file, "field 'etRenameFile'", EditText.class);
    target.btCopy = Utils.findRequiredViewAsType(source, R.id.bt_copy, "field 'btCopy'", Button.class);
    target.btMove = Utils.findRequiredViewAsType(source, R.id.bt_move, "field 'btMove'", Button.class);
    target.btRename = Utils.findRequiredViewAsType(source, R.id.bt_rename, "field 'btRename'", Button.class);
    target.btRenameAction = Utils.findRequiredViewAsType(source, R.id.bt_rename_action, "field 'btRenameAction'", Button.class);
    target.btDelete = Utils.findRequiredViewAsType(source, R.id.bt_delete, "field 'btDelete'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FileBrowserFragment target = this.target;
    // A second unbind finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here on the fragment's view fields are null, so fragment code that runs after unbind
    // must not touch them.
    target.swipeRefreshLayout = null;
    target.rvFilesContent = null;
    target.circularProgressView = null;
    target.tvFileOperation = null;
    target.tvCancelOperation = null;
    target.llFileOperationView = null;
    target.llButtonsContainer = null;
    target.llRenameContainer = null;
    target.tvFilePath = null;
    target.etRenameFile = null;
    target.btCopy = null;
    target.btMove = null;
    target.btRename = null;
    target.btRenameAction = null;
    target.btDelete = null;
  }
}
