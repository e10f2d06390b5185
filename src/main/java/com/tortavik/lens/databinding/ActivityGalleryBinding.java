/*
 * Inflates activity_gallery, or wraps a view already inflated from it, and exposes the overlay and
 * its indicator as typed fields. Both inflate overloads end in bind, which finds every required
 * child by id first and only then builds the binding, so its fields are never null.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.tortavik.lens.R;

/**
 * Typed views of R.layout.activity_gallery: the progress overlay and its indicator above the content
 * container (R.id.tortavik_lens_lyt_content).
 */
public final class ActivityGalleryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CircularProgressIndicator loadingIndicator;

  @NonNull
  public final FrameLayout progress;

  private ActivityGalleryBinding(@NonNull FrameLayout rootView,
      @NonNull CircularProgressIndicator loadingIndicator, @NonNull FrameLayout progress) {
    this.rootView = rootView;
    this.loadingIndicator = loadingIndicator;
    this.progress = progress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here; the root joins it only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGalleryBinding bind(@NonNull View rootView) {
    int id;
    // The loading indicator is looked up before the overlay; on a failed lookup, id keeps the
    // missing view's id for the error below.
    missingId: {
      id = R.id.loading_indicator;
      CircularProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.progress;
      FrameLayout progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // Casting the root to FrameLayout fails if the layout's root is another kind of view.
      return new ActivityGalleryBinding((FrameLayout) rootView, loadingIndicator, progress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
