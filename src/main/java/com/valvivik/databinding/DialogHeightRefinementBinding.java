/*
 * Gives typed access to the height dialog layout: a LinearLayout root with two buttons and a text
 * input below it. inflate builds the tree from R.layout.dialog_height_refinement and passes the
 * root to bind. bind looks up the three ids in order and throws on the first one absent, and the
 * private constructor only stores what it found.
 */
package com.valvivik.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvivik.R;

public final class DialogHeightRefinementBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnHeightCancel;

  @NonNull
  public final Button btnHeightSubmit;

  @NonNull
  public final EditText editHeightInput;

  private DialogHeightRefinementBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnHeightCancel, @NonNull Button btnHeightSubmit,
      @NonNull EditText editHeightInput) {
    this.rootView = rootView;
    this.btnHeightCancel = btnHeightCancel;
    this.btnHeightSubmit = btnHeightSubmit;
    this.editHeightInput = editHeightInput;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHeightRefinementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHeightRefinementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the new root, which bind needs, rather than the parent;
    // attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.dialog_height_refinement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHeightRefinementBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported in the exception below.
    int id;
    missingId: {
      // Example: if editHeightInput is absent, both buttons are found, id ends as
      // R.id.editHeightInput, and the exception names it.
      id = R.id.btnHeightCancel;
      Button btnHeightCancel = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnHeightCancel == null) {
        break missingId;
      }

      id = R.id.btnHeightSubmit;
      Button btnHeightSubmit = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnHeightSubmit == null) {
        break missingId;
      }

      id = R.id.editHeightInput;
      EditText editHeightInput = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (editHeightInput == null) {
        break missingId;
      }

      // The root cast runs only after all three children are found; a root that is not a
      // LinearLayout throws ClassCastException here.
      return new DialogHeightRefinementBinding((LinearLayout) rootView, btnHeightCancel,
          btnHeightSubmit, editHeightInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
