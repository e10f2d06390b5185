/*
 * Binds the long-receipt preview layout. bind looks up the preview image and its scroll container
 * by id inside a labeled block and throws, naming the failed id, if either is missing. The root
 * itself serves as stitchingContainer, so the binding holds three fields over two lookups.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortavik.lens.R;

/**
 * Typed views of R.layout.layout_stitching, the long-receipt preview panel. Bound to the root of
 * the include inside R.layout.fragment_capture.
 */
public final class LayoutStitchingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivPreviewStitching;

  @NonNull
  public final ScrollView rlPreviewStitching;

  /**
   * The same object as rootView; it has no lookup of its own.
   */
  @NonNull
  public final FrameLayout stitchingContainer;

  private LayoutStitchingBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivPreviewStitching, @NonNull ScrollView rlPreviewStitching, @NonNull FrameLayout stitchingContainer) {
    this.rootView = rootView;
    this.ivPreviewStitching = ivPreviewStitching;
    this.rlPreviewStitching = rlPreviewStitching;
    this.stitchingContainer = stitchingContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutStitchingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutStitchingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_stitching, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks iv_preview_stitching before rl_preview_stitching, so when both are missing the message
   * names iv_preview_stitching.
   */
  @NonNull
  public static LayoutStitchingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.iv_preview_stitching;
      // Searches below rootView only, so a root that itself carries iv_preview_stitching would not
      // match.
      ImageView ivPreviewStitching = ViewBindings.findChildViewById(rootView, id);
      if (ivPreviewStitching == null) {
        break missingId;
      }

      id = R.id.rl_preview_stitching;
      ScrollView rlPreviewStitching = ViewBindings.findChildViewById(rootView, id);
      if (rlPreviewStitching == null) {
        break missingId;
      }

      // Taken by cast rather than lookup because the container is the root. A root that is not a
      // FrameLayout throws ClassCastException here.
      FrameLayout stitchingContainer = (FrameLayout) rootView;

      return new LayoutStitchingBinding((FrameLayout) rootView, ivPreviewStitching, rlPreviewStitching, stitchingContainer);
    }
    // Reached only through a break. id still holds the id of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
