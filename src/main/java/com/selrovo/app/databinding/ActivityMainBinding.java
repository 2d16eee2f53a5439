/*
 * Wraps the views of the activity_main layout in one object so callers reach each of its 46 named
 * child views through a typed, non-null field instead of repeated findViewById calls. A caller
 * either inflates the layout through one of the two inflate methods or passes an already inflated
 * root to bind. Both routes end in bind, which looks up every view by its R.id in a fixed order
 * and hands them all to the private constructor. If any lookup fails, bind throws instead of
 * returning a partly filled object, so every binding that exists has all its fields set. The
 * object holds no state beyond these final references.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;
import com.selrovo.app.ui.KaraokeLyricView;
import com.selrovo.app.ui.KaraokeStrokeTextView;

/**
 * Implements ViewBinding so generic code can ask for the root through getRoot. Instances come only
 * from the static factories, because the constructor is private.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The inflated layout's top view. It is typed as RelativeLayout because bind casts the passed
   * root to that type, and it is kept private and exposed only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field below is final and set once in the constructor, so it points at the same
   * view for the life of the binding. Each field's name is the same as the R.id entry that bind
   * uses to find it.
   */
  @NonNull
  public final AppCompatButton btnBackToCinema;

  @NonNull
  public final AppCompatButton btnControlBgVideo;

  @NonNull
  public final AppCompatButton btnControlCinema;

  @NonNull
  public final AppCompatButton btnControlKeyMinus;

  @NonNull
  public final AppCompatButton btnControlKeyPlus;

  @NonNull
  public final AppCompatButton btnControlKeypad;

  @NonNull
  public final AppCompatButton btnControlLiveTv;

  @NonNull
  public final AppCompatButton btnControlNext;

  @NonNull
  public final AppCompatButton btnControlPlayPause;

  @NonNull
  public final AppCompatButton btnControlReplay;

  @NonNull
  public final AppCompatButton btnControlSongbook;

  @NonNull
  public final AppCompatButton btnControlSoundFont;

  @NonNull
  public final AppCompatButton btnHudRemoteInfo;

  @NonNull
  public final AppCompatButton btnHudReserveQueue;

  /**
   * Declared as TextView although named like a button. Bind looks this id up as TextView, so the
   * layout element may be any TextView subclass, but callers are promised nothing narrower.
   */
  @NonNull
  public final TextView btnMainFilterDropdown;

  @NonNull
  public final TextView btnMainInlineClear;

  @NonNull
  public final TextView btnMainInlineClose;

  @NonNull
  public final TextView btnMainRescanSongs;

  /**
   * Typed as EditText, so callers get the editable-text API without a cast.
   */
  @NonNull
  public final EditText etMainInlineSearch;

  @NonNull
  public final HorizontalScrollView hsvMainLetters;

  /**
   * Typed with the app's own lyric view class. The layout must declare that class or a subclass at
   * this id, or the lookup in bind fails with a ClassCastException.
   */
  @NonNull
  public final KaraokeLyricView karaokeLyricView;

  @NonNull
  public final LinearLayout layoutBottomControls;

  @NonNull
  public final LinearLayout layoutMainLetterFilters;

  @NonNull
  public final LinearLayout layoutMainScreenInlineSearch;

  @NonNull
  public final LinearLayout layoutOsdRemoteDigits;

  @NonNull
  public final LinearLayout layoutReservedBadgesList;

  @NonNull
  public final LinearLayout layoutReservedQueue;

  @NonNull
  public final LinearLayout layoutTopHud;

  @NonNull
  public final LinearLayout layoutVideoLoading;

  @NonNull
  public final ProgressBar pbVideoLoading;

  /**
   * Media3 PlayerView. The binding only holds the reference and attaches no player to it.
   */
  @NonNull
  public final PlayerView playerViewBackground;

  /**
   * RecyclerView reference only. The binding sets no adapter or layout manager, so both must be
   * supplied before it shows items.
   */
  @NonNull
  public final RecyclerView rvMainInlineSuggestions;

  @NonNull
  public final HorizontalScrollView scrollReservedQueue;

  @NonNull
  public final TextView tvHudKey;

  @NonNull
  public final TextView tvHudSongCode;

  @NonNull
  public final TextView tvHudSongSinger;

  @NonNull
  public final TextView tvHudSongTitle;

  @NonNull
  public final TextView tvHudTempo;

  @NonNull
  public final TextView tvMainInlineTitle;

  /**
   * Four fields use the custom KaraokeStrokeTextView class: this one, the prompt, the song preview
   * and the loading text. Callers can use that class's members on them without casting.
   */
  @NonNull
  public final KaraokeStrokeTextView tvOsdDigits;

  @NonNull
  public final KaraokeStrokeTextView tvOsdPrompt;

  @NonNull
  public final KaraokeStrokeTextView tvOsdSongPreview;

  @NonNull
  public final TextView tvReservedLabel;

  @NonNull
  public final KaraokeStrokeTextView tvVideoLoadingText;

  /**
   * Kept as a plain View, so the layout may use any view type at this id.
   */
  @NonNull
  public final View viewDimOverlay;

  /**
   * WebView reference only. The binding applies no settings and loads no content.
   */
  @NonNull
  public final WebView wvMainVideoEmbed;

  /**
   * Takes every view that bind has already found and checked. The parameter order must match the
   * argument order in bind, because many neighbouring parameters share a type, and a swap would
   * compile yet wire the wrong view to a field.
   */
  private ActivityMainBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton btnBackToCinema, @NonNull AppCompatButton btnControlBgVideo,
      @NonNull AppCompatButton btnControlCinema, @NonNull AppCompatButton btnControlKeyMinus,
      @NonNull AppCompatButton btnControlKeyPlus, @NonNull AppCompatButton btnControlKeypad,
      @NonNull AppCompatButton btnControlLiveTv, @NonNull AppCompatButton btnControlNext,
      @NonNull AppCompatButton btnControlPlayPause, @NonNull AppCompatButton btnControlReplay,
      @NonNull AppCompatButton btnControlSongbook, @NonNull AppCompatButton btnControlSoundFont,
      @NonNull AppCompatButton btnHudRemoteInfo, @NonNull AppCompatButton btnHudReserveQueue,
      @NonNull TextView btnMainFilterDropdown, @NonNull TextView btnMainInlineClear,
      @NonNull TextView btnMainInlineClose, @NonNull TextView btnMainRescanSongs,
      @NonNull EditText etMainInlineSearch, @NonNull HorizontalScrollView hsvMainLetters,
      @NonNull KaraokeLyricView karaokeLyricView, @NonNull LinearLayout layoutBottomControls,
      @NonNull LinearLayout layoutMainLetterFilters,
      @NonNull LinearLayout layoutMainScreenInlineSearch,
      @NonNull LinearLayout layoutOsdRemoteDigits, @NonNull LinearLayout layoutReservedBadgesList,
      @NonNull LinearLayout layoutReservedQueue, @NonNull LinearLayout layoutTopHud,
      @NonNull LinearLayout layoutVideoLoading, @NonNull ProgressBar pbVideoLoading,
      @NonNull PlayerView playerViewBackground, @NonNull RecyclerView rvMainInlineSuggestions,
      @NonNull HorizontalScrollView scrollReservedQueue, @NonNull TextView tvHudKey,
      @NonNull TextView tvHudSongCode, @NonNull TextView tvHudSongSinger,
      @NonNull TextView tvHudSongTitle, @NonNull TextView tvHudTempo,
      @NonNull TextView tvMainInlineTitle, @NonNull KaraokeStrokeTextView tvOsdDigits,
      @NonNull KaraokeStrokeTextView tvOsdPrompt, @NonNull KaraokeStrokeTextView tvOsdSongPreview,
      @NonNull TextView tvReservedLabel, @NonNull KaraokeStrokeTextView tvVideoLoadingText,
      @NonNull View viewDimOverlay, @NonNull WebView wvMainVideoEmbed) {
    // Together with the assignments below, this is the only place the final fields are written.
    this.rootView = rootView;
    this.btnBackToCinema = btnBackToCinema;
    this.btnControlBgVideo = btnControlBgVideo;
    this.btnControlCinema = btnControlCinema;
    this.btnControlKeyMinus = btnControlKeyMinus;
    this.btnControlKeyPlus = btnControlKeyPlus;
    this.btnControlKeypad = btnControlKeypad;
    this.btnControlLiveTv = btnControlLiveTv;
    this.btnControlNext = btnControlNext;
    this.btnControlPlayPause = btnControlPlayPause;
    this.btnControlReplay = btnControlReplay;
    this.btnControlSongbook = btnControlSongbook;
    this.btnControlSoundFont = btnControlSoundFont;
    this.btnHudRemoteInfo = btnHudRemoteInfo;
    this.btnHudReserveQueue = btnHudReserveQueue;
    this.btnMainFilterDropdown = btnMainFilterDropdown;
    this.btnMainInlineClear = btnMainInlineClear;
    this.btnMainInlineClose = btnMainInlineClose;
    this.btnMainRescanSongs = btnMainRescanSongs;
    this.etMainInlineSearch = etMainInlineSearch;
    this.hsvMainLetters = hsvMainLetters;
    this.karaokeLyricView = karaokeLyricView;
    this.layoutBottomControls = layoutBottomControls;
    this.layoutMainLetterFilters = layoutMainLetterFilters;
    this.layoutMainScreenInlineSearch = layoutMainScreenInlineSearch;
    this.layoutOsdRemoteDigits = layoutOsdRemoteDigits;
    this.layoutReservedBadgesList = layoutReservedBadgesList;
    this.layoutReservedQueue = layoutReservedQueue;
    this.layoutTopHud = layoutTopHud;
    this.layoutVideoLoading = layoutVideoLoading;
    this.pbVideoLoading = pbVideoLoading;
    this.playerViewBackground = playerViewBackground;
    this.rvMainInlineSuggestions = rvMainInlineSuggestions;
    this.scrollReservedQueue = scrollReservedQueue;
    this.tvHudKey = tvHudKey;
    this.tvHudSongCode = tvHudSongCode;
    this.tvHudSongSinger = tvHudSongSinger;
    this.tvHudSongTitle = tvHudSongTitle;
    this.tvHudTempo = tvHudTempo;
    this.tvMainInlineTitle = tvMainInlineTitle;
    this.tvOsdDigits = tvOsdDigits;
    this.tvOsdPrompt = tvOsdPrompt;
    this.tvOsdSongPreview = tvOsdSongPreview;
    this.tvReservedLabel = tvReservedLabel;
    this.tvVideoLoadingText = tvVideoLoadingText;
    this.viewDimOverlay = viewDimOverlay;
    this.wvMainVideoEmbed = wvMainVideoEmbed;
  }

  /**
   * Returns the stored root, narrowed from View to RelativeLayout in the return type so callers
   * need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the layout's root gets no LayoutParams from a container. The
   * view stays detached until the caller adds it somewhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Both inflate overloads funnel through here, and this one funnels into bind. All three entry
   * points therefore share the same lookup and failure rules.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so that inflate returns the layout's own root rather than the parent. A
    // non-null parent still supplies LayoutParams for that root, and attaching is then done by
    // hand below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent needs a non-null parent. With a null parent, the addView call throws
    // NullPointerException before any lookup runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run after attaching, so if bind throws, the root has already been added to the
    // parent.
    return bind(root);
  }

  /**
   * Also serves a root the caller inflated itself. It performs no inflation and attaches nothing.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // The id variable is overwritten before each lookup, so at a break it names the view that
    // failed. Once one view is missing, none of the later lookups run.
    missingId: {
      id = R.id.btnBackToCinema;
      // Returns null when no view under rootView has this id. Assigning to a typed local casts the
      // result, so a view of the wrong class throws ClassCastException here instead of taking the
      // null branch.
      AppCompatButton btnBackToCinema = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToCinema == null) {
        break missingId;
      }

      id = R.id.btnControlBgVideo;
      AppCompatButton btnControlBgVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnControlBgVideo == null) {
        break missingId;
      }

      id = R.id.btnControlCinema;
      AppCompatButton btnControlCinema = ViewBindings.findChildViewById(rootView, id);
      if (btnControlCinema == null) {
        break missingId;
      }

      id = R.id.btnControlKeyMinus;
      AppCompatButton btnControlKeyMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnControlKeyMinus == null) {
        break missingId;
      }

      id = R.id.btnControlKeyPlus;
      AppCompatButton btnControlKeyPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnControlKeyPlus == null) {
        break missingId;
      }

      id = R.id.btnControlKeypad;
      AppCompatButton btnControlKeypad = ViewBindings.findChildViewById(rootView, id);
      if (btnControlKeypad == null) {
        break missingId;
      }

      id = R.id.btnControlLiveTv;
      AppCompatButton btnControlLiveTv = ViewBindings.findChildViewById(rootView, id);
      if (btnControlLiveTv == null) {
        break missingId;
      }

      id = R.id.btnControlNext;
      AppCompatButton btnControlNext = ViewBindings.findChildViewById(rootView, id);
      if (btnControlNext == null) {
        break missingId;
      }

      id = R.id.btnControlPlayPause;
      AppCompatButton btnControlPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnControlPlayPause == null) {
        break missingId;
      }

      id = R.id.btnControlReplay;
      AppCompatButton btnControlReplay = ViewBindings.findChildViewById(rootView, id);
      if (btnControlReplay == null) {
        break missingId;
      }

      id = R.id.btnControlSongbook;
      AppCompatButton btnControlSongbook = ViewBindings.findChildViewById(rootView, id);
      if (btnControlSongbook == null) {
        break missingId;
      }

      id = R.id.btnControlSoundFont;
      AppCompatButton btnControlSoundFont = ViewBindings.findChildViewById(rootView, id);
      if (btnControlSoundFont == null) {
        break missingId;
      }

      id = R.id.btnHudRemoteInfo;
      AppCompatButton btnHudRemoteInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnHudRemoteInfo == null) {
        break missingId;
      }

      id = R.id.btnHudReserveQueue;
      AppCompatButton btnHudReserveQueue = ViewBindings.findChildViewById(rootView, id);
      if (btnHudReserveQueue == null) {
        break missingId;
      }

      // From here, the four btnMain ids are looked up as TextView, matching their field types.
      id = R.id.btnMainFilterDropdown;
      TextView btnMainFilterDropdown = ViewBindings.findChildViewById(rootView, id);
      if (btnMainFilterDropdown == null) {
        break missingId;
      }

      id = R.id.btnMainInlineClear;
      TextView btnMainInlineClear = ViewBindings.findChildViewById(rootView, id);
      if (btnMainInlineClear == null) {
        break missingId;
      }

      id = R.id.btnMainInlineClose;
      TextView btnMainInlineClose = ViewBindings.findChildViewById(rootView, id);
      if (btnMainInlineClose == null) {
        break missingId;
      }

      id = R.id.btnMainRescanSongs;
      TextView btnMainRescanSongs = ViewBindings.findChildViewById(rootView, id);
      if (btnMainRescanSongs == null) {
        break missingId;
      }

      id = R.id.etMainInlineSearch;
      EditText etMainInlineSearch = ViewBindings.findChildViewById(rootView, id);
      if (etMainInlineSearch == null) {
        break missingId;
      }

      id = R.id.hsvMainLetters;
      HorizontalScrollView hsvMainLetters = ViewBindings.findChildViewById(rootView, id);
      if (hsvMainLetters == null) {
        break missingId;
      }

      // Example: if the layout has no view with this id, id still holds R.id.karaokeLyricView at
      // the break, and the exception message names karaokeLyricView.
      id = R.id.karaokeLyricView;
      KaraokeLyricView karaokeLyricView = ViewBindings.findChildViewById(rootView, id);
      if (karaokeLyricView == null) {
        break missingId;
      }

      id = R.id.layoutBottomControls;
      LinearLayout layoutBottomControls = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottomControls == null) {
        break missingId;
      }

      id = R.id.layoutMainLetterFilters;
      LinearLayout layoutMainLetterFilters = ViewBindings.findChildViewById(rootView, id);
      if (layoutMainLetterFilters == null) {
        break missingId;
      }

      id = R.id.layoutMainScreenInlineSearch;
      LinearLayout layoutMainScreenInlineSearch = ViewBindings.findChildViewById(rootView, id);
      if (layoutMainScreenInlineSearch == null) {
        break missingId;
      }

      id = R.id.layoutOsdRemoteDigits;
      LinearLayout layoutOsdRemoteDigits = ViewBindings.findChildViewById(rootView, id);
      if (layoutOsdRemoteDigits == null) {
        break missingId;
      }

      id = R.id.layoutReservedBadgesList;
      LinearLayout layoutReservedBadgesList = ViewBindings.findChildViewById(rootView, id);
      if (layoutReservedBadgesList == null) {
        break missingId;
      }

      id = R.id.layoutReservedQueue;
      LinearLayout layoutReservedQueue = ViewBindings.findChildViewById(rootView, id);
      if (layoutReservedQueue == null) {
        break missingId;
      }

      id = R.id.layoutTopHud;
      LinearLayout layoutTopHud = ViewBindings.findChildViewById(rootView, id);
      if (layoutTopHud == null) {
        break missingId;
      }

      id = R.id.layoutVideoLoading;
      LinearLayout layoutVideoLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutVideoLoading == null) {
        break missingId;
      }

      id = R.id.pbVideoLoading;
      ProgressBar pbVideoLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbVideoLoading == null) {
        break missingId;
      }

      id = R.id.playerViewBackground;
      PlayerView playerViewBackground = ViewBindings.findChildViewById(rootView, id);
      if (playerViewBackground == null) {
        break missingId;
      }

      id = R.id.rvMainInlineSuggestions;
      RecyclerView rvMainInlineSuggestions = ViewBindings.findChildViewById(rootView, id);
      if (rvMainInlineSuggestions == null) {
        break missingId;
      }

      id = R.id.scrollReservedQueue;
      HorizontalScrollView scrollReservedQueue = ViewBindings.findChildViewById(rootView, id);
      if (scrollReservedQueue == null) {
        break missingId;
      }

      id = R.id.tvHudKey;
      TextView tvHudKey = ViewBindings.findChildViewById(rootView, id);
      if (tvHudKey == null) {
        break missingId;
      }

      id = R.id.tvHudSongCode;
      TextView tvHudSongCode = ViewBindings.findChildViewById(rootView, id);
      if (tvHudSongCode == null) {
        break missingId;
      }

      id = R.id.tvHudSongSinger;
      TextView tvHudSongSinger = ViewBindings.findChildViewById(rootView, id);
      if (tvHudSongSinger == null) {
        break missingId;
      }

      id = R.id.tvHudSongTitle;
      TextView tvHudSongTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHudSongTitle == null) {
        break missingId;
      }

      id = R.id.tvHudTempo;
      TextView tvHudTempo = ViewBindings.findChildViewById(rootView, id);
      if (tvHudTempo == null) {
        break missingId;
      }

      id = R.id.tvMainInlineTitle;
      TextView tvMainInlineTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMainInlineTitle == null) {
        break missingId;
      }

      id = R.id.tvOsdDigits;
      KaraokeStrokeTextView tvOsdDigits = ViewBindings.findChildViewById(rootView, id);
      if (tvOsdDigits == null) {
        break missingId;
      }

      id = R.id.tvOsdPrompt;
      KaraokeStrokeTextView tvOsdPrompt = ViewBindings.findChildViewById(rootView, id);
      if (tvOsdPrompt == null) {
        break missingId;
      }

      id = R.id.tvOsdSongPreview;
      KaraokeStrokeTextView tvOsdSongPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvOsdSongPreview == null) {
        break missingId;
      }

      id = R.id.tvReservedLabel;
      TextView tvReservedLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvReservedLabel == null) {
        break missingId;
      }

      id = R.id.tvVideoLoadingText;
      KaraokeStrokeTextView tvVideoLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoLoadingText == null) {
        break missingId;
      }

      id = R.id.viewDimOverlay;
      View viewDimOverlay = ViewBindings.findChildViewById(rootView, id);
      if (viewDimOverlay == null) {
        break missingId;
      }

      // The last of the 46 lookups. Passing it means every field will receive a non-null view.
      id = R.id.wvMainVideoEmbed;
      WebView wvMainVideoEmbed = ViewBindings.findChildViewById(rootView, id);
      if (wvMainVideoEmbed == null) {
        break missingId;
      }

      // The cast to RelativeLayout is the only check on the root itself. A root of another type
      // throws ClassCastException here, and only after all 46 children were found.
      return new ActivityMainBinding((RelativeLayout) rootView, btnBackToCinema, btnControlBgVideo,
          btnControlCinema, btnControlKeyMinus, btnControlKeyPlus, btnControlKeypad,
          btnControlLiveTv, btnControlNext, btnControlPlayPause, btnControlReplay,
          btnControlSongbook, btnControlSoundFont, btnHudRemoteInfo, btnHudReserveQueue,
          btnMainFilterDropdown, btnMainInlineClear, btnMainInlineClose, btnMainRescanSongs,
          etMainInlineSearch, hsvMainLetters, karaokeLyricView, layoutBottomControls,
          layoutMainLetterFilters, layoutMainScreenInlineSearch, layoutOsdRemoteDigits,
          layoutReservedBadgesList, layoutReservedQueue, layoutTopHud, layoutVideoLoading,
          pbVideoLoading, playerViewBackground, rvMainInlineSuggestions, scrollReservedQueue,
          tvHudKey, tvHudSongCode, tvHudSongSinger, tvHudSongTitle, tvHudTempo, tvMainInlineTitle,
          tvOsdDigits, tvOsdPrompt, tvOsdSongPreview, tvReservedLabel, tvVideoLoadingText,
          viewDimOverlay, wvMainVideoEmbed);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full name of the
    // form package:id/entry, so a missing tvHudTempo yields a message ending in id/tvHudTempo.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning, so no caller ever sees a binding with a null field. The
    // exception type is NullPointerException even though nothing was dereferenced.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
