/*
 * Binds the views of the activity_main layout, the home screen, into typed fields, including a
 * nested binding for the view with id settingsContent. The two inflate overloads produce the root
 * view and hand it to bind. bind resolves each required id in a fixed order and either aborts at
 * the first missing one with a NullPointerException naming it, or passes every view to the private
 * constructor. The settings view is resolved as a plain View and then wrapped by
 * ViewSettingsBinding.bind, so its own children are checked by that class rather than here.
 */
package com.obmetor.kuditcompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.obmetor.kuditcompanion.R;

/**
 * View binding for the Home layout.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Returned by getRoot. The constructor receives it already cast to ConstraintLayout, so the
     * cast in bind decides whether a given layout can be bound at all.
     */
    private final ConstraintLayout rootView;
    public final MaterialCardView alarmCard;
    public final TextView alarmFeatureSubtitle;
    public final TextView batteryText;
    public final BottomNavigationView bottomNavigation;
    public final FrameLayout bottomNavigationContainer;
    public final MaterialCardView calendarCard;
    public final MaterialButton connectButton;
    public final TextView connectionMetric;
    public final ScrollView contentScroll;
    public final MaterialCardView deviceCard;
    public final TextView deviceText;
    public final MaterialButton disconnectButton;
    public final GridLayout featureGrid;
    /**
     * Held only as a reference; the binding sets no listener on it, so any refresh behaviour comes
     * from whoever uses this binding.
     */
    public final SwipeRefreshLayout homeRefresh;
    public final TextView lastSyncText;
    public final TextView logText;
    /**
     * A TextView rather than a switch, so it carries no checked state of its own; any toggling has
     * to be tracked by the caller.
     */
    public final TextView logToggle;
    public final MaterialCardView navigationCard;
    public final TextView navigationFeatureSubtitle;
    public final TextView noteFeatureSubtitle;
    public final MaterialCardView notesCard;
    public final TextView pageSubtitle;
    public final TextView pageTitle;
    public final TextView rssiText;
    /**
     * Not a view but a second binding object, built over the view with id settingsContent. Through
     * it callers reach the views that ViewSettingsBinding binds inside that subtree.
     */
    public final ViewSettingsBinding settingsContent;
    public final TextView statusText;
    /**
     * Typed as MaterialCardView, not MaterialButton, because the id syncButton is found and
     * returned as a card. Code using it gets card methods, not button ones.
     */
    public final MaterialCardView syncButton;
    public final MaterialCardView weatherCard;

    /**
     * Private, so instances come only from bind, which calls it after every lookup returned
     * non-null. The argument order must match bind's final call exactly: many parameters share the
     * type TextView or MaterialCardView, so a swapped pair would still compile and bind the wrong
     * views.
     */
    private ActivityMainBinding(ConstraintLayout rootView, MaterialCardView alarmCard, TextView alarmFeatureSubtitle, TextView batteryText, BottomNavigationView bottomNavigation, FrameLayout bottomNavigationContainer, MaterialCardView calendarCard, MaterialButton connectButton, TextView connectionMetric, ScrollView contentScroll, MaterialCardView deviceCard, TextView deviceText, MaterialButton disconnectButton, GridLayout featureGrid, SwipeRefreshLayout homeRefresh, TextView lastSyncText, TextView logText, TextView logToggle, MaterialCardView navigationCard, TextView navigationFeatureSubtitle, TextView noteFeatureSubtitle, MaterialCardView notesCard, TextView pageSubtitle, TextView pageTitle, TextView rssiText, ViewSettingsBinding settingsContent, TextView statusText, MaterialCardView syncButton, MaterialCardView weatherCard) {
        this.rootView = rootView;
        this.alarmCard = alarmCard;
        this.alarmFeatureSubtitle = alarmFeatureSubtitle;
        this.batteryText = batteryText;
        this.bottomNavigation = bottomNavigation;
        this.bottomNavigationContainer = bottomNavigationContainer;
        this.calendarCard = calendarCard;
        this.connectButton = connectButton;
        this.connectionMetric = connectionMetric;
        this.contentScroll = contentScroll;
        this.deviceCard = deviceCard;
        this.deviceText = deviceText;
        this.disconnectButton = disconnectButton;
        this.featureGrid = featureGrid;
        this.homeRefresh = homeRefresh;
        this.lastSyncText = lastSyncText;
        this.logText = logText;
        this.logToggle = logToggle;
        this.navigationCard = navigationCard;
        this.navigationFeatureSubtitle = navigationFeatureSubtitle;
        this.noteFeatureSubtitle = noteFeatureSubtitle;
        this.notesCard = notesCard;
        this.pageSubtitle = pageSubtitle;
        this.pageTitle = pageTitle;
        this.rssiText = rssiText;
        this.settingsContent = settingsContent;
        this.statusText = statusText;
        this.syncButton = syncButton;
        this.weatherCard = weatherCard;
    }

    /**
     * Covariant override of ViewBinding.getRoot, so callers get the ConstraintLayout type without
     * casting.
     */
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Convenience form with no parent. The root is inflated detached, and layout attributes on its
     * root element have no container to build params for, so they are dropped.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates with attachToRoot false and adds the view itself afterwards. With
     * attachToRoot true the inflater would return parent rather than the new root, and bind would
     * search the wrong tree. With attachToParent true, a null parent throws at addView.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public static ActivityMainBinding bind(View rootView) {
        int id;
        // Every lookup writes its id before searching, so breaking out leaves id naming the first
        // view, in the order below, that was not found. For example, with alarmCard present but
        // alarmFeatureSubtitle absent, the message names alarmFeatureSubtitle and no later lookups
        // run.
        missingId: {
            id = R.id.alarmCard;
            MaterialCardView alarmCard = ViewBindings.findChildViewById(rootView, id);
            if (alarmCard == null) {
                break missingId;
            }
            id = R.id.alarmFeatureSubtitle;
            TextView alarmFeatureSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (alarmFeatureSubtitle == null) {
                break missingId;
            }
            id = R.id.batteryText;
            TextView batteryText = ViewBindings.findChildViewById(rootView, id);
            if (batteryText == null) {
                break missingId;
            }
            id = R.id.bottomNavigation;
            BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
            if (bottomNavigation == null) {
                break missingId;
            }
            id = R.id.bottomNavigationContainer;
            FrameLayout bottomNavigationContainer = ViewBindings.findChildViewById(rootView, id);
            if (bottomNavigationContainer == null) {
                break missingId;
            }
            id = R.id.calendarCard;
            MaterialCardView calendarCard = ViewBindings.findChildViewById(rootView, id);
            if (calendarCard == null) {
                break missingId;
            }
            id = R.id.connectButton;
            MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
            if (connectButton == null) {
                break missingId;
            }
            id = R.id.connectionMetric;
            TextView connectionMetric = ViewBindings.findChildViewById(rootView, id);
            if (connectionMetric == null) {
                break missingId;
            }
            id = R.id.contentScroll;
            ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
            if (contentScroll == null) {
                break missingId;
            }
            id = R.id.deviceCard;
            MaterialCardView deviceCard = ViewBindings.findChildViewById(rootView, id);
            if (deviceCard == null) {
                break missingId;
            }
            id = R.id.deviceText;
            TextView deviceText = ViewBindings.findChildViewById(rootView, id);
            if (deviceText == null) {
                break missingId;
            }
            id = R.id.disconnectButton;
            MaterialButton disconnectButton = ViewBindings.findChildViewById(rootView, id);
            if (disconnectButton == null) {
                break missingId;
            }
            id = R.id.featureGrid;
            GridLayout featureGrid = ViewBindings.findChildViewById(rootView, id);
            if (featureGrid == null) {
                break missingId;
            }
            id = R.id.homeRefresh;
            SwipeRefreshLayout homeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (homeRefresh == null) {
                break missingId;
            }
            id = R.id.lastSyncText;
            TextView lastSyncText = ViewBindings.findChildViewById(rootView, id);
            if (lastSyncText == null) {
                break missingId;
            }
            id = R.id.logText;
            TextView logText = ViewBindings.findChildViewById(rootView, id);
            if (logText == null) {
                break missingId;
            }
            id = R.id.logToggle;
            TextView logToggle = ViewBindings.findChildViewById(rootView, id);
            if (logToggle == null) {
                break missingId;
            }
            id = R.id.navigationCard;
            MaterialCardView navigationCard = ViewBindings.findChildViewById(rootView, id);
            if (navigationCard == null) {
                break missingId;
            }
            id = R.id.navigationFeatureSubtitle;
            TextView navigationFeatureSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (navigationFeatureSubtitle == null) {
                break missingId;
            }
            id = R.id.noteFeatureSubtitle;
            TextView noteFeatureSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (noteFeatureSubtitle == null) {
                break missingId;
            }
            id = R.id.notesCard;
            MaterialCardView notesCard = ViewBindings.findChildViewById(rootView, id);
            if (notesCard == null) {
                break missingId;
            }
            id = R.id.pageSubtitle;
            TextView pageSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (pageSubtitle == null) {
                break missingId;
            }
            id = R.id.pageTitle;
            TextView pageTitle = ViewBindings.findChildViewById(rootView, id);
            if (pageTitle == null) {
                break missingId;
            }
            id = R.id.rssiText;
            TextView rssiText = ViewBindings.findChildViewById(rootView, id);
            if (rssiText == null) {
                break missingId;
            }
            id = R.id.settingsContent;
            // Looked up as a plain View because the field holds a binding, not a view. A null here
            // breaks out with id still set to settingsContent, so the message names the container
            // rather than anything inside it.
            View settingsContentView = ViewBindings.findChildViewById(rootView, id);
            if (settingsContentView == null) {
                break missingId;
            }
            // Hands the check of the subtree's own children to ViewSettingsBinding.bind. Anything
            // that call throws leaves this method directly and never reaches the missingId
            // message. Because this step sits between two lookups, a failure here also skips the
            // statusText, syncButton and weatherCard checks.
            ViewSettingsBinding settingsContent = ViewSettingsBinding.bind(settingsContentView);
            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }
            id = R.id.syncButton;
            MaterialCardView syncButton = ViewBindings.findChildViewById(rootView, id);
            if (syncButton == null) {
                break missingId;
            }
            id = R.id.weatherCard;
            MaterialCardView weatherCard = ViewBindings.findChildViewById(rootView, id);
            if (weatherCard == null) {
                break missingId;
            }
            // Reached only when every lookup above returned non-null. The cast succeeds only if
            // the layout's root element is a ConstraintLayout; otherwise a ClassCastException
            // leaves bind instead of the NullPointerException below.
            return new ActivityMainBinding((ConstraintLayout) rootView, alarmCard, alarmFeatureSubtitle, batteryText, bottomNavigation, bottomNavigationContainer, calendarCard, connectButton, connectionMetric, contentScroll, deviceCard, deviceText, disconnectButton, featureGrid, homeRefresh, lastSyncText, logText, logToggle, navigationCard, navigationFeatureSubtitle, noteFeatureSubtitle, notesCard, pageSubtitle, pageTitle, rssiText, settingsContent, statusText, syncButton, weatherCard);
        }
        // Reached only by breaking out of missingId. getResourceName yields the package-qualified
        // form, for example "com.obmetor.kuditcompanion:id/weatherCard" when the last lookup
        // failed.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
