/*
 * Binds one note card's views to typed fields: the title, content and updated texts, and the edit
 * and delete buttons. inflate builds a card from the note item layout, optionally adds it to a
 * parent, and hands the card to bind. bind checks the five required children in sequence. It
 * either builds the binding through the private constructor or throws an exception that names the
 * first absent id. A binding holds only references to views inside its card, so each inflated card
 * needs its own binding.
 */
package com.obmetor.kuditcompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.obmetor.kuditcompanion.R;

public final class ItemNoteBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton deleteNoteButton;

  @NonNull
  public final MaterialButton editNoteButton;

  @NonNull
  public final TextView noteContentText;

  @NonNull
  public final TextView noteTitleText;

  @NonNull
  public final TextView noteUpdatedText;

  private ItemNoteBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton deleteNoteButton, @NonNull MaterialButton editNoteButton,
      @NonNull TextView noteContentText, @NonNull TextView noteTitleText,
      @NonNull TextView noteUpdatedText) {
    this.rootView = rootView;
    this.deleteNoteButton = deleteNoteButton;
    this.editNoteButton = editNoteButton;
    this.noteContentText = noteContentText;
    this.noteTitleText = noteTitleText;
    this.noteUpdatedText = noteUpdatedText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    // Returns the card given to bind; removing this view from its container removes every bound
    // child with it.
    return rootView;
  }

  @NonNull
  public static ItemNoteBinding inflate(@NonNull LayoutInflater inflater) {
    // The card is returned detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the card as the return value, which bind needs, and
    // lets a given parent supply layout params.
    View root = inflater.inflate(R.layout.item_note, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since addView is invoked on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNoteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Each lookup may return null for an absent view, and the first null ends the block early,
    // skipping construction.
    missingId: {
      id = R.id.deleteNoteButton;
      MaterialButton deleteNoteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteNoteButton == null) {
        break missingId;
      }

      id = R.id.editNoteButton;
      MaterialButton editNoteButton = ViewBindings.findChildViewById(rootView, id);
      if (editNoteButton == null) {
        break missingId;
      }

      id = R.id.noteContentText;
      TextView noteContentText = ViewBindings.findChildViewById(rootView, id);
      if (noteContentText == null) {
        break missingId;
      }

      id = R.id.noteTitleText;
      TextView noteTitleText = ViewBindings.findChildViewById(rootView, id);
      if (noteTitleText == null) {
        break missingId;
      }

      id = R.id.noteUpdatedText;
      TextView noteUpdatedText = ViewBindings.findChildViewById(rootView, id);
      if (noteUpdatedText == null) {
        break missingId;
      }

      // This cast succeeds only if the layout's root is a MaterialCardView; otherwise
      // ClassCastException is thrown after all lookups pass.
      return new ItemNoteBinding((MaterialCardView) rootView, deleteNoteButton, editNoteButton,
          noteContentText, noteTitleText, noteUpdatedText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // With noteContentText missing, say, id is R.id.noteContentText when the block exits, and
    // getResourceName turns it into a package:id/noteContentText name for the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
