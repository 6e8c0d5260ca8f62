/*
 * Binds the views of the activity_alarms layout into typed fields, so callers reach them without
 * repeated lookups. Both inflate overloads end in bind. bind looks up each required id under the
 * root and stops at the first one not found, throwing with its name; otherwise it passes every
 * view to the private constructor. Because the constructor is private and bind calls it only after
 * every lookup succeeded, each public field of a returned instance refers to a found view.
 */
package com.obmetor.kuditcompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.obmetor.kuditcompanion.R;

/**
 * View binding for the Alarms layout.
 */
public final class ActivityAlarmsBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot. bind casts the inflated root to ConstraintLayout,
     * so a layout whose root element is another type fails there with a ClassCastException.
     */
    private final ConstraintLayout rootView;
    public final MaterialButton addAlarmButton;
    public final LinearLayout alarmsContainer;
    public final TextView alarmsSummary;
    public final MaterialToolbar alarmsToolbar;
    public final TextView emptyAlarmsText;
    public final MaterialButton exactAlarmButton;
    public final TextView ringingAlarmText;
    public final MaterialCardView ringingCard;
    public final MaterialButton stopAlarmButton;

    private ActivityAlarmsBinding(ConstraintLayout rootView, MaterialButton addAlarmButton, LinearLayout alarmsContainer, TextView alarmsSummary, MaterialToolbar alarmsToolbar, TextView emptyAlarmsText, MaterialButton exactAlarmButton, TextView ringingAlarmText, MaterialCardView ringingCard, MaterialButton stopAlarmButton) {
        this.rootView = rootView;
        this.addAlarmButton = addAlarmButton;
        this.alarmsContainer = alarmsContainer;
        this.alarmsSummary = alarmsSummary;
        this.alarmsToolbar = alarmsToolbar;
        this.emptyAlarmsText = emptyAlarmsText;
        this.exactAlarmButton = exactAlarmButton;
        this.ringingAlarmText = ringingAlarmText;
        this.ringingCard = ringingCard;
        this.stopAlarmButton = stopAlarmButton;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is not
     * attached anywhere.
     */
    public static ActivityAlarmsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing parent to the inflater while attachToRoot is false lets it build layout params for
     * that parent without adding the view; the view is added by hand only when asked. When
     * attachToParent is true, parent must be non-null or addView throws.
     */
    public static ActivityAlarmsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.activity_alarms, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public static ActivityAlarmsBinding bind(View rootView) {
        int id;
        // Each lookup stores its id before searching, so after a break the variable holds the id
        // that was not found. The lookups run in the order below: with addAlarmButton present and
        // alarmsContainer absent, the message names alarmsContainer and the later lookups never
        // run.
        missingId: {
            id = R.id.addAlarmButton;
            MaterialButton addAlarmButton = ViewBindings.findChildViewById(rootView, id);
            if (addAlarmButton == null) {
                break missingId;
            }
            id = R.id.alarmsContainer;
            LinearLayout alarmsContainer = ViewBindings.findChildViewById(rootView, id);
            if (alarmsContainer == null) {
                break missingId;
            }
            id = R.id.alarmsSummary;
            TextView alarmsSummary = ViewBindings.findChildViewById(rootView, id);
            if (alarmsSummary == null) {
                break missingId;
            }
            id = R.id.alarmsToolbar;
            MaterialToolbar alarmsToolbar = ViewBindings.findChildViewById(rootView, id);
            if (alarmsToolbar == null) {
                break missingId;
            }
            id = R.id.emptyAlarmsText;
            TextView emptyAlarmsText = ViewBindings.findChildViewById(rootView, id);
            if (emptyAlarmsText == null) {
                break missingId;
            }
            id = R.id.exactAlarmButton;
            MaterialButton exactAlarmButton = ViewBindings.findChildViewById(rootView, id);
            if (exactAlarmButton == null) {
                break missingId;
            }
            id = R.id.ringingAlarmText;
            TextView ringingAlarmText = ViewBindings.findChildViewById(rootView, id);
            if (ringingAlarmText == null) {
                break missingId;
            }
            id = R.id.ringingCard;
            MaterialCardView ringingCard = ViewBindings.findChildViewById(rootView, id);
            if (ringingCard == null) {
                break missingId;
            }
            id = R.id.stopAlarmButton;
            MaterialButton stopAlarmButton = ViewBindings.findChildViewById(rootView, id);
            if (stopAlarmButton == null) {
                break missingId;
            }
            return new ActivityAlarmsBinding((ConstraintLayout) rootView, addAlarmButton, alarmsContainer, alarmsSummary, alarmsToolbar, emptyAlarmsText, exactAlarmButton, ringingAlarmText, ringingCard, stopAlarmButton);
        }
        // Reached only by a break out of missingId. getResourceName turns the int left in id into
        // its package-qualified resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
