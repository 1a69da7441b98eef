/*
 * Gives typed access to the login layout's views so callers need no id lookups of their own. Calls
 * run inflate, then bind, then the private constructor. inflate builds the tree from
 * R.layout.activity_login. bind searches that tree for each required child and stops at the first
 * one that is absent. The constructor only stores what bind found, so every instance has its root
 * and all eleven child fields set, each tied for good to the one tree it was bound to.
 */
package com.valvivik.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.valvivik.R;

public final class ActivityLoginBinding {
  /**
   * Typed as ConstraintLayout because bind casts the view it receives to that class; a tree whose
   * top view is another class throws ClassCastException, but only once every child lookup has
   * passed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public child field holds the view found under the id of the same name and refers into the
   * live tree, so changes made through it show in the displayed layout.
   */
  @NonNull
  public final Button btnLogin;

  @NonNull
  public final TextInputEditText editEmail;

  @NonNull
  public final TextInputEditText editPassword;

  @NonNull
  public final TextInputEditText editServer;

  @NonNull
  public final TextInputLayout layoutEmail;

  @NonNull
  public final TextInputLayout layoutPassword;

  @NonNull
  public final TextInputLayout layoutServer;

  @NonNull
  public final ProgressBar progressLogin;

  @NonNull
  public final TextView txtCreateAccount;

  @NonNull
  public final TextView txtError;

  @NonNull
  public final TextView txtTitle;

  /**
   * Does no checking of its own: bind has already rejected nulls, and being private it has no
   * other caller.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnLogin,
      @NonNull TextInputEditText editEmail, @NonNull TextInputEditText editPassword,
      @NonNull TextInputEditText editServer, @NonNull TextInputLayout layoutEmail,
      @NonNull TextInputLayout layoutPassword, @NonNull TextInputLayout layoutServer,
      @NonNull ProgressBar progressLogin, @NonNull TextView txtCreateAccount,
      @NonNull TextView txtError, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.editEmail = editEmail;
    this.editPassword = editPassword;
    this.editServer = editServer;
    this.layoutEmail = layoutEmail;
    this.layoutPassword = layoutPassword;
    this.layoutServer = layoutServer;
    this.progressLogin = progressLogin;
    this.txtCreateAccount = txtCreateAccount;
    this.txtError = txtError;
    this.txtTitle = txtTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false builds a detached tree whose root gets no layout params from any
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false matters here: with true, LayoutInflater returns the parent instead of the new root,
    // and bind would search and cast the wrong view. The parent still supplies the root's layout
    // params, and addView attaches the root afterwards. attachToParent true with a null parent
    // throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported in the exception below.
    int id;
    missingId: {
      // Example: if the layout lacks editPassword, btnLogin and editEmail are found, id becomes
      // R.id.editPassword, that lookup returns null, and the break skips every later lookup and
      // the constructor.
      id = R.id.btnLogin;
      // A view found under the right id but of another class throws ClassCastException here rather
      // than being reported as missing.
      Button btnLogin = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.editEmail;
      TextInputEditText editEmail = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (editEmail == null) {
        break missingId;
      }

      id = R.id.editPassword;
      TextInputEditText editPassword = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.editServer;
      TextInputEditText editServer = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (editServer == null) {
        break missingId;
      }

      id = R.id.layoutEmail;
      TextInputLayout layoutEmail = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutEmail == null) {
        break missingId;
      }

      id = R.id.layoutPassword;
      TextInputLayout layoutPassword = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutPassword == null) {
        break missingId;
      }

      id = R.id.layoutServer;
      TextInputLayout layoutServer = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutServer == null) {
        break missingId;
      }

      id = R.id.progressLogin;
      ProgressBar progressLogin = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressLogin == null) {
        break missingId;
      }

      id = R.id.txtCreateAccount;
      TextView txtCreateAccount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtCreateAccount == null) {
        break missingId;
      }

      id = R.id.txtError;
      TextView txtError = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtError == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      return new ActivityLoginBinding((ConstraintLayout) rootView, btnLogin, editEmail,
          editPassword, editServer, layoutEmail, layoutPassword, layoutServer, progressLogin,
          txtCreateAccount, txtError, txtTitle);
    }
    // getResourceName turns the numeric id into a name of the form package:id/editPassword for the
    // example above, so the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
