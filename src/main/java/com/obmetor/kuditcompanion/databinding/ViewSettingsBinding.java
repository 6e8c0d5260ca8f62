/*
 * Binds the settings view to typed fields: the active user name text, the user count text, the
 * container that holds user rows, and the add user button. The whole layout sits in a ScrollView
 * root. inflate builds the layout and optionally attaches it to a parent before bind resolves the
 * four children. bind returns a binding only if all four children are found, and otherwise throws
 * naming the first one missing.
 */
package com.obmetor.kuditcompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.obmetor.kuditcompanion.R;

public final class ViewSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView activeUserNameText;

  @NonNull
  public final MaterialButton addUserButton;

  @NonNull
  public final TextView userCountText;

  @NonNull
  public final LinearLayout usersContainer;

  private ViewSettingsBinding(@NonNull ScrollView rootView, @NonNull TextView activeUserNameText,
      @NonNull MaterialButton addUserButton, @NonNull TextView userCountText,
      @NonNull LinearLayout usersContainer) {
    this.rootView = rootView;
    this.activeUserNameText = activeUserNameText;
    this.addUserButton = addUserButton;
    this.userCountText = userCountText;
    this.usersContainer = usersContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView passed to bind, the outermost view of this layout.
    return rootView;
  }

  @NonNull
  public static ViewSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives the ScrollView, not the parent; the parent, if
    // any, only supplies layout params.
    View root = inflater.inflate(R.layout.view_settings, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.activeUserNameText;
      TextView activeUserNameText = ViewBindings.findChildViewById(rootView, id);
      if (activeUserNameText == null) {
        break missingId;
      }

      id = R.id.addUserButton;
      MaterialButton addUserButton = ViewBindings.findChildViewById(rootView, id);
      if (addUserButton == null) {
        break missingId;
      }

      id = R.id.userCountText;
      TextView userCountText = ViewBindings.findChildViewById(rootView, id);
      if (userCountText == null) {
        break missingId;
      }

      id = R.id.usersContainer;
      LinearLayout usersContainer = ViewBindings.findChildViewById(rootView, id);
      if (usersContainer == null) {
        break missingId;
      }

      // The root must be a ScrollView for this cast; otherwise ClassCastException is thrown.
      return new ViewSettingsBinding((ScrollView) rootView, activeUserNameText, addUserButton,
          userCountText, usersContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If usersContainer is missing, the three earlier lookups succeed, id is R.id.usersContainer,
    // and the message ends with its package:id/usersContainer name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
