/*
 * Binds the sync-status layout: inflate creates it and hands the root to bind, which finds the
 * sync icon and the status text and keeps them with the root LinearLayout.
 */
package com.valvivik.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvivik.R;

public final class ViewSyncStatusBinding {

  public final ImageView iconSync;

  public final TextView txtSyncStatus;

  private final LinearLayout rootView;

  private ViewSyncStatusBinding(LinearLayout rootView, ImageView iconSync, TextView txtSyncStatus) {
    this.rootView = rootView;
    this.iconSync = iconSync;
    this.txtSyncStatus = txtSyncStatus;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ViewSyncStatusBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ViewSyncStatusBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView below, so attachToParent true needs a non-null parent; the
    // parent given to the inflater only supplies layout parameters.
    View root = inflater.inflate(R.layout.view_sync_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ViewSyncStatusBinding bind(View rootView) {
    int id;
    // Lookups run icon first, then text; the first miss breaks out with id still set to that view,
    // and its resource name goes into the NullPointerException.
    missingId: {
      id = R.id.iconSync;
      ImageView iconSync = ViewBindings.findChildViewById(rootView, id);
      if (iconSync == null) {
        break missingId;
      }

      id = R.id.txtSyncStatus;
      TextView txtSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtSyncStatus == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ViewSyncStatusBinding((LinearLayout) rootView, iconSync, txtSyncStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
