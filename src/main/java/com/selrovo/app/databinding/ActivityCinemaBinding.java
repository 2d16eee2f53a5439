/*
 * Looks up the views of the activity_cinema layout by their resource ids and holds a typed, final
 * reference to each, so calling code can reach every view without its own findViewById calls. The
 * inflate overloads build the layout from R.layout.activity_cinema and then pass the new root to
 * bind. bind does all the lookups in a fixed order and builds an instance only if every one
 * succeeds; otherwise it throws with the resource name of the first id it could not find. An
 * instance never changes after construction, and the only way to get one is through bind, directly
 * or through inflate.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

/**
 * An instance is created only after bind has found all 56 child views, so holding one means every
 * reference below points at a real view inside the same root. Nothing is reassigned later, so the
 * references stay valid for as long as that view tree is kept.
 */
public final class ActivityCinemaBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. Its type is RelativeLayout because bind casts
   * the root to that type, so a layout whose outermost element is a different class fails at that
   * cast, not here.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnBackToKaraoke;

  @NonNull
  public final TextView btnFilterCountry;

  @NonNull
  public final TextView btnFilterGenre;

  @NonNull
  public final TextView btnFilterYear;

  @NonNull
  public final LinearLayout btnHeroAddList;

  @NonNull
  public final LinearLayout btnHeroWatchNow;

  @NonNull
  public final LinearLayout btnNavBottomHome;

  @NonNull
  public final LinearLayout btnNavBottomMovies;

  @NonNull
  public final LinearLayout btnNavBottomMyList;

  @NonNull
  public final LinearLayout btnNavBottomSeries;

  @NonNull
  public final TextView btnNextPage;

  @NonNull
  public final TextView btnPrevPage;

  @NonNull
  public final TextView btnSeeAllContinue;

  @NonNull
  public final TextView btnSeeAllSeries;

  @NonNull
  public final TextView btnSeeAllTrending;

  @NonNull
  public final ImageView btnToggleSearch;

  @NonNull
  public final FrameLayout btnUserAvatar;

  /**
   * dotHero0 to dotHero4 are declared as plain View, so bind accepts any view class at these ids.
   * The typed fields such as TextView or ImageView only accept views of that class or a subclass.
   */
  @NonNull
  public final View dotHero0;

  @NonNull
  public final View dotHero1;

  @NonNull
  public final View dotHero2;

  @NonNull
  public final View dotHero3;

  @NonNull
  public final View dotHero4;

  /**
   * Declared as EditText, not TextView, so callers can use the EditText API directly. The view at
   * this id must be an EditText or a subclass, or the assignment in bind throws.
   */
  @NonNull
  public final EditText etCinemaSearch;

  @NonNull
  public final ImageView ivHeroBackdrop;

  @NonNull
  public final ImageView ivNavHome;

  @NonNull
  public final ImageView ivNavMovies;

  @NonNull
  public final ImageView ivNavMyList;

  @NonNull
  public final ImageView ivNavSeries;

  @NonNull
  public final LinearLayout layoutBottomNav;

  @NonNull
  public final RelativeLayout layoutCinemaHeader;

  @NonNull
  public final LinearLayout layoutDropdownFiltersBar;

  /**
   * The one CardView field, which is why this file imports androidx.cardview. Changing the element
   * type in the layout means changing this declaration, the constructor parameter and the local
   * variable in bind together.
   */
  @NonNull
  public final CardView layoutHeroBanner;

  @NonNull
  public final LinearLayout layoutPaginationBar;

  @NonNull
  public final LinearLayout layoutSearchInputContainer;

  @NonNull
  public final LinearLayout layoutSectionContinue;

  @NonNull
  public final LinearLayout layoutSectionGrid;

  @NonNull
  public final LinearLayout layoutSectionSeries;

  @NonNull
  public final LinearLayout layoutSectionTrending;

  @NonNull
  public final ProgressBar pbCinemaLoading;

  /**
   * Four RecyclerView references are held here and below. This class only stores them; setting
   * adapters and layout managers is left to the code that uses the binding.
   */
  @NonNull
  public final RecyclerView rvCinemaGrid;

  @NonNull
  public final RecyclerView rvContinueWatching;

  @NonNull
  public final RecyclerView rvPopularTvSeries;

  @NonNull
  public final RecyclerView rvTrendingNow;

  /**
   * Typed as the androidx NestedScrollView, so the layout must use that class or a subclass of it
   * at this id.
   */
  @NonNull
  public final NestedScrollView scrollCinemaContent;

  @NonNull
  public final TextView tvGridTitle;

  @NonNull
  public final TextView tvHeroRatingTag;

  @NonNull
  public final TextView tvHeroSubtitle;

  @NonNull
  public final TextView tvHeroTag;

  @NonNull
  public final TextView tvHeroTitle;

  @NonNull
  public final TextView tvNavHome;

  @NonNull
  public final TextView tvNavMovies;

  @NonNull
  public final TextView tvNavMyList;

  @NonNull
  public final TextView tvNavSeries;

  @NonNull
  public final TextView tvPageIndicator;

  @NonNull
  public final TextView tvTrendingTitle;

  @NonNull
  public final View viewStatusBarSpacer;

  /**
   * Private, so the only path to an instance goes through bind and its null checks. Many
   * parameters share a type; for example, more than twenty are TextView. Swapping two of them in
   * the call inside bind would still compile but wire the wrong view to a field, so the argument
   * order there must match this list exactly.
   */
  private ActivityCinemaBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView btnBackToKaraoke, @NonNull TextView btnFilterCountry,
      @NonNull TextView btnFilterGenre, @NonNull TextView btnFilterYear,
      @NonNull LinearLayout btnHeroAddList, @NonNull LinearLayout btnHeroWatchNow,
      @NonNull LinearLayout btnNavBottomHome, @NonNull LinearLayout btnNavBottomMovies,
      @NonNull LinearLayout btnNavBottomMyList, @NonNull LinearLayout btnNavBottomSeries,
      @NonNull TextView btnNextPage, @NonNull TextView btnPrevPage,
      @NonNull TextView btnSeeAllContinue, @NonNull TextView btnSeeAllSeries,
      @NonNull TextView btnSeeAllTrending, @NonNull ImageView btnToggleSearch,
      @NonNull FrameLayout btnUserAvatar, @NonNull View dotHero0, @NonNull View dotHero1,
      @NonNull View dotHero2, @NonNull View dotHero3, @NonNull View dotHero4,
      @NonNull EditText etCinemaSearch, @NonNull ImageView ivHeroBackdrop,
      @NonNull ImageView ivNavHome, @NonNull ImageView ivNavMovies, @NonNull ImageView ivNavMyList,
      @NonNull ImageView ivNavSeries, @NonNull LinearLayout layoutBottomNav,
      @NonNull RelativeLayout layoutCinemaHeader, @NonNull LinearLayout layoutDropdownFiltersBar,
      @NonNull CardView layoutHeroBanner, @NonNull LinearLayout layoutPaginationBar,
      @NonNull LinearLayout layoutSearchInputContainer, @NonNull LinearLayout layoutSectionContinue,
      @NonNull LinearLayout layoutSectionGrid, @NonNull LinearLayout layoutSectionSeries,
      @NonNull LinearLayout layoutSectionTrending, @NonNull ProgressBar pbCinemaLoading,
      @NonNull RecyclerView rvCinemaGrid, @NonNull RecyclerView rvContinueWatching,
      @NonNull RecyclerView rvPopularTvSeries, @NonNull RecyclerView rvTrendingNow,
      @NonNull NestedScrollView scrollCinemaContent, @NonNull TextView tvGridTitle,
      @NonNull TextView tvHeroRatingTag, @NonNull TextView tvHeroSubtitle,
      @NonNull TextView tvHeroTag, @NonNull TextView tvHeroTitle, @NonNull TextView tvNavHome,
      @NonNull TextView tvNavMovies, @NonNull TextView tvNavMyList, @NonNull TextView tvNavSeries,
      @NonNull TextView tvPageIndicator, @NonNull TextView tvTrendingTitle,
      @NonNull View viewStatusBarSpacer) {
    // Stores the same root object bind received, so getRoot returns that exact view.
    this.rootView = rootView;
    // Each assignment copies one parameter into the field of the same name, one for one, in the
    // order of the parameter list.
    this.btnBackToKaraoke = btnBackToKaraoke;
    this.btnFilterCountry = btnFilterCountry;
    this.btnFilterGenre = btnFilterGenre;
    this.btnFilterYear = btnFilterYear;
    this.btnHeroAddList = btnHeroAddList;
    this.btnHeroWatchNow = btnHeroWatchNow;
    this.btnNavBottomHome = btnNavBottomHome;
    this.btnNavBottomMovies = btnNavBottomMovies;
    this.btnNavBottomMyList = btnNavBottomMyList;
    this.btnNavBottomSeries = btnNavBottomSeries;
    this.btnNextPage = btnNextPage;
    this.btnPrevPage = btnPrevPage;
    this.btnSeeAllContinue = btnSeeAllContinue;
    this.btnSeeAllSeries = btnSeeAllSeries;
    this.btnSeeAllTrending = btnSeeAllTrending;
    this.btnToggleSearch = btnToggleSearch;
    this.btnUserAvatar = btnUserAvatar;
    this.dotHero0 = dotHero0;
    this.dotHero1 = dotHero1;
    this.dotHero2 = dotHero2;
    this.dotHero3 = dotHero3;
    this.dotHero4 = dotHero4;
    this.etCinemaSearch = etCinemaSearch;
    this.ivHeroBackdrop = ivHeroBackdrop;
    this.ivNavHome = ivNavHome;
    this.ivNavMovies = ivNavMovies;
    this.ivNavMyList = ivNavMyList;
    this.ivNavSeries = ivNavSeries;
    this.layoutBottomNav = layoutBottomNav;
    this.layoutCinemaHeader = layoutCinemaHeader;
    this.layoutDropdownFiltersBar = layoutDropdownFiltersBar;
    this.layoutHeroBanner = layoutHeroBanner;
    this.layoutPaginationBar = layoutPaginationBar;
    this.layoutSearchInputContainer = layoutSearchInputContainer;
    this.layoutSectionContinue = layoutSectionContinue;
    this.layoutSectionGrid = layoutSectionGrid;
    this.layoutSectionSeries = layoutSectionSeries;
    this.layoutSectionTrending = layoutSectionTrending;
    this.pbCinemaLoading = pbCinemaLoading;
    this.rvCinemaGrid = rvCinemaGrid;
    this.rvContinueWatching = rvContinueWatching;
    this.rvPopularTvSeries = rvPopularTvSeries;
    this.rvTrendingNow = rvTrendingNow;
    this.scrollCinemaContent = scrollCinemaContent;
    this.tvGridTitle = tvGridTitle;
    this.tvHeroRatingTag = tvHeroRatingTag;
    this.tvHeroSubtitle = tvHeroSubtitle;
    this.tvHeroTag = tvHeroTag;
    this.tvHeroTitle = tvHeroTitle;
    this.tvNavHome = tvNavHome;
    this.tvNavMovies = tvNavMovies;
    this.tvNavMyList = tvNavMyList;
    this.tvNavSeries = tvNavSeries;
    this.tvPageIndicator = tvPageIndicator;
    this.tvTrendingTitle = tvTrendingTitle;
    this.viewStatusBarSpacer = viewStatusBarSpacer;
  }

  /**
   * Meets the ViewBinding contract. The covariant return type lets callers get a RelativeLayout
   * without a cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the stored reference each time, so repeated calls give the same view object.
    return rootView;
  }

  /**
   * Convenience form for when there is no parent, such as when the root is later given to
   * setContentView.
   */
  @NonNull
  public static ActivityCinemaBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToParent false, the branch that adds the root to a parent is
    // skipped, so this call cannot reach addView on null. LayoutInflater also ignores the layout_
    // attributes on the root element when it has no parent to build layout params from.
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must not be null, because the root is then added to it with
   * addView.
   */
  @NonNull
  public static ActivityCinemaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when the caller asked to attach. With true,
    // LayoutInflater would return the parent, not the inflated root, and bind would then search
    // and cast the wrong view. Passing the parent still lets the inflater build layout params for
    // the root from its layout_ attributes.
    View root = inflater.inflate(R.layout.activity_cinema, parent, false);
    // Attaching happens here by hand, so the returned value stays the inflated root in both cases.
    if (attachToParent) {
      // The view is added as the last child of the parent, using the layout params created during
      // inflation.
      parent.addView(root);
    }
    // The lookups run after attaching. A missing view therefore throws only once the root is
    // already inside the parent.
    return bind(root);
  }

  /**
   * Works on any view whose children carry these ids, whether it came from inflate or was built
   * elsewhere. The view passed in becomes the root and must be a RelativeLayout.
   */
  @NonNull
  public static ActivityCinemaBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first view that is missing.
    int id;
    // The labeled block gives every failed lookup one shared exit to the error path after it. The
    // single return inside the block is the only way out that skips the throw.
    missingId: {
      // Each step assigns id first and only then searches, so when a step breaks out, id already
      // names the view that was not found.
      id = R.id.btnBackToKaraoke;
      // ViewBindings.findChildViewById is generic, so its result is cast to the declared local
      // type. A view of an unrelated class at this id throws ClassCastException here rather than
      // the missing-view error below.
      TextView btnBackToKaraoke = ViewBindings.findChildViewById(rootView, id);
      // A null result means no view with this id was found under the root, which ends all later
      // lookups.
      if (btnBackToKaraoke == null) {
        break missingId;
      }

      id = R.id.btnFilterCountry;
      TextView btnFilterCountry = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterCountry == null) {
        break missingId;
      }

      id = R.id.btnFilterGenre;
      TextView btnFilterGenre = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterGenre == null) {
        break missingId;
      }

      id = R.id.btnFilterYear;
      TextView btnFilterYear = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterYear == null) {
        break missingId;
      }

      id = R.id.btnHeroAddList;
      LinearLayout btnHeroAddList = ViewBindings.findChildViewById(rootView, id);
      if (btnHeroAddList == null) {
        break missingId;
      }

      id = R.id.btnHeroWatchNow;
      LinearLayout btnHeroWatchNow = ViewBindings.findChildViewById(rootView, id);
      if (btnHeroWatchNow == null) {
        break missingId;
      }

      id = R.id.btnNavBottomHome;
      LinearLayout btnNavBottomHome = ViewBindings.findChildViewById(rootView, id);
      if (btnNavBottomHome == null) {
        break missingId;
      }

      id = R.id.btnNavBottomMovies;
      LinearLayout btnNavBottomMovies = ViewBindings.findChildViewById(rootView, id);
      if (btnNavBottomMovies == null) {
        break missingId;
      }

      id = R.id.btnNavBottomMyList;
      LinearLayout btnNavBottomMyList = ViewBindings.findChildViewById(rootView, id);
      if (btnNavBottomMyList == null) {
        break missingId;
      }

      id = R.id.btnNavBottomSeries;
      LinearLayout btnNavBottomSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnNavBottomSeries == null) {
        break missingId;
      }

      // Lookups run in alphabetical order of the field names, and only the first missing view is
      // reported. For example, if both btnNextPage and tvGridTitle are absent, the break here ends
      // the block and the message names btnNextPage alone.
      id = R.id.btnNextPage;
      TextView btnNextPage = ViewBindings.findChildViewById(rootView, id);
      if (btnNextPage == null) {
        break missingId;
      }

      id = R.id.btnPrevPage;
      TextView btnPrevPage = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevPage == null) {
        break missingId;
      }

      id = R.id.btnSeeAllContinue;
      TextView btnSeeAllContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnSeeAllContinue == null) {
        break missingId;
      }

      id = R.id.btnSeeAllSeries;
      TextView btnSeeAllSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnSeeAllSeries == null) {
        break missingId;
      }

      id = R.id.btnSeeAllTrending;
      TextView btnSeeAllTrending = ViewBindings.findChildViewById(rootView, id);
      if (btnSeeAllTrending == null) {
        break missingId;
      }

      id = R.id.btnToggleSearch;
      ImageView btnToggleSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleSearch == null) {
        break missingId;
      }

      id = R.id.btnUserAvatar;
      FrameLayout btnUserAvatar = ViewBindings.findChildViewById(rootView, id);
      if (btnUserAvatar == null) {
        break missingId;
      }

      // The five dot lookups use View as the local type, so any view class at these ids passes the
      // cast. Only presence is checked.
      id = R.id.dotHero0;
      View dotHero0 = ViewBindings.findChildViewById(rootView, id);
      if (dotHero0 == null) {
        break missingId;
      }

      id = R.id.dotHero1;
      View dotHero1 = ViewBindings.findChildViewById(rootView, id);
      if (dotHero1 == null) {
        break missingId;
      }

      id = R.id.dotHero2;
      View dotHero2 = ViewBindings.findChildViewById(rootView, id);
      if (dotHero2 == null) {
        break missingId;
      }

      id = R.id.dotHero3;
      View dotHero3 = ViewBindings.findChildViewById(rootView, id);
      if (dotHero3 == null) {
        break missingId;
      }

      id = R.id.dotHero4;
      View dotHero4 = ViewBindings.findChildViewById(rootView, id);
      if (dotHero4 == null) {
        break missingId;
      }

      // Here the cast needs an EditText, which is stricter than the TextView lookups above.
      id = R.id.etCinemaSearch;
      EditText etCinemaSearch = ViewBindings.findChildViewById(rootView, id);
      if (etCinemaSearch == null) {
        break missingId;
      }

      id = R.id.ivHeroBackdrop;
      ImageView ivHeroBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (ivHeroBackdrop == null) {
        break missingId;
      }

      id = R.id.ivNavHome;
      ImageView ivNavHome = ViewBindings.findChildViewById(rootView, id);
      if (ivNavHome == null) {
        break missingId;
      }

      id = R.id.ivNavMovies;
      ImageView ivNavMovies = ViewBindings.findChildViewById(rootView, id);
      if (ivNavMovies == null) {
        break missingId;
      }

      id = R.id.ivNavMyList;
      ImageView ivNavMyList = ViewBindings.findChildViewById(rootView, id);
      if (ivNavMyList == null) {
        break missingId;
      }

      id = R.id.ivNavSeries;
      ImageView ivNavSeries = ViewBindings.findChildViewById(rootView, id);
      if (ivNavSeries == null) {
        break missingId;
      }

      id = R.id.layoutBottomNav;
      LinearLayout layoutBottomNav = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottomNav == null) {
        break missingId;
      }

      // A second RelativeLayout besides the root. Its lookup is separate from the cast of the
      // root, which happens only when the binding is built.
      id = R.id.layoutCinemaHeader;
      RelativeLayout layoutCinemaHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutCinemaHeader == null) {
        break missingId;
      }

      id = R.id.layoutDropdownFiltersBar;
      LinearLayout layoutDropdownFiltersBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutDropdownFiltersBar == null) {
        break missingId;
      }

      // The found view must be an androidx CardView or a subclass for the cast to succeed.
      id = R.id.layoutHeroBanner;
      CardView layoutHeroBanner = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeroBanner == null) {
        break missingId;
      }

      id = R.id.layoutPaginationBar;
      LinearLayout layoutPaginationBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutPaginationBar == null) {
        break missingId;
      }

      id = R.id.layoutSearchInputContainer;
      LinearLayout layoutSearchInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutSearchInputContainer == null) {
        break missingId;
      }

      id = R.id.layoutSectionContinue;
      LinearLayout layoutSectionContinue = ViewBindings.findChildViewById(rootView, id);
      if (layoutSectionContinue == null) {
        break missingId;
      }

      id = R.id.layoutSectionGrid;
      LinearLayout layoutSectionGrid = ViewBindings.findChildViewById(rootView, id);
      if (layoutSectionGrid == null) {
        break missingId;
      }

      id = R.id.layoutSectionSeries;
      LinearLayout layoutSectionSeries = ViewBindings.findChildViewById(rootView, id);
      if (layoutSectionSeries == null) {
        break missingId;
      }

      id = R.id.layoutSectionTrending;
      LinearLayout layoutSectionTrending = ViewBindings.findChildViewById(rootView, id);
      if (layoutSectionTrending == null) {
        break missingId;
      }

      id = R.id.pbCinemaLoading;
      ProgressBar pbCinemaLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbCinemaLoading == null) {
        break missingId;
      }

      // The four RecyclerView lookups start here. Each one is checked by itself, so a layout that
      // keeps three of them still fails at the first one that is missing.
      id = R.id.rvCinemaGrid;
      RecyclerView rvCinemaGrid = ViewBindings.findChildViewById(rootView, id);
      if (rvCinemaGrid == null) {
        break missingId;
      }

      id = R.id.rvContinueWatching;
      RecyclerView rvContinueWatching = ViewBindings.findChildViewById(rootView, id);
      if (rvContinueWatching == null) {
        break missingId;
      }

      id = R.id.rvPopularTvSeries;
      RecyclerView rvPopularTvSeries = ViewBindings.findChildViewById(rootView, id);
      if (rvPopularTvSeries == null) {
        break missingId;
      }

      id = R.id.rvTrendingNow;
      RecyclerView rvTrendingNow = ViewBindings.findChildViewById(rootView, id);
      if (rvTrendingNow == null) {
        break missingId;
      }

      // Must be the androidx NestedScrollView class or a subclass, matching the field type.
      id = R.id.scrollCinemaContent;
      NestedScrollView scrollCinemaContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollCinemaContent == null) {
        break missingId;
      }

      id = R.id.tvGridTitle;
      TextView tvGridTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGridTitle == null) {
        break missingId;
      }

      id = R.id.tvHeroRatingTag;
      TextView tvHeroRatingTag = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroRatingTag == null) {
        break missingId;
      }

      id = R.id.tvHeroSubtitle;
      TextView tvHeroSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroSubtitle == null) {
        break missingId;
      }

      id = R.id.tvHeroTag;
      TextView tvHeroTag = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroTag == null) {
        break missingId;
      }

      id = R.id.tvHeroTitle;
      TextView tvHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroTitle == null) {
        break missingId;
      }

      id = R.id.tvNavHome;
      TextView tvNavHome = ViewBindings.findChildViewById(rootView, id);
      if (tvNavHome == null) {
        break missingId;
      }

      id = R.id.tvNavMovies;
      TextView tvNavMovies = ViewBindings.findChildViewById(rootView, id);
      if (tvNavMovies == null) {
        break missingId;
      }

      id = R.id.tvNavMyList;
      TextView tvNavMyList = ViewBindings.findChildViewById(rootView, id);
      if (tvNavMyList == null) {
        break missingId;
      }

      id = R.id.tvNavSeries;
      TextView tvNavSeries = ViewBindings.findChildViewById(rootView, id);
      if (tvNavSeries == null) {
        break missingId;
      }

      id = R.id.tvPageIndicator;
      TextView tvPageIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvPageIndicator == null) {
        break missingId;
      }

      id = R.id.tvTrendingTitle;
      TextView tvTrendingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTrendingTitle == null) {
        break missingId;
      }

      // Last of the 56 lookups. Getting past this check means every required view was found.
      id = R.id.viewStatusBarSpacer;
      View viewStatusBarSpacer = ViewBindings.findChildViewById(rootView, id);
      if (viewStatusBarSpacer == null) {
        break missingId;
      }

      // The cast of rootView to RelativeLayout happens only here, after all lookups. A root of
      // another class finds all its children and then throws ClassCastException instead of
      // returning.
      return new ActivityCinemaBinding((RelativeLayout) rootView, btnBackToKaraoke, btnFilterCountry,
          btnFilterGenre, btnFilterYear, btnHeroAddList, btnHeroWatchNow, btnNavBottomHome,
          btnNavBottomMovies, btnNavBottomMyList, btnNavBottomSeries, btnNextPage, btnPrevPage,
          btnSeeAllContinue, btnSeeAllSeries, btnSeeAllTrending, btnToggleSearch, btnUserAvatar,
          dotHero0, dotHero1, dotHero2, dotHero3, dotHero4, etCinemaSearch, ivHeroBackdrop,
          ivNavHome, ivNavMovies, ivNavMyList, ivNavSeries, layoutBottomNav, layoutCinemaHeader,
          layoutDropdownFiltersBar, layoutHeroBanner, layoutPaginationBar,
          layoutSearchInputContainer, layoutSectionContinue, layoutSectionGrid, layoutSectionSeries,
          layoutSectionTrending, pbCinemaLoading, rvCinemaGrid, rvContinueWatching,
          rvPopularTvSeries, rvTrendingNow, scrollCinemaContent, tvGridTitle, tvHeroRatingTag,
          tvHeroSubtitle, tvHeroTag, tvHeroTitle, tvNavHome, tvNavMovies, tvNavMyList, tvNavSeries,
          tvPageIndicator, tvTrendingTitle, viewStatusBarSpacer);
    }
    // Reached only through a break, so id holds the last id assigned before that break.
    // getResourceName returns the full package:type/entry form of it.
    String missingId = rootView.getResources().getResourceName(id);
    // The message uses the resource name, not the raw int, so a missing btnPrevPage reads as
    // "Missing required view with ID: com.selrovo.app:id/btnPrevPage". The caller gets no partial
    // binding; no instance is built when any view is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
