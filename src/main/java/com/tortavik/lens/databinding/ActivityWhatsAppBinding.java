/*
 * Inflates activity_whats_app, or wraps a view already made from it, and exposes its animation,
 * status text and three buttons as typed fields. Every path leads through bind, which looks up the
 * five children by id one after another and builds the binding only when all of them are present.
 * A missing child ends in a NullPointerException that names its resource, so callers never get a
 * partly filled binding.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortavik.lens.R;

/**
 * Typed views of R.layout.activity_whats_app: the animation, the status text and the Scan, Retry
 * and Back buttons.
 */
public final class ActivityWhatsAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView animation;

  @NonNull
  public final Button backToWhatsAppButton;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final Button scanButton;

  @NonNull
  public final TextView statusText;

  private ActivityWhatsAppBinding(@NonNull LinearLayout rootView, @NonNull ImageView animation,
      @NonNull Button backToWhatsAppButton, @NonNull Button retryButton, @NonNull Button scanButton,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.animation = animation;
    this.backToWhatsAppButton = backToWhatsAppButton;
    this.retryButton = retryButton;
    this.scanButton = scanButton;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWhatsAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWhatsAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent for its layout params, then added to it only on request; a null
    // parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.activity_whats_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWhatsAppBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order: animation, back, retry, scan, status. The first one that fails
    // breaks out with its id kept, so only that one is named.
    missingId: {
      id = R.id.animation;
      ImageView animation = ViewBindings.findChildViewById(rootView, id);
      if (animation == null) {
        break missingId;
      }

      id = R.id.back_to_whats_app_button;
      Button backToWhatsAppButton = ViewBindings.findChildViewById(rootView, id);
      if (backToWhatsAppButton == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.scan_button;
      Button scanButton = ViewBindings.findChildViewById(rootView, id);
      if (scanButton == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The root view must be a LinearLayout for this cast to succeed.
      return new ActivityWhatsAppBinding((LinearLayout) rootView, animation, backToWhatsAppButton,
          retryButton, scanButton, statusText);
    }
    // Turns the id into its full resource name, in package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
