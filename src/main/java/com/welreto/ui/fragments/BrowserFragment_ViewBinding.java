/*
 * Wires BrowserFragment's bound views and its three mini player buttons. The constructor looks up
 * each view by id, assigns the typed fields, and attaches click listeners that call playAction,
 * prevAction and nextAction. The button views are kept here so that unbind can detach those
 * listeners after it clears every bound field on the fragment. A missing id or a wrong view type
 * makes the constructor throw, and a second unbind call throws.
 */
package com.welreto.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.astuetz.PagerSlidingTabStrip;
import com.welreto.R;

public class BrowserFragment_ViewBinding implements Unbinder {
  private BrowserFragment target;

  /**
   * Kept so unbind can remove the click listener. Prev and next have no field on the fragment, so
   * this class is the only holder of those views.
   */
  private View miniPlayView;

  private View miniPrevView;

  private View miniNextView;

  @UiThread
  public BrowserFragment_ViewBinding(final BrowserFragment target, View source) {
    this.target = target;

    View view;
    target.contentPager = Utils.findRequiredViewAsType(source, R.id.browser_fragment_view_pager, "field 'contentPager'", ViewPager.class);
    target.contentTabs = Utils.findRequiredViewAsType(source, R.id.browser_fragment_tabs, "field 'contentTabs'", PagerSlidingTabStrip.class);
    // Looked up as a plain View, since the fragment's field is typed View and needs no cast.
    target.miniPlayer = Utils.findRequiredView(source, R.id.browser_fragment_mini_player, "field 'miniPlayer'");
    target.miniPlayerProgress = Utils.findRequiredViewAsType(source, R.id.mini_player_progress, "field 'miniPlayerProgress'", ProgressBar.class);
    // A single lookup serves both the miniPlay field and the play click handler; the description
    // names both in case the id is missing.
    view = Utils.findRequiredView(source, R.id.mini_player_play, "field 'miniPlay' and method 'playAction'");
    target.miniPlay = Utils.castView(view, R.id.mini_player_play, "field 'miniPlay'", ImageView.class);
    miniPlayView = view;
    // The debouncing listener drops rapid repeat taps, so a quick double press sends one play or
    // pause command instead of two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playAction();
      }
    });
    target.miniSong = Utils.findRequiredViewAsType(source, R.id.mini_player_song, "field 'miniSong'", TextView.class);
    target.miniArtist = Utils.findRequiredViewAsType(source, R.id.mini_player_artist, "field 'miniArtist'", TextView.class);
    view = Utils.findRequiredView(source, R.id.mini_player_prev, "method 'prevAction'");
    miniPrevView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.prevAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.mini_player_next, "method 'nextAction'");
    miniNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextAction();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BrowserFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so that a repeat unbind is caught by the check above.
    this.target = null;

    target.contentPager = null;
    target.contentTabs = null;
    target.miniPlayer = null;
    target.miniPlayerProgress = null;
    target.miniPlay = null;
    target.miniSong = null;
    target.miniArtist = null;

    // The anonymous listeners capture target, so removing them stops the button views from keeping
    // the fragment reachable.
    miniPlayView.setOnClickListener(null);
    miniPlayView = null;
    miniPrevView.setOnClickListener(null);
    miniPrevView = null;
    miniNextView.setOnClickListener(null);
    miniNextView = null;
  }
}
