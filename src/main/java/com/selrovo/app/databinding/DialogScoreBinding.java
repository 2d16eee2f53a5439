/*
 * Holds typed references to the score dialog's root LinearLayout, its two buttons and its four
 * text views, so callers reach them without repeated lookups. Either inflate overload loads the
 * dialog_score layout and passes the view to bind, which finds each child by ID and builds the
 * instance through the private constructor. Callers that already have the view can call bind
 * directly. The references are fixed at construction, so one binding always points at one view
 * tree.
 */
package com.selrovo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selrovo.app.R;

/**
 * Binding ViewBinding para o layout `dialog_score.xml`.
 */
public final class DialogScoreBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatButton btnScoreNext;

    @NonNull
    public final AppCompatButton btnScoreReplay;

    @NonNull
    public final TextView tvScoreAutoNextHint;

    @NonNull
    public final TextView tvScoreBreakdown;

    @NonNull
    public final TextView tvScoreComment;

    @NonNull
    public final TextView tvScoreNumber;

    private DialogScoreBinding(
        @NonNull LinearLayout rootView,
        @NonNull AppCompatButton btnScoreNext,
        @NonNull AppCompatButton btnScoreReplay,
        @NonNull TextView tvScoreAutoNextHint,
        @NonNull TextView tvScoreBreakdown,
        @NonNull TextView tvScoreComment,
        @NonNull TextView tvScoreNumber
    ) {
        this.rootView = rootView;
        this.btnScoreNext = btnScoreNext;
        this.btnScoreReplay = btnScoreReplay;
        this.tvScoreAutoNextHint = tvScoreAutoNextHint;
        this.tvScoreBreakdown = tvScoreBreakdown;
        this.tvScoreComment = tvScoreComment;
        this.tvScoreNumber = tvScoreNumber;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root gets no layout parameters from a container and stays unattached.
     */
    @NonNull
    public static DialogScoreBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogScoreBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Passing parent while forcing attach to false lets the inflater build the root's layout
        // parameters from the parent without adding it; the add happens below, and only when
        // requested.
        View root = inflater.inflate(R.layout.dialog_score, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogScoreBinding bind(@NonNull View rootView) {
        // id holds the lookup in progress. When a lookup returns null, the labeled break leaves
        // with id still naming that view, so the message reports the first missing one: if
        // btnScoreNext is found but btnScoreReplay is not, it names btnScoreReplay.
        int id;
        missingId: {
        id = R.id.btnScoreNext;
        AppCompatButton btnScoreNext = ViewBindings.findChildViewById(rootView, id);
        if (btnScoreNext == null) break missingId;
        id = R.id.btnScoreReplay;
        AppCompatButton btnScoreReplay = ViewBindings.findChildViewById(rootView, id);
        if (btnScoreReplay == null) break missingId;
        id = R.id.tvScoreAutoNextHint;
        TextView tvScoreAutoNextHint = ViewBindings.findChildViewById(rootView, id);
        if (tvScoreAutoNextHint == null) break missingId;
        id = R.id.tvScoreBreakdown;
        TextView tvScoreBreakdown = ViewBindings.findChildViewById(rootView, id);
        if (tvScoreBreakdown == null) break missingId;
        id = R.id.tvScoreComment;
        TextView tvScoreComment = ViewBindings.findChildViewById(rootView, id);
        if (tvScoreComment == null) break missingId;
        id = R.id.tvScoreNumber;
        TextView tvScoreNumber = ViewBindings.findChildViewById(rootView, id);
        if (tvScoreNumber == null) break missingId;
        // The root is cast, not looked up, so a layout whose top element is not a LinearLayout
        // throws ClassCastException here instead of the missing-view error.
        return new DialogScoreBinding((LinearLayout) rootView, btnScoreNext, btnScoreReplay,
            tvScoreAutoNextHint, tvScoreBreakdown, tvScoreComment, tvScoreNumber);
        }
        // getResourceName turns the numeric ID into its package:type/name form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
