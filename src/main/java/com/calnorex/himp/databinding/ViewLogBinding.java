/*
 * Typed view references for the view_log layout: the back, clear, reload and sendLog buttons, the
 * TextView that shows the log, an inner ConstraintLayout, and the root. inflate builds the layout
 * and hands the root to bind, which resolves each id in turn and throws naming the first one
 * absent. ViewLog looks up the same ids itself with findViewById, so this class is not on its
 * path.
 */
package com.calnorex.himp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calnorex.himp.R;

public final class ViewLogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button back;

  @NonNull
  public final Button clear;

  @NonNull
  public final ConstraintLayout constraintLayout;

  /**
   * The same object getRoot returns; bind assigns it from rootView rather than searching for it.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final Button reload;

  @NonNull
  public final Button sendLog;

  @NonNull
  public final TextView viewLog;

  private ViewLogBinding(@NonNull ConstraintLayout rootView, @NonNull Button back,
      @NonNull Button clear, @NonNull ConstraintLayout constraintLayout,
      @NonNull ConstraintLayout main, @NonNull Button reload, @NonNull Button sendLog,
      @NonNull TextView viewLog) {
    this.rootView = rootView;
    this.back = back;
    this.clear = clear;
    this.constraintLayout = constraintLayout;
    this.main = main;
    this.reload = reload;
    this.sendLog = sendLog;
    this.viewLog = viewLog;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching; when attachToParent is true, parent must be non-null for addView
    // below.
    View root = inflater.inflate(R.layout.view_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewLogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run back, clear, constraintLayout, reload, sendLog, view_log; id always holds the
    // one being tried, so a miss breaks out with the right id for the message.
    missingId: {
      id = R.id.back;
      Button back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.clear;
      Button clear = ViewBindings.findChildViewById(rootView, id);
      if (clear == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      // The root is taken as main directly instead of being searched for among its descendants; a
      // root of another type fails here with ClassCastException.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.reload;
      Button reload = ViewBindings.findChildViewById(rootView, id);
      if (reload == null) {
        break missingId;
      }

      id = R.id.sendLog;
      Button sendLog = ViewBindings.findChildViewById(rootView, id);
      if (sendLog == null) {
        break missingId;
      }

      // The TextView into which ViewLog writes the log text.
      id = R.id.view_log;
      TextView viewLog = ViewBindings.findChildViewById(rootView, id);
      if (viewLog == null) {
        break missingId;
      }

      return new ViewLogBinding((ConstraintLayout) rootView, back, clear, constraintLayout, main,
          reload, sendLog, viewLog);
    }
    // Turns the numeric id into its resource name so the exception states which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
