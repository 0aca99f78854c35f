/*
 * Attaches MainActivity's annotated view fields and click handlers to the views in its layout,
 * then detaches them again. The constructor looks up each view by id, failing with a message that
 * names the field or method when a required view is missing, assigns the fields and sets click
 * listeners that forward to openCloseMenu or onMenuItemClick. The clickable views are also kept
 * here so unbind can remove their listeners and null every field; unbind works once, and a second
 * call throws.
 */
package com.welreto.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welreto.R;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks the bindings as cleared.
   */
  private MainActivity target;

  /**
   * Clickable views are kept only so unbind can detach their listeners.
   */
  private View actionBarMenuView;

  private View menuCloseView;

  private View menuPlayerView;

  private View menuPhoneContentView;

  private View menuBitplayContentView;

  private View menuFileBrowserView;

  private View menuSettingsView;

  private View menuInfoView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the search root, so the whole activity layout is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // The AsType variant also checks that the found view has the expected class.
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.main_activity_drawer, "field 'mDrawerLayout'", DrawerLayout.class);
    target.actionBar = Utils.findRequiredView(source, R.id.main_activity_action_bar, "field 'actionBar'");
    target.menu = Utils.findRequiredView(source, R.id.main_activity_menu, "field 'menu'");
    target.loadingView = Utils.findRequiredView(source, R.id.main_activity_loading, "field 'loadingView'");
    target.parentView = Utils.findRequiredViewAsType(source, R.id.main_activity_menu_parent, "field 'parentView'", FrameLayout.class);
    target.playerLayout = Utils.findRequiredViewAsType(source, R.id.main_activity_player_fragment, "field 'playerLayout'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.action_bar_menu, "method 'openCloseMenu'");
    actionBarMenuView = view;
    // The debouncing listener filters rapid repeat clicks before forwarding to the activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openCloseMenu(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_close, "method 'openCloseMenu'");
    menuCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openCloseMenu(p0);
      }
    });
    // All six menu items share onMenuItemClick, which branches on the clicked view's id.
    view = Utils.findRequiredView(source, R.id.menu_player, "method 'onMenuItemClick'");
    menuPlayerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMenuItemClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_phone_content, "method 'onMenuItemClick'");
    menuPhoneContentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMenuItemClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_bitplay_content, "method 'onMenuItemClick'");
    menuBitplayContentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMenuItemClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_file_browser, "method 'onMenuItemClick'");
    menuFileBrowserView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMenuItemClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_settings, "method 'onMenuItemClick'");
    menuSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMenuItemClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_info, "method 'onMenuItemClick'");
    menuInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMenuItemClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's view references after unbinding.
    target.mDrawerLayout = null;
    target.actionBar = null;
    target.menu = null;
    target.loadingView = null;
    target.parentView = null;
    target.playerLayout = null;

    actionBarMenuView.setOnClickListener(null);
    actionBarMenuView = null;
    menuCloseView.setOnClickListener(null);
    menuCloseView = null;
    menuPlayerView.setOnClickListener(null);
    menuPlayerView = null;
    menuPhoneContentView.setOnClickListener(null);
    menuPhoneContentView = null;
    menuBitplayContentView.setOnClickListener(null);
    menuBitplayContentView = null;
    menuFileBrowserView.setOnClickListener(null);
    menuFileBrowserView = null;
    menuSettingsView.setOnClickListener(null);
    menuSettingsView = null;
    menuInfoView.setOnClickListener(null);
    menuInfoView = null;
  }
}
