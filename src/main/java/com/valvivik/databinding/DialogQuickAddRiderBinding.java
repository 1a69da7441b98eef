/*
 * Wraps the quick-add-rider dialog layout: inflate builds the view tree and passes its root to
 * bind, which finds the cancel button, the confirm button and the name field. Both paths end in
 * the private constructor, so a binding exists only after all three views were found.
 */
package com.valvivik.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.valvivik.R;

public final class DialogQuickAddRiderBinding {

  public final Button btnCancelAdd;

  public final Button btnConfirmAdd;

  public final TextInputEditText editNewRiderName;

  private final LinearLayout rootView;

  private DialogQuickAddRiderBinding(LinearLayout rootView, Button btnCancelAdd,
      Button btnConfirmAdd, TextInputEditText editNewRiderName) {
    this.rootView = rootView;
    this.btnCancelAdd = btnCancelAdd;
    this.btnConfirmAdd = btnConfirmAdd;
    this.editNewRiderName = editNewRiderName;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static DialogQuickAddRiderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogQuickAddRiderBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so parent here only supplies layout parameters; attaching is
    // done by addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_quick_add_rider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogQuickAddRiderBinding bind(View rootView) {
    int id;
    // Each lookup sets id first, so the first miss breaks out with id naming the absent view; if
    // btnConfirmAdd is missing, the exception text ends with its resource name and
    // editNewRiderName is never searched.
    missingId: {
      id = R.id.btnCancelAdd;
      Button btnCancelAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelAdd == null) {
        break missingId;
      }

      id = R.id.btnConfirmAdd;
      Button btnConfirmAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmAdd == null) {
        break missingId;
      }

      id = R.id.editNewRiderName;
      TextInputEditText editNewRiderName = ViewBindings.findChildViewById(rootView, id);
      if (editNewRiderName == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws ClassCastException.
      return new DialogQuickAddRiderBinding((LinearLayout) rootView, btnCancelAdd, btnConfirmAdd,
          editNewRiderName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
