/*
 * Binds the notes screen layout to typed fields for its toolbar, summary text, empty-state text,
 * note container and add button. Either inflate overload builds the view tree and passes its root
 * to bind. bind looks up each required child in a fixed order, then either returns a fully
 * populated binding or throws naming the first id it could not find. Every field is final and set
 * once in the private constructor, so an instance exists only when all five children were found.
 */
package com.obmetor.kuditcompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.obmetor.kuditcompanion.R;

public final class ActivityNotesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton addNoteButton;

  @NonNull
  public final TextView emptyNotesText;

  @NonNull
  public final LinearLayout notesContainer;

  @NonNull
  public final TextView notesSummary;

  @NonNull
  public final MaterialToolbar notesToolbar;

  private ActivityNotesBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton addNoteButton, @NonNull TextView emptyNotesText,
      @NonNull LinearLayout notesContainer, @NonNull TextView notesSummary,
      @NonNull MaterialToolbar notesToolbar) {
    this.rootView = rootView;
    this.addNoteButton = addNoteButton;
    this.emptyNotesText = emptyNotesText;
    this.notesContainer = notesContainer;
    this.notesSummary = notesSummary;
    this.notesToolbar = notesToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // The root is the same view bind received, and it is the view to hand to setContentView.
    return rootView;
  }

  @NonNull
  public static ActivityNotesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no parent-derived layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the call returns the inflated root rather than the parent; a
    // non-null parent here only supplies layout params.
    View root = inflater.inflate(R.layout.activity_notes, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNotesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.addNoteButton;
      MaterialButton addNoteButton = ViewBindings.findChildViewById(rootView, id);
      if (addNoteButton == null) {
        break missingId;
      }

      id = R.id.emptyNotesText;
      TextView emptyNotesText = ViewBindings.findChildViewById(rootView, id);
      if (emptyNotesText == null) {
        break missingId;
      }

      id = R.id.notesContainer;
      LinearLayout notesContainer = ViewBindings.findChildViewById(rootView, id);
      if (notesContainer == null) {
        break missingId;
      }

      id = R.id.notesSummary;
      TextView notesSummary = ViewBindings.findChildViewById(rootView, id);
      if (notesSummary == null) {
        break missingId;
      }

      id = R.id.notesToolbar;
      MaterialToolbar notesToolbar = ViewBindings.findChildViewById(rootView, id);
      if (notesToolbar == null) {
        break missingId;
      }

      // The cast requires the layout's root view to be a ConstraintLayout; any other root type
      // makes bind throw ClassCastException.
      return new ActivityNotesBinding((ConstraintLayout) rootView, addNoteButton, emptyNotesText,
          notesContainer, notesSummary, notesToolbar);
    }
    // For example, if notesSummary is absent, id still holds R.id.notesSummary, the message ends
    // with a resource name of the form package:id/notesSummary, and notesToolbar is never looked
    // up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
