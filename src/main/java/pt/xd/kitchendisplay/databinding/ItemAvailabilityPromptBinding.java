/*
 * Binds item_availability_prompt: a Spinner and a label under a LinearLayout root. Both inflate
 * methods end in bind, which looks up the two children by ID. bind builds the binding only when
 * both children exist and throws otherwise. Callers read the selected availability and set the
 * label through the public fields.
 */
package pt.xd.kitchendisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pt.xd.kitchendisplay.R;

public final class ItemAvailabilityPromptBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Spinner availabilitySpinner;

  public final TextView typeLabel;

  private ItemAvailabilityPromptBinding(LinearLayout rootView, Spinner availabilitySpinner,
      TextView typeLabel) {
    this.rootView = rootView;
    this.availabilitySpinner = availabilitySpinner;
    this.typeLabel = typeLabel;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and without attaching.
   */
  public static ItemAvailabilityPromptBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemAvailabilityPromptBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The flag is kept from the inflater so the inflated root, not the parent, is bound. addView
    // below attaches it only when asked, and throws if parent is null.
    View root = inflater.inflate(R.layout.item_availability_prompt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * availabilitySpinner is searched first, then typeLabel. The first one not found ends the block
   * early, and its ID goes into the exception message.
   */
  public static ItemAvailabilityPromptBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.availabilitySpinner;
      Spinner availabilitySpinner = ViewBindings.findChildViewById(rootView, id);
      if (availabilitySpinner == null) {
        break missingId;
      }

      id = R.id.typeLabel;
      TextView typeLabel = ViewBindings.findChildViewById(rootView, id);
      if (typeLabel == null) {
        break missingId;
      }

      return new ItemAvailabilityPromptBinding((LinearLayout) rootView, availabilitySpinner,
          typeLabel);
    }
    // Reaching here means the labeled block was left by a break, because a full set of views
    // returns from inside it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
