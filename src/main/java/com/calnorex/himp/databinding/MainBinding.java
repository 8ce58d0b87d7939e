/*
 * Holds typed references to the views of the main layout, each found once by id. inflate creates
 * the layout, optionally adds it to a parent, and passes the root to bind. bind looks up each
 * required child in a fixed order and either builds the binding or throws, naming the first id it
 * could not find. getRoot returns the root ConstraintLayout, which is also exposed as the main
 * field.
 */
package com.calnorex.himp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calnorex.himp.R;

public final class MainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final Button buttonCreerCompte;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView himpStatusInfo;

  @NonNull
  public final TextView himpStatusInfoIp;

  @NonNull
  public final TextView labelBtnOpenAccount;

  /**
   * The root view itself, not a child; bind casts rootView into this field instead of searching
   * for it.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final SwitchCompat status;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final Button viewLog;

  private MainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appVersion,
      @NonNull Button buttonCreerCompte, @NonNull ConstraintLayout container,
      @NonNull TextView himpStatusInfo, @NonNull TextView himpStatusInfoIp,
      @NonNull TextView labelBtnOpenAccount, @NonNull ConstraintLayout main,
      @NonNull SwitchCompat status, @NonNull Toolbar toolbar, @NonNull ConstraintLayout topBar,
      @NonNull Button viewLog) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.buttonCreerCompte = buttonCreerCompte;
    this.container = container;
    this.himpStatusInfo = himpStatusInfo;
    this.himpStatusInfoIp = himpStatusInfoIp;
    this.labelBtnOpenAccount = labelBtnOpenAccount;
    this.main = main;
    this.status = status;
    this.toolbar = toolbar;
    this.topBar = topBar;
    this.viewLog = viewLog;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes in XML are not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the parent still supplies layout
    // params while addView below does the attaching; a null parent with attachToParent true fails
    // at addView.
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id just tried,
    // so the code after the block reports that exact view; the lookup order decides which absent
    // view is named when several are missing.
    missingId: {
      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.button_creer_compte;
      Button buttonCreerCompte = ViewBindings.findChildViewById(rootView, id);
      if (buttonCreerCompte == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.himp_status_info;
      TextView himpStatusInfo = ViewBindings.findChildViewById(rootView, id);
      if (himpStatusInfo == null) {
        break missingId;
      }

      id = R.id.himp_status_info_ip;
      TextView himpStatusInfoIp = ViewBindings.findChildViewById(rootView, id);
      if (himpStatusInfoIp == null) {
        break missingId;
      }

      id = R.id.label_btn_open_account;
      TextView labelBtnOpenAccount = ViewBindings.findChildViewById(rootView, id);
      if (labelBtnOpenAccount == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails here with ClassCastException, not with the
      // missing-view message.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.status;
      SwitchCompat status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The same R.id.view_log names a TextView in the view_log layout; lookups are limited to
      // rootView's tree, so each binding finds its own view.
      id = R.id.view_log;
      Button viewLog = ViewBindings.findChildViewById(rootView, id);
      if (viewLog == null) {
        break missingId;
      }

      // Reached only after every lookup above returned a view.
      return new MainBinding((ConstraintLayout) rootView, appVersion, buttonCreerCompte, container,
          himpStatusInfo, himpStatusInfoIp, labelBtnOpenAccount, main, status, toolbar, topBar,
          viewLog);
    }
    // Turns the numeric id into its resource name, e.g. "com.calnorex.himp:id/status", so the
    // message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means a caller never gets a binding with absent views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
