/*
 * Binds the extrainfo_fragment layout: two lists and a title under a LinearLayout root. Callers
 * inflate through the static methods or wrap an existing tree with bind. bind checks each required
 * child in declaration order, and the binding exists only if all three are found. The public
 * fields are final references to views inside the returned root.
 */
package pt.xd.kitchendisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pt.xd.kitchendisplay.R;

public final class ExtrainfoFragmentBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final RecyclerView recyclerView;

  public final RecyclerView recyclerView2;

  public final TextView title;

  private ExtrainfoFragmentBinding(LinearLayout rootView, RecyclerView recyclerView,
      RecyclerView recyclerView2, TextView title) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.recyclerView2 = recyclerView2;
    this.title = title;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching.
   */
  public static ExtrainfoFragmentBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ExtrainfoFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is deliberately not forwarded to the inflater; the root is added by hand
    // below so that bind always gets the inflated view itself.
    View root = inflater.inflate(R.layout.extrainfo_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Order matters for the error: recyclerView is checked, then recyclerView2, then title. With
   * both lists missing, the exception names recyclerView.
   */
  public static ExtrainfoFragmentBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.recyclerView2;
      RecyclerView recyclerView2 = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView2 == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ExtrainfoFragmentBinding((LinearLayout) rootView, recyclerView, recyclerView2,
          title);
    }
    // getResourceName turns the failed ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
