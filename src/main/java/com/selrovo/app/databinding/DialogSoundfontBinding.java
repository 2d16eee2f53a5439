/*
 * Holds typed references to the soundfont dialog: apply, cancel and close buttons, a RecyclerView
 * with a loading bar and an empty-state text, labels for the active entry, and a download group
 * made of a layout, a progress bar and byte, percent and status texts. The inflate overloads load
 * the dialog_soundfont layout and hand the view to bind. bind resolves thirteen children by ID and
 * passes them with the root to the private constructor. The fields are final and public, so
 * callers read them directly for as long as the view tree lives.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

/**
 * Binding ViewBinding para o layout `dialog_soundfont.xml`.
 */
public final class DialogSoundfontBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnApplySoundFont;

    @NonNull
    public final Button btnCancelSoundFont;

    @NonNull
    public final Button btnCloseSoundFont;

    /**
     * This is a separate reference from pbSfDownload and the three download labels. Each is
     * resolved by its own ID, and bind does not check how they are nested.
     */
    @NonNull
    public final LinearLayout layoutSfProgress;

    @NonNull
    public final ProgressBar pbLoadingSoundFonts;

    @NonNull
    public final ProgressBar pbSfDownload;

    @NonNull
    public final RecyclerView rvSoundFonts;

    @NonNull
    public final TextView tvCurrentActiveSf;

    @NonNull
    public final TextView tvCurrentActiveSize;

    @NonNull
    public final TextView tvEmptySoundFonts;

    @NonNull
    public final TextView tvSfDownloadBytes;

    @NonNull
    public final TextView tvSfDownloadProgressPercent;

    @NonNull
    public final TextView tvSfDownloadStatus;

    /**
     * Arguments are positional and several share a type: three Buttons, two ProgressBars and six
     * TextViews. Swapping two of the same type in the call from bind compiles fine but silently
     * binds the wrong views.
     */
    private DialogSoundfontBinding(
        @NonNull LinearLayout rootView,
        @NonNull Button btnApplySoundFont,
        @NonNull Button btnCancelSoundFont,
        @NonNull Button btnCloseSoundFont,
        @NonNull LinearLayout layoutSfProgress,
        @NonNull ProgressBar pbLoadingSoundFonts,
        @NonNull ProgressBar pbSfDownload,
        @NonNull RecyclerView rvSoundFonts,
        @NonNull TextView tvCurrentActiveSf,
        @NonNull TextView tvCurrentActiveSize,
        @NonNull TextView tvEmptySoundFonts,
        @NonNull TextView tvSfDownloadBytes,
        @NonNull TextView tvSfDownloadProgressPercent,
        @NonNull TextView tvSfDownloadStatus
    ) {
        this.rootView = rootView;
        this.btnApplySoundFont = btnApplySoundFont;
        this.btnCancelSoundFont = btnCancelSoundFont;
        this.btnCloseSoundFont = btnCloseSoundFont;
        this.layoutSfProgress = layoutSfProgress;
        this.pbLoadingSoundFonts = pbLoadingSoundFonts;
        this.pbSfDownload = pbSfDownload;
        this.rvSoundFonts = rvSoundFonts;
        this.tvCurrentActiveSf = tvCurrentActiveSf;
        this.tvCurrentActiveSize = tvCurrentActiveSize;
        this.tvEmptySoundFonts = tvEmptySoundFonts;
        this.tvSfDownloadBytes = tvSfDownloadBytes;
        this.tvSfDownloadProgressPercent = tvSfDownloadProgressPercent;
        this.tvSfDownloadStatus = tvSfDownloadStatus;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogSoundfontBinding inflate(@NonNull LayoutInflater inflater) {
        // This passes a null parent and no attach, so the root receives no layout parameters from
        // a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSoundfontBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Giving the parent while keeping attach false builds the root's layout parameters from
        // that parent without adding the root to it. The root is added below only when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_soundfont, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogSoundfontBinding bind(@NonNull View rootView) {
        // id is set before each of the thirteen lookups and read only after the labeled break. If
        // the first twelve succeed and tvSfDownloadStatus is absent, the break exits with id equal
        // to that view's ID and the message names it. Lookup order decides which view is reported
        // when several are missing.
        int id;
        missingId: {
        id = R.id.btnApplySoundFont;
        Button btnApplySoundFont = ViewBindings.findChildViewById(rootView, id);
        if (btnApplySoundFont == null) break missingId;
        id = R.id.btnCancelSoundFont;
        Button btnCancelSoundFont = ViewBindings.findChildViewById(rootView, id);
        if (btnCancelSoundFont == null) break missingId;
        id = R.id.btnCloseSoundFont;
        Button btnCloseSoundFont = ViewBindings.findChildViewById(rootView, id);
        if (btnCloseSoundFont == null) break missingId;
        id = R.id.layoutSfProgress;
        LinearLayout layoutSfProgress = ViewBindings.findChildViewById(rootView, id);
        if (layoutSfProgress == null) break missingId;
        id = R.id.pbLoadingSoundFonts;
        ProgressBar pbLoadingSoundFonts = ViewBindings.findChildViewById(rootView, id);
        if (pbLoadingSoundFonts == null) break missingId;
        id = R.id.pbSfDownload;
        ProgressBar pbSfDownload = ViewBindings.findChildViewById(rootView, id);
        if (pbSfDownload == null) break missingId;
        id = R.id.rvSoundFonts;
        RecyclerView rvSoundFonts = ViewBindings.findChildViewById(rootView, id);
        if (rvSoundFonts == null) break missingId;
        id = R.id.tvCurrentActiveSf;
        TextView tvCurrentActiveSf = ViewBindings.findChildViewById(rootView, id);
        if (tvCurrentActiveSf == null) break missingId;
        id = R.id.tvCurrentActiveSize;
        TextView tvCurrentActiveSize = ViewBindings.findChildViewById(rootView, id);
        if (tvCurrentActiveSize == null) break missingId;
        id = R.id.tvEmptySoundFonts;
        TextView tvEmptySoundFonts = ViewBindings.findChildViewById(rootView, id);
        if (tvEmptySoundFonts == null) break missingId;
        id = R.id.tvSfDownloadBytes;
        TextView tvSfDownloadBytes = ViewBindings.findChildViewById(rootView, id);
        if (tvSfDownloadBytes == null) break missingId;
        id = R.id.tvSfDownloadProgressPercent;
        TextView tvSfDownloadProgressPercent = ViewBindings.findChildViewById(rootView, id);
        if (tvSfDownloadProgressPercent == null) break missingId;
        id = R.id.tvSfDownloadStatus;
        TextView tvSfDownloadStatus = ViewBindings.findChildViewById(rootView, id);
        if (tvSfDownloadStatus == null) break missingId;
        // The root itself is cast, not found by ID, so a root that is not a LinearLayout fails
        // with ClassCastException here, after every lookup has passed.
        return new DialogSoundfontBinding((LinearLayout) rootView, btnApplySoundFont,
            btnCancelSoundFont, btnCloseSoundFont, layoutSfProgress, pbLoadingSoundFonts,
            pbSfDownload, rvSoundFonts, tvCurrentActiveSf, tvCurrentActiveSize, tvEmptySoundFonts,
            tvSfDownloadBytes, tvSfDownloadProgressPercent, tvSfDownloadStatus);
        }
        // getResourceName gives the package:type/name form of the failing ID for the exception
        // text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
