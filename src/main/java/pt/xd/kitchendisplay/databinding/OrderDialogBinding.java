/*
 * Binds order_dialog, whose CoordinatorLayout root holds three button containers, a button row,
 * texts for employee, order and table, and a list. inflate always inflates unattached, optionally
 * adds the root to the parent, then calls bind. bind resolves eight children by ID in a fixed
 * order and throws on the first one missing. It also casts the root into the extra root field. A
 * binding is returned only with every field set, and rootView and root are the same object.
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

public final class OrderDialogBinding implements ViewBinding {
  private final CoordinatorLayout rootView;

  /**
   * button1 to button3 are LinearLayout containers, so listeners go on the layouts.
   */
  public final LinearLayout button1;

  public final LinearLayout button2;

  public final LinearLayout button3;

  public final LinearLayout buttons;

  public final TextView employeeText;

  public final TextView orderText;

  public final RecyclerView recyclerView;

  /**
   * Same object as rootView. It is taken from the cast root, not from an ID lookup.
   */
  public final CoordinatorLayout root;

  public final TextView tableText;

  private OrderDialogBinding(CoordinatorLayout rootView, LinearLayout button1, LinearLayout button2,
      LinearLayout button3, LinearLayout buttons, TextView employeeText, TextView orderText,
      RecyclerView recyclerView, CoordinatorLayout root, TextView tableText) {
    this.rootView = rootView;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.buttons = buttons;
    this.employeeText = employeeText;
    this.orderText = orderText;
    this.recyclerView = recyclerView;
    this.root = root;
    this.tableText = tableText;
  }

  @Override
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static OrderDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static OrderDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing false keeps the inflater from returning the parent. The root is then added by hand
    // only when attachToParent is true, and a null parent with true throws.
    View root = inflater.inflate(R.layout.order_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run button1, button2, button3, buttons, employeeText, orderText, recyclerView, then
   * tableText. For example, if orderText and tableText are both missing, the exception names
   * orderText.
   */
  public static OrderDialogBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.button1;
      LinearLayout button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button2;
      LinearLayout button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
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

      id = R.id.employeeText;
      TextView employeeText = ViewBindings.findChildViewById(rootView, id);
      if (employeeText == null) {
        break missingId;
      }

      id = R.id.orderText;
      TextView orderText = ViewBindings.findChildViewById(rootView, id);
      if (orderText == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast sits between two lookups but cannot miss. It only throws ClassCastException when
      // the root is not a CoordinatorLayout.
      CoordinatorLayout root = (CoordinatorLayout) rootView;

      // tableText is the last child checked, so a missing table text is reported only when all
      // earlier views exist.
      id = R.id.tableText;
      TextView tableText = ViewBindings.findChildViewById(rootView, id);
      if (tableText == null) {
        break missingId;
      }

      return new OrderDialogBinding((CoordinatorLayout) rootView, button1, button2, button3, buttons,
          employeeText, orderText, recyclerView, root, tableText);
    }
    // id holds the failed lookup's ID, since each check assigns it before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
