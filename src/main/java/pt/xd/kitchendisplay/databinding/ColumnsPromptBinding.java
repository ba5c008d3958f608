/*
 * Wraps the views of the columns_prompt layout so callers get its grid, container, seek bar and
 * label as typed fields instead of looking them up by ID. The inflate methods build the layout and
 * pass its root to bind. bind resolves every required child once and returns a binding, or throws
 * if any child is absent. The fields are fixed at construction and point at the same view objects
 * the layout holds.
 */
package pt.xd.kitchendisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pt.xd.kitchendisplay.R;

public final class ColumnsPromptBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final GridView gridView;

  public final LinearLayout linearLayout1;

  public final SeekBar seekbar;

  public final TextView tableLabel;

  private ColumnsPromptBinding(
      RelativeLayout rootView,
      GridView gridView,
      LinearLayout linearLayout1,
      SeekBar seekbar,
      TextView tableLabel) {
    this.rootView = rootView;
    this.gridView = gridView;
    this.linearLayout1 = linearLayout1;
    this.seekbar = seekbar;
    this.tableLabel = tableLabel;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root is returned on its own and the caller must attach it.
   */
  public static ColumnsPromptBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ColumnsPromptBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the inflated root, not the parent, is what reaches bind.
    // Adding it by hand gives the same tree. Passing attachToParent as true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.columns_prompt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the children in a fixed order and stops at the first one not found. For example, if
   * both seekbar and tableLabel are missing, the message names seekbar. A root that is not a
   * RelativeLayout fails at the cast with ClassCastException.
   */
  public static ColumnsPromptBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.gridView;
      GridView gridView = ViewBindings.findChildViewById(rootView, id);
      if (gridView == null) {
        break missingId;
      }

      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = R.id.seekbar;
      SeekBar seekbar = ViewBindings.findChildViewById(rootView, id);
      if (seekbar == null) {
        break missingId;
      }

      id = R.id.tableLabel;
      TextView tableLabel = ViewBindings.findChildViewById(rootView, id);
      if (tableLabel == null) {
        break missingId;
      }

      return new ColumnsPromptBinding((RelativeLayout) rootView, gridView, linearLayout1, seekbar,
          tableLabel);
    }
    // id still holds the ID of the lookup that failed, because it is set before each search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
