/*
 * Gives typed access to the RecyclerView in the defaultview_fragment layout, whose root is a
 * LinearLayout. Both inflate methods end in bind. bind succeeds only when the list view is found
 * and otherwise throws, so a returned binding never holds a null field.
 */
package pt.xd.kitchendisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pt.xd.kitchendisplay.R;

public final class DefaultviewFragmentBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final RecyclerView recyclerView;

  private DefaultviewFragmentBinding(LinearLayout rootView, RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static DefaultviewFragmentBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DefaultviewFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching so that bind receives the layout's own root. The parent, if any,
    // is added to afterwards only when attachToParent is true. A true flag with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.defaultview_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The single lookup decides the outcome. If no view with the recyclerView ID is found, the
   * exception names that resource. A root that is not a LinearLayout fails at the cast.
   */
  public static DefaultviewFragmentBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new DefaultviewFragmentBinding((LinearLayout) rootView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
