/*
 * Wraps the pref_container layout: a RelativeLayout root holding a FrameLayout, a reset Button and
 * a Toolbar, stored in final fields. Both inflate overloads end in bind, which finds each child by
 * id and throws a NullPointerException naming the first id it cannot find.
 */
package com.calnorex.himp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calnorex.himp.R;

public final class PrefContainerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout prefs;

  @NonNull
  public final Button resetSettings;

  @NonNull
  public final Toolbar toolbar;

  private PrefContainerBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout prefs,
      @NonNull Button resetSettings, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.prefs = prefs;
    this.resetSettings = resetSettings;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrefContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrefContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching; when attachToParent is true, parent must be non-null for addView
    // below.
    View root = inflater.inflate(R.layout.pref_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrefContainerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run prefs, reset_settings, toolbar; on a miss, id holds the one that failed and the
    // code after the block names it.
    missingId: {
      id = R.id.prefs;
      FrameLayout prefs = ViewBindings.findChildViewById(rootView, id);
      if (prefs == null) {
        break missingId;
      }

      id = R.id.reset_settings;
      Button resetSettings = ViewBindings.findChildViewById(rootView, id);
      if (resetSettings == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so a layout with another root type fails with
      // ClassCastException.
      return new PrefContainerBinding((RelativeLayout) rootView, prefs, resetSettings, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
