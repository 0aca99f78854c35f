/*
 * Connects PlayerFragment's annotated fields and handlers to the views of an inflated layout. The
 * constructor looks up each id in source, casts the view to the field's type, and attaches click
 * or long-click listeners that call back into the fragment. Views that carry handlers are kept in
 * fields so unbind can detach their listeners. unbind nulls every bound field on the fragment, and
 * it can run only once.
 */
package com.welreto.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welreto.R;

public class PlayerFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, and that null value marks the bindings as released.
   */
  private PlayerFragment target;

  /**
   * These views are kept only so unbind can remove the listeners set on them.
   */
  private View playButtonView;
  private View repeatView;
  private View shuffleView;
  private View volumeMaxView;
  private View volumeMinView;
  private View nextView;
  private View previousView;

  @UiThread
  public PlayerFragment_ViewBinding(final PlayerFragment target, View source) {
    this.target = target;

    target.playerParentView = Utils.findRequiredView(source, R.id.fragment_player_parent, "field 'playerParentView'");
    // The lookup fails if the id is absent from the layout; the description string names the field
    // and method for that failure's message.
    View view = Utils.findRequiredView(source, R.id.fragment_player_play, "field 'playView' and method 'onPlayButton'");
    target.playView = Utils.castView(view, R.id.fragment_player_play, "field 'playView'", ImageView.class);
    playButtonView = view;
    // A DebouncingOnClickListener drops rapid repeat clicks, so a double tap does not toggle play
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked view to ImageView to match onPlayButton's parameter type.
        target.onPlayButton(Utils.<ImageView>castParam(p0, "doClick", 0, "onPlayButton", 0, ImageView.class));
      }
    });
    target.playingTimeSeekBar = Utils.findRequiredViewAsType(source, R.id.fragment_player_time_seek_bar, "field 'playingTimeSeekBar'", SeekBar.class);
    target.volumeSeekBar = Utils.findRequiredViewAsType(source, R.id.fragment_player_vol_seek_bar, "field 'volumeSeekBar'", SeekBar.class);
    target.tvCurrentDuration = Utils.findRequiredViewAsType(source, R.id.fragment_player_current_duration_text_view, "field 'tvCurrentDuration'", TextView.class);
    target.tvTotalMediaDuration = Utils.findRequiredViewAsType(source, R.id.fragment_player_total_duration_text_view, "field 'tvTotalMediaDuration'", TextView.class);
    view = Utils.findRequiredView(source, R.id.player_fragment_repeat, "field 'playerRepeat' and method 'onRepeat'");
    target.playerRepeat = Utils.castView(view, R.id.player_fragment_repeat, "field 'playerRepeat'", ImageView.class);
    repeatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRepeat(Utils.<ImageView>castParam(p0, "doClick", 0, "onRepeat", 0, ImageView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.player_fragment_shuffle, "field 'playerShuffle' and method 'onShuffle'");
    target.playerShuffle = Utils.castView(view, R.id.player_fragment_shuffle, "field 'playerShuffle'", ImageView.class);
    shuffleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // onShuffle takes no parameter, so the clicked view is not passed.
        target.onShuffle();
      }
    });
    target.fullCover = Utils.findRequiredViewAsType(source, R.id.fragment_player_full_cover_view, "field 'fullCover'", ImageView.class);
    target.cover = Utils.findRequiredViewAsType(source, R.id.fragment_player_cover_view, "field 'cover'", ImageView.class);
    target.coverPlaceholder = Utils.findRequiredView(source, R.id.fragment_player_cover_placeholder, "field 'coverPlaceholder'");
    target.titleAlbumView = Utils.findRequiredViewAsType(source, R.id.fragment_player_media_title, "field 'titleAlbumView'", TextView.class);
    target.artistView = Utils.findRequiredViewAsType(source, R.id.fragment_player_media_artist, "field 'artistView'", TextView.class);
    target.llVolumeFragment = Utils.findRequiredViewAsType(source, R.id.fragment_player_header_layout, "field 'llVolumeFragment'", LinearLayout.class);
    target.circularProgressView = Utils.findRequiredViewAsType(source, R.id.phone_content_progress_view, "field 'circularProgressView'", FrameLayout.class);
    // One view gets both a click listener and a long-click listener. The long-click result is
    // returned unchanged, so the fragment's true consumes the press.
    view = Utils.findRequiredView(source, R.id.fragment_player_vol_max, "method 'increaseVolume' and method 'maxVolume'");
    volumeMaxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.increaseVolume();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.maxVolume();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_player_vol_min, "method 'lowerVolume' and method 'mute'");
    volumeMinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.lowerVolume();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.mute();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_player_next, "method 'next'");
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.next();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_player_previous, "method 'previous'");
    previousView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.previous();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayerFragment target = this.target;
    // A second call throws, because target was already set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.playerParentView = null;
    target.playView = null;
    target.playingTimeSeekBar = null;
    target.volumeSeekBar = null;
    target.tvCurrentDuration = null;
    target.tvTotalMediaDuration = null;
    target.playerRepeat = null;
    target.playerShuffle = null;
    target.fullCover = null;
    target.cover = null;
    target.coverPlaceholder = null;
    target.titleAlbumView = null;
    target.artistView = null;
    target.llVolumeFragment = null;
    target.circularProgressView = null;

    // Clearing the listeners stops these views from holding references to the fragment. Long-click
    // listeners are removed only from the two volume views, the only views that have them.
    playButtonView.setOnClickListener(null);
    playButtonView = null;
    repeatView.setOnClickListener(null);
    repeatView = null;
    shuffleView.setOnClickListener(null);
    shuffleView = null;
    volumeMaxView.setOnClickListener(null);
    volumeMaxView.setOnLongClickListener(null);
    volumeMaxView = null;
    volumeMinView.setOnClickListener(null);
    volumeMinView.setOnLongClickListener(null);
    volumeMinView = null;
    nextView.setOnClickListener(null);
    nextView = null;
    previousView.setOnClickListener(null);
    previousView = null;
  }
}
