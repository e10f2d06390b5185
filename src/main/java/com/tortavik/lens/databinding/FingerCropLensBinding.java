/*
 * Binds the finger-crop screen's layout, inflated from fragment_finger_crop_lens, to typed
 * references for its save control, two image views, the custom PaintCropView and its toolbar.
 * inflate creates the tree and delegates to bind. bind checks five required ids in order and
 * either builds the holder or throws with the first missing id's name.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.canhub.cropper.CropImageView;
import com.google.android.material.appbar.MaterialToolbar;
import com.tortavik.lens.R;
import com.tortavik.lens.customviews.fingercropview.PaintCropView;

public final class FingerCropLensBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ComposeView btnSave;

  /**
   * A CropImageView from the canhub cropper library, bound alongside the plain imageView and the
   * PaintCropView, so all three are reachable from one binding.
   */
  @NonNull
  public final CropImageView cropImageView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final PaintCropView paintCropView;

  @NonNull
  public final MaterialToolbar topAppBar;

  /**
   * Private; only bind() calls it, and only after every view was found.
   */
  private FingerCropLensBinding(@NonNull CoordinatorLayout rootView, @NonNull ComposeView btnSave,
      @NonNull CropImageView cropImageView, @NonNull ImageView imageView,
      @NonNull PaintCropView paintCropView, @NonNull MaterialToolbar topAppBar) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.cropImageView = cropImageView;
    this.imageView = imageView;
    this.paintCropView = paintCropView;
    this.topAppBar = topAppBar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FingerCropLensBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params while attachToRoot stays false; attaching happens just
    // below when requested.
    View root = inflater.inflate(R.layout.fragment_finger_crop_lens, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up btn_save, crop_image_view, imageView, paintCropView and top_app_bar in that order and
   * casts the root to CoordinatorLayout. If, say, paintCropView is absent, the first three
   * succeed, the break leaves id at R.id.paintCropView, and that name goes into the exception.
   */
  @NonNull
  public static FingerCropLensBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_save;
      ComposeView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.crop_image_view;
      CropImageView cropImageView = ViewBindings.findChildViewById(rootView, id);
      if (cropImageView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.paintCropView;
      PaintCropView paintCropView = ViewBindings.findChildViewById(rootView, id);
      if (paintCropView == null) {
        break missingId;
      }

      id = R.id.top_app_bar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      return new FingerCropLensBinding((CoordinatorLayout) rootView, btnSave, cropImageView,
          imageView, paintCropView, topAppBar);
    }
    // Resolves the failing id to its resource name for the message; control reaches here only
    // through a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
