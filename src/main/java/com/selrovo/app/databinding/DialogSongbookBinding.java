/*
 * Holds typed references to the songbook dialog's views: a search field with clear, rescan and
 * filter controls, a horizontal letter strip with its inner layout, the song RecyclerView, and
 * count, loading and title texts. Inflating loads the dialog_songbook layout and then delegates to
 * bind, which looks up all eleven children by ID in field order. The private constructor stores
 * them after every lookup has succeeded. A missing view stops binding with an exception that names
 * its resource.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

/**
 * Binding ViewBinding para o layout `dialog_songbook.xml`.
 */
public final class DialogSongbookBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * This is typed as TextView even though its name suggests a button. bind assigns the lookup to
     * that type, so the layout element must be a TextView or a subclass of it, or the assignment
     * throws ClassCastException.
     */
    @NonNull
    public final TextView btnClearSearch;

    @NonNull
    public final Button btnCloseSongbook;

    @NonNull
    public final TextView btnRescanSongs;

    @NonNull
    public final TextView btnSongFilterDropdown;

    @NonNull
    public final EditText etSongSearch;

    @NonNull
    public final HorizontalScrollView hsvLetters;

    /**
     * hsvLetters and layoutLetterFilters are found independently by their own IDs. bind requires
     * both but never checks whether one contains the other.
     */
    @NonNull
    public final LinearLayout layoutLetterFilters;

    @NonNull
    public final RecyclerView rvSongList;

    @NonNull
    public final TextView tvLoadingMore;

    @NonNull
    public final TextView tvSongCount;

    @NonNull
    public final TextView tvSongbookTitle;

    /**
     * Arguments are positional, and seven of them are TextViews. Swapping two of those in the call
     * from bind still compiles, but binds the wrong views.
     */
    private DialogSongbookBinding(
        @NonNull LinearLayout rootView,
        @NonNull TextView btnClearSearch,
        @NonNull Button btnCloseSongbook,
        @NonNull TextView btnRescanSongs,
        @NonNull TextView btnSongFilterDropdown,
        @NonNull EditText etSongSearch,
        @NonNull HorizontalScrollView hsvLetters,
        @NonNull LinearLayout layoutLetterFilters,
        @NonNull RecyclerView rvSongList,
        @NonNull TextView tvLoadingMore,
        @NonNull TextView tvSongCount,
        @NonNull TextView tvSongbookTitle
    ) {
        this.rootView = rootView;
        this.btnClearSearch = btnClearSearch;
        this.btnCloseSongbook = btnCloseSongbook;
        this.btnRescanSongs = btnRescanSongs;
        this.btnSongFilterDropdown = btnSongFilterDropdown;
        this.etSongSearch = etSongSearch;
        this.hsvLetters = hsvLetters;
        this.layoutLetterFilters = layoutLetterFilters;
        this.rvSongList = rvSongList;
        this.tvLoadingMore = tvLoadingMore;
        this.tvSongCount = tvSongCount;
        this.tvSongbookTitle = tvSongbookTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogSongbookBinding inflate(@NonNull LayoutInflater inflater) {
        // This is the same as calling the three-argument form with a null parent and no attach.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSongbookBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Giving the parent while keeping attach false sizes the root from the parent's layout
        // parameters without adding it. The explicit addView below runs only when attachToParent
        // is set.
        View root = inflater.inflate(R.layout.dialog_songbook, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogSongbookBinding bind(@NonNull View rootView) {
        // id is updated before each lookup, so when the labeled break fires it still holds the ID
        // that failed. Lookups run in declaration order, so with several views missing, only the
        // first in that order is reported; for example, a layout lacking both etSongSearch and
        // rvSongList reports etSongSearch.
        int id;
        missingId: {
        id = R.id.btnClearSearch;
        TextView btnClearSearch = ViewBindings.findChildViewById(rootView, id);
        if (btnClearSearch == null) break missingId;
        id = R.id.btnCloseSongbook;
        Button btnCloseSongbook = ViewBindings.findChildViewById(rootView, id);
        if (btnCloseSongbook == null) break missingId;
        id = R.id.btnRescanSongs;
        TextView btnRescanSongs = ViewBindings.findChildViewById(rootView, id);
        if (btnRescanSongs == null) break missingId;
        id = R.id.btnSongFilterDropdown;
        TextView btnSongFilterDropdown = ViewBindings.findChildViewById(rootView, id);
        if (btnSongFilterDropdown == null) break missingId;
        id = R.id.etSongSearch;
        EditText etSongSearch = ViewBindings.findChildViewById(rootView, id);
        if (etSongSearch == null) break missingId;
        id = R.id.hsvLetters;
        HorizontalScrollView hsvLetters = ViewBindings.findChildViewById(rootView, id);
        if (hsvLetters == null) break missingId;
        id = R.id.layoutLetterFilters;
        LinearLayout layoutLetterFilters = ViewBindings.findChildViewById(rootView, id);
        if (layoutLetterFilters == null) break missingId;
        id = R.id.rvSongList;
        RecyclerView rvSongList = ViewBindings.findChildViewById(rootView, id);
        if (rvSongList == null) break missingId;
        id = R.id.tvLoadingMore;
        TextView tvLoadingMore = ViewBindings.findChildViewById(rootView, id);
        if (tvLoadingMore == null) break missingId;
        id = R.id.tvSongCount;
        TextView tvSongCount = ViewBindings.findChildViewById(rootView, id);
        if (tvSongCount == null) break missingId;
        id = R.id.tvSongbookTitle;
        TextView tvSongbookTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvSongbookTitle == null) break missingId;
        // The root is cast rather than looked up, so a non-LinearLayout root throws
        // ClassCastException only after all eleven lookups succeed.
        return new DialogSongbookBinding((LinearLayout) rootView, btnClearSearch, btnCloseSongbook,
            btnRescanSongs, btnSongFilterDropdown, etSongSearch, hsvLetters, layoutLetterFilters,
            rvSongList, tvLoadingMore, tvSongCount, tvSongbookTitle);
        }
        // The numeric ID is converted to its package:type/name resource name so the message is
        // readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
