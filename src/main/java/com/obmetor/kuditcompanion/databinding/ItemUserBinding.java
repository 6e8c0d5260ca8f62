/*
 * Binds one user card's views to typed fields: the name text, the active badge, and the activate,
 * edit and delete buttons. inflate creates a card from the user item layout, attaches it to a
 * parent if asked, and returns bind applied to that card. bind finds the five children in
 * declaration order. It fails fast with a NullPointerException naming the first missing id, so a
 * returned binding never has a null field. The card root stays reachable through getRoot for
 * placing the row in a container.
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

public final class ItemUserBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton activateUserButton;

  @NonNull
  public final MaterialButton deleteUserButton;

  @NonNull
  public final MaterialButton editUserButton;

  @NonNull
  public final TextView userActiveBadge;

  @NonNull
  public final TextView userNameText;

  private ItemUserBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton activateUserButton, @NonNull MaterialButton deleteUserButton,
      @NonNull MaterialButton editUserButton, @NonNull TextView userActiveBadge,
      @NonNull TextView userNameText) {
    this.rootView = rootView;
    this.activateUserButton = activateUserButton;
    this.deleteUserButton = deleteUserButton;
    this.editUserButton = editUserButton;
    this.userActiveBadge = userActiveBadge;
    this.userNameText = userNameText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    // Returns the card view received by bind, which is the view to add to a container.
    return rootView;
  }

  @NonNull
  public static ItemUserBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the card has no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false gives the card layout params for that parent
    // while still returning the card itself for bind.
    View root = inflater.inflate(R.layout.item_user, parent, false);
    if (attachToParent) {
      // Attaching happens only after inflation, and only when asked; a null parent here raises a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // id is updated before every lookup, so when a lookup returns null and the block exits, id
    // names that exact view.
    missingId: {
      id = R.id.activateUserButton;
      MaterialButton activateUserButton = ViewBindings.findChildViewById(rootView, id);
      if (activateUserButton == null) {
        break missingId;
      }

      id = R.id.deleteUserButton;
      MaterialButton deleteUserButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteUserButton == null) {
        break missingId;
      }

      id = R.id.editUserButton;
      MaterialButton editUserButton = ViewBindings.findChildViewById(rootView, id);
      if (editUserButton == null) {
        break missingId;
      }

      id = R.id.userActiveBadge;
      TextView userActiveBadge = ViewBindings.findChildViewById(rootView, id);
      if (userActiveBadge == null) {
        break missingId;
      }

      id = R.id.userNameText;
      TextView userNameText = ViewBindings.findChildViewById(rootView, id);
      if (userNameText == null) {
        break missingId;
      }

      // Casting requires a MaterialCardView root; a layout whose root is another view type throws
      // ClassCastException here.
      return new ItemUserBinding((MaterialCardView) rootView, activateUserButton, deleteUserButton,
          editUserButton, userActiveBadge, userNameText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, when activateUserButton is missing, the exit happens on the first lookup, none
    // of the other four are searched, and the message carries the package:id/activateUserButton
    // resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
