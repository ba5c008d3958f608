/*
 * Wraps the settings_activity layout: inflate creates the view tree with the parent's layout
 * params but unattached, adds it to the parent if asked, then bind finds the container and toolbar
 * children by id. bind throws as soon as either child is missing, so a broken layout fails here
 * rather than at later use.
 */
package pt.xd.kitchendisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pt.xd.kitchendisplay.R;

/**
 * Typed handles to the settings_activity layout. Both fields are non-null after bind.
 */
public final class SettingsActivityBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final FrameLayout container;

  public final Toolbar toolbar;

  private SettingsActivityBinding(LinearLayout rootView, FrameLayout container, Toolbar toolbar) {
    this.rootView = rootView;
    this.container = container;
    this.toolbar = toolbar;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static SettingsActivityBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SettingsActivityBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing false returns the layout root itself rather than the parent, which bind expects;
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.settings_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SettingsActivityBinding bind(View rootView) {
    int id;
    // Each failed lookup breaks out with id still set to that view, e.g. container found but
    // toolbar missing leaves R.id.toolbar for the message.
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new SettingsActivityBinding((LinearLayout) rootView, container, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
