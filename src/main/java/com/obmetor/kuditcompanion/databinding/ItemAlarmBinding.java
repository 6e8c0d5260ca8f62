/*
 * Binds one alarm card's views to typed fields: the time, label and schedule texts, the enabled
 * switch, and the edit and delete buttons. inflate creates a card from the alarm item layout. It
 * can optionally add the card to a parent such as a list container, then delegates to bind. bind
 * resolves the six children one after another and stops at the first one missing. Callers then
 * read and write the card's widgets through the public final fields, and getRoot gives the card
 * itself for adding or removing. Because nothing is cached between calls, each inflate produces an
 * independent card and binding.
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
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.obmetor.kuditcompanion.R;

public final class ItemAlarmBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final SwitchMaterial alarmEnabledSwitch;

  @NonNull
  public final TextView alarmLabelText;

  @NonNull
  public final TextView alarmScheduleText;

  @NonNull
  public final TextView alarmTimeText;

  @NonNull
  public final MaterialButton deleteAlarmButton;

  @NonNull
  public final MaterialButton editAlarmButton;

  private ItemAlarmBinding(@NonNull MaterialCardView rootView,
      @NonNull SwitchMaterial alarmEnabledSwitch, @NonNull TextView alarmLabelText,
      @NonNull TextView alarmScheduleText, @NonNull TextView alarmTimeText,
      @NonNull MaterialButton deleteAlarmButton, @NonNull MaterialButton editAlarmButton) {
    this.rootView = rootView;
    this.alarmEnabledSwitch = alarmEnabledSwitch;
    this.alarmLabelText = alarmLabelText;
    this.alarmScheduleText = alarmScheduleText;
    this.alarmTimeText = alarmTimeText;
    this.deleteAlarmButton = deleteAlarmButton;
    this.editAlarmButton = editAlarmButton;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    // Returns the card view passed to bind, which is the view a caller adds to or removes from a
    // container.
    return rootView;
  }

  @NonNull
  public static ItemAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a card that is not in any view hierarchy yet; the caller must add getRoot()
    // somewhere for it to appear.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the card gets matching layout params; with attachToRoot false,
    // the inflater returns the card itself and does not attach it.
    View root = inflater.inflate(R.layout.item_alarm, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails at this call, so callers that attach must
      // supply a container.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlarmBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookups run in the order the fields are declared, and id is reassigned before each one so
    // the exit path below always reports the view that failed.
    missingId: {
      id = R.id.alarmEnabledSwitch;
      SwitchMaterial alarmEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (alarmEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.alarmLabelText;
      TextView alarmLabelText = ViewBindings.findChildViewById(rootView, id);
      if (alarmLabelText == null) {
        break missingId;
      }

      id = R.id.alarmScheduleText;
      TextView alarmScheduleText = ViewBindings.findChildViewById(rootView, id);
      if (alarmScheduleText == null) {
        break missingId;
      }

      id = R.id.alarmTimeText;
      TextView alarmTimeText = ViewBindings.findChildViewById(rootView, id);
      if (alarmTimeText == null) {
        break missingId;
      }

      id = R.id.deleteAlarmButton;
      MaterialButton deleteAlarmButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteAlarmButton == null) {
        break missingId;
      }

      id = R.id.editAlarmButton;
      MaterialButton editAlarmButton = ViewBindings.findChildViewById(rootView, id);
      if (editAlarmButton == null) {
        break missingId;
      }

      // The root must be a MaterialCardView for this cast to succeed; a different root type throws
      // ClassCastException even when every child exists.
      return new ItemAlarmBinding((MaterialCardView) rootView, alarmEnabledSwitch, alarmLabelText,
          alarmScheduleText, alarmTimeText, deleteAlarmButton, editAlarmButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If alarmScheduleText is missing, for instance, the switch and label were already found, id
    // equals R.id.alarmScheduleText, and the exception reads "Missing required view with ID: "
    // followed by its package:id/alarmScheduleText name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
