/*
 * Binds info_dialog, a LinearLayout with an image and a version text. inflate builds the layout
 * and hands the root to bind. bind returns a binding only after finding both children, and
 * otherwise throws naming the absent one. Callers then fill or read the two fields directly.
 */
package pt.xd.kitchendisplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pt.xd.kitchendisplay.R;

public final class InfoDialogBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ImageView manualImage;

  public final TextView versionText;

  private InfoDialogBinding(LinearLayout rootView, ImageView manualImage, TextView versionText) {
    this.rootView = rootView;
    this.manualImage = manualImage;
    this.versionText = versionText;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching, so the caller receives a detached root.
   */
  public static InfoDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static InfoDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Never attaches during inflation, so bind always sees the layout's own root. Attachment, if
    // requested, is done after with addView.
    View root = inflater.inflate(R.layout.info_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * manualImage is checked before versionText, so with both absent only manualImage is reported.
   * The root must be a LinearLayout or the cast throws.
   */
  public static InfoDialogBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.manualImage;
      ImageView manualImage = ViewBindings.findChildViewById(rootView, id);
      if (manualImage == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      return new InfoDialogBinding((LinearLayout) rootView, manualImage, versionText);
    }
    // id equals the ID searched last, which is the one that came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
