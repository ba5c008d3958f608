/*
 * Binds filter_zones_dialog, whose root is a CoordinatorLayout holding two button containers, a
 * button row, a header and a list. The inflate methods always route through bind, which resolves
 * the five child views and throws on the first one not found. Besides getRoot, the binding exposes
 * the root again through the public root field. Both refer to the same object, so either can be
 * used to reach the dialog's top view.
 */
package pt.xd.kitchendisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pt.xd.kitchendisplay.R;

public final class FilterZonesDialogBinding implements ViewBinding {
  private final CoordinatorLayout rootView;

  /**
   * button1 and button3 are LinearLayout containers, not Button widgets, so click handling
   * attaches to the layout itself.
   */
  public final LinearLayout button1;

  public final LinearLayout button3;

  public final LinearLayout buttons;

  public final TextView headerText;

  public final RecyclerView recyclerView;

  /**
   * Holds the same view as rootView. It is not looked up by ID and cannot be missing.
   */
  public final CoordinatorLayout root;

  private FilterZonesDialogBinding(CoordinatorLayout rootView, LinearLayout button1,
      LinearLayout button3, LinearLayout buttons, TextView headerText, RecyclerView recyclerView,
      CoordinatorLayout root) {
    this.rootView = rootView;
    this.button1 = button1;
    this.button3 = button3;
    this.buttons = buttons;
    this.headerText = headerText;
    this.recyclerView = recyclerView;
    this.root = root;
  }

  @Override
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static FilterZonesDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FilterZonesDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflates unattached so the returned view is the layout root, then attaches only on request.
    // Requesting attachment with a null parent throws at addView.
    View root = inflater.inflate(R.layout.filter_zones_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order button1, button3, buttons, headerText, recyclerView. The first miss
   * jumps past the return, and id then names that view in the exception.
   */
  public static FilterZonesDialogBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.button1;
      LinearLayout button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button3;
      LinearLayout button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      id = R.id.buttons;
      LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.headerText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is cast rather than searched for, so this step adds no missing-ID case. A root of
      // another type throws ClassCastException.
      CoordinatorLayout root = (CoordinatorLayout) rootView;

      return new FilterZonesDialogBinding((CoordinatorLayout) rootView, button1, button3, buttons,
          headerText, recyclerView, root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
