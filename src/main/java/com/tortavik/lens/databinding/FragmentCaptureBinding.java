/*
 * Binds the camera screen's layout to typed final fields. Both inflate overloads build the tree
 * and pass its root to bind. bind looks up every required child by id in a fixed order inside a
 * labeled block. The first lookup that comes back null breaks out, and the id variable, still
 * holding that id, becomes the resource name in the exception. The nested bottom-controls view is
 * wrapped in its own LayoutBottomControlsBinding as soon as it is found. The private constructor
 * runs only after every lookup succeeds, so a returned binding never holds a null field.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortavik.lens.R;
import com.tortavik.lens.helpers.BoxCanvasView;

/**
 * Typed views of R.layout.fragment_capture, the camera screen. The stitching panel is included
 * without an id and bound on its own (LayoutStitchingBinding).
 */
public final class FragmentCaptureBinding implements ViewBinding {
  /**
   * The layout's top view. bind casts it to FrameLayout only at the very end, so a different root
   * class surfaces as ClassCastException after all children were found.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Any ProgressBar subclass under auto_capture_progress_bar binds; another view class fails the
   * cast in bind.
   */
  @NonNull
  public final ProgressBar autoCaptureProgressBar;

  /**
   * Not a view but a nested binding built from the view with id bottom_controls. Its getRoot
   * returns that same view.
   */
  @NonNull
  public final LayoutBottomControlsBinding bottomControls;

  /**
   * Typed as the app's BoxCanvasView, so the view under box_canvas must be that class or a
   * subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final BoxCanvasView boxCanvas;

  @NonNull
  public final TextView browseIcon;

  @NonNull
  public final ImageView cameraPreview;

  /**
   * Held as a plain View, so any view class under capture_button binds. Callers get only View
   * methods unless they cast.
   */
  @NonNull
  public final View captureButton;

  @NonNull
  public final ImageView closeButton;

  /**
   * Like captureButton, typed as plain View, so bind checks only that the id exists.
   */
  @NonNull
  public final View detectIndicator;

  /**
   * The androidx RecyclerView. This binding sets no adapter or layout manager on it, so the code
   * using the binding has to.
   */
  @NonNull
  public final RecyclerView documentTypesPicker;

  @NonNull
  public final FrameLayout flashButton;

  @NonNull
  public final FrameLayout flashButtonBackPreview;

  @NonNull
  public final FrameLayout frameBackPreview;

  @NonNull
  public final TextView galleryIcon;

  @NonNull
  public final FrameLayout galleryLayout;

  @NonNull
  public final FrameLayout galleryPreview;

  @NonNull
  public final ImageView galleryPreviewImage;

  @NonNull
  public final TextView hintCloseButton;

  @NonNull
  public final LinearLayout hintLayout;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final ImageView imageCircleBackPreview;

  @NonNull
  public final TextView infoButton;

  @NonNull
  public final ImageView longReceiptAnimation;

  @NonNull
  public final LinearLayout longReceiptGuide;

  /**
   * Button is stricter than the TextView used for most other controls here: a plain TextView under
   * long_receipt_guide_button fails the cast.
   */
  @NonNull
  public final Button longReceiptGuideButton;

  @NonNull
  public final LinearLayout lytLinearGreenBox;

  @NonNull
  public final TextView moreMenuButton;

  @NonNull
  public final TextView poweredBeTortavik;

  @NonNull
  public final FrameLayout processingLayout;

  @NonNull
  public final FrameLayout stitchCounterLayout;

  @NonNull
  public final TextView stitchCounterText;

  @NonNull
  public final TextView switchCameraButton;

  /**
   * ToggleButton keeps its own checked state. torchSwitchBackPreview and zoomToggle are separate
   * instances with separate state.
   */
  @NonNull
  public final ToggleButton torchSwitch;

  @NonNull
  public final ToggleButton torchSwitchBackPreview;

  @NonNull
  public final FrameLayout zoomLayout;

  @NonNull
  public final ToggleButton zoomToggle;

  /**
   * Only stores its arguments. All lookups and checks happen in bind, which calls this once, after
   * every view is found.
   */
  private FragmentCaptureBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar autoCaptureProgressBar, @NonNull LayoutBottomControlsBinding bottomControls, @NonNull BoxCanvasView boxCanvas, @NonNull TextView browseIcon, @NonNull ImageView cameraPreview, @NonNull View captureButton, @NonNull ImageView closeButton, @NonNull View detectIndicator, @NonNull RecyclerView documentTypesPicker, @NonNull FrameLayout flashButton, @NonNull FrameLayout flashButtonBackPreview, @NonNull FrameLayout frameBackPreview, @NonNull TextView galleryIcon, @NonNull FrameLayout galleryLayout, @NonNull FrameLayout galleryPreview, @NonNull ImageView galleryPreviewImage, @NonNull TextView hintCloseButton, @NonNull LinearLayout hintLayout, @NonNull TextView hintText, @NonNull ImageView imageCircleBackPreview, @NonNull TextView infoButton, @NonNull ImageView longReceiptAnimation, @NonNull LinearLayout longReceiptGuide, @NonNull Button longReceiptGuideButton, @NonNull LinearLayout lytLinearGreenBox, @NonNull TextView moreMenuButton, @NonNull TextView poweredBeTortavik, @NonNull FrameLayout processingLayout, @NonNull FrameLayout stitchCounterLayout, @NonNull TextView stitchCounterText, @NonNull TextView switchCameraButton, @NonNull ToggleButton torchSwitch, @NonNull ToggleButton torchSwitchBackPreview, @NonNull FrameLayout zoomLayout, @NonNull ToggleButton zoomToggle) {
    this.rootView = rootView;
    this.autoCaptureProgressBar = autoCaptureProgressBar;
    this.bottomControls = bottomControls;
    this.boxCanvas = boxCanvas;
    this.browseIcon = browseIcon;
    this.cameraPreview = cameraPreview;
    this.captureButton = captureButton;
    this.closeButton = closeButton;
    this.detectIndicator = detectIndicator;
    this.documentTypesPicker = documentTypesPicker;
    this.flashButton = flashButton;
    this.flashButtonBackPreview = flashButtonBackPreview;
    this.frameBackPreview = frameBackPreview;
    this.galleryIcon = galleryIcon;
    this.galleryLayout = galleryLayout;
    this.galleryPreview = galleryPreview;
    this.galleryPreviewImage = galleryPreviewImage;
    this.hintCloseButton = hintCloseButton;
    this.hintLayout = hintLayout;
    this.hintText = hintText;
    this.imageCircleBackPreview = imageCircleBackPreview;
    this.infoButton = infoButton;
    this.longReceiptAnimation = longReceiptAnimation;
    this.longReceiptGuide = longReceiptGuide;
    this.longReceiptGuideButton = longReceiptGuideButton;
    this.lytLinearGreenBox = lytLinearGreenBox;
    this.moreMenuButton = moreMenuButton;
    this.poweredBeTortavik = poweredBeTortavik;
    this.processingLayout = processingLayout;
    this.stitchCounterLayout = stitchCounterLayout;
    this.stitchCounterText = stitchCounterText;
    this.switchCameraButton = switchCameraButton;
    this.torchSwitch = torchSwitch;
    this.torchSwitchBackPreview = torchSwitchBackPreview;
    this.zoomLayout = zoomLayout;
    this.zoomToggle = zoomToggle;
  }

  /**
   * Returns the same FrameLayout that bind was given. Through ViewBinding, generic code reaches
   * the whole tree through it.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so layout attributes on the XML root are not resolved against any
    // container. Use the three-argument form when the parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while asking the inflater not to attach lets it build layout parameters for
    // that parent. Attaching follows by hand.
    View root = inflater.inflate(R.layout.fragment_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a child is missing the exception is thrown with the root
    // already added to the parent.
    return bind(root);
  }

  @NonNull
  public static FragmentCaptureBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. After a break it is the id that came back null,
    // which is why each step assigns it before searching.
    int id;
    // Any break skips the return and falls through to the exception, so views are checked strictly
    // in the order written. If both hint_text and zoom_toggle were missing, the message would name
    // hint_text, since it is searched first.
    missingId: {
      id = R.id.auto_capture_progress_bar;
      // ViewBindings.findChildViewById searches the children of rootView and their descendants,
      // not rootView itself. It returns null when rootView is not a ViewGroup, in which case this
      // first check already fails.
      ProgressBar autoCaptureProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (autoCaptureProgressBar == null) {
        break missingId;
      }

      id = R.id.bottom_controls;
      // Fetched as a plain View so the nested binding decides how to treat it.
      View bottomControlsView = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlsView == null) {
        break missingId;
      }
      // Bound at once. LayoutBottomControlsBinding.bind casts this view to FrameLayout, so a
      // different class under bottom_controls throws ClassCastException instead of the
      // missing-view message.
      LayoutBottomControlsBinding bottomControls = LayoutBottomControlsBinding.bind(bottomControlsView);

      id = R.id.box_canvas;
      BoxCanvasView boxCanvas = ViewBindings.findChildViewById(rootView, id);
      if (boxCanvas == null) {
        break missingId;
      }

      id = R.id.browse_icon;
      TextView browseIcon = ViewBindings.findChildViewById(rootView, id);
      if (browseIcon == null) {
        break missingId;
      }

      id = R.id.camera_preview;
      ImageView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.capture_button;
      // No narrower type is asked for, so this check only tests that capture_button exists.
      View captureButton = ViewBindings.findChildViewById(rootView, id);
      if (captureButton == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.detect_indicator;
      View detectIndicator = ViewBindings.findChildViewById(rootView, id);
      if (detectIndicator == null) {
        break missingId;
      }

      id = R.id.document_types_picker;
      RecyclerView documentTypesPicker = ViewBindings.findChildViewById(rootView, id);
      if (documentTypesPicker == null) {
        break missingId;
      }

      id = R.id.flash_button;
      FrameLayout flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.flash_button_back_preview;
      FrameLayout flashButtonBackPreview = ViewBindings.findChildViewById(rootView, id);
      if (flashButtonBackPreview == null) {
        break missingId;
      }

      id = R.id.frame_back_preview;
      FrameLayout frameBackPreview = ViewBindings.findChildViewById(rootView, id);
      if (frameBackPreview == null) {
        break missingId;
      }

      id = R.id.gallery_icon;
      TextView galleryIcon = ViewBindings.findChildViewById(rootView, id);
      if (galleryIcon == null) {
        break missingId;
      }

      id = R.id.gallery_layout;
      FrameLayout galleryLayout = ViewBindings.findChildViewById(rootView, id);
      if (galleryLayout == null) {
        break missingId;
      }

      id = R.id.gallery_preview;
      FrameLayout galleryPreview = ViewBindings.findChildViewById(rootView, id);
      if (galleryPreview == null) {
        break missingId;
      }

      id = R.id.gallery_preview_image;
      ImageView galleryPreviewImage = ViewBindings.findChildViewById(rootView, id);
      if (galleryPreviewImage == null) {
        break missingId;
      }

      id = R.id.hint_close_button;
      TextView hintCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (hintCloseButton == null) {
        break missingId;
      }

      id = R.id.hint_layout;
      // A LinearLayout is required here, while hintText and hintCloseButton beside it only need to
      // be TextViews.
      LinearLayout hintLayout = ViewBindings.findChildViewById(rootView, id);
      if (hintLayout == null) {
        break missingId;
      }

      id = R.id.hint_text;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.image_circle_back_preview;
      ImageView imageCircleBackPreview = ViewBindings.findChildViewById(rootView, id);
      if (imageCircleBackPreview == null) {
        break missingId;
      }

      id = R.id.info_button;
      TextView infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.long_receipt_animation;
      ImageView longReceiptAnimation = ViewBindings.findChildViewById(rootView, id);
      if (longReceiptAnimation == null) {
        break missingId;
      }

      id = R.id.long_receipt_guide;
      LinearLayout longReceiptGuide = ViewBindings.findChildViewById(rootView, id);
      if (longReceiptGuide == null) {
        break missingId;
      }

      id = R.id.long_receipt_guide_button;
      Button longReceiptGuideButton = ViewBindings.findChildViewById(rootView, id);
      if (longReceiptGuideButton == null) {
        break missingId;
      }

      id = R.id.lyt_linear_green_box;
      LinearLayout lytLinearGreenBox = ViewBindings.findChildViewById(rootView, id);
      if (lytLinearGreenBox == null) {
        break missingId;
      }

      id = R.id.more_menu_button;
      TextView moreMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (moreMenuButton == null) {
        break missingId;
      }

      id = R.id.powered_be_tortavik;
      TextView poweredBeTortavik = ViewBindings.findChildViewById(rootView, id);
      if (poweredBeTortavik == null) {
        break missingId;
      }

      id = R.id.processing_layout;
      FrameLayout processingLayout = ViewBindings.findChildViewById(rootView, id);
      if (processingLayout == null) {
        break missingId;
      }

      id = R.id.stitch_counter_layout;
      FrameLayout stitchCounterLayout = ViewBindings.findChildViewById(rootView, id);
      if (stitchCounterLayout == null) {
        break missingId;
      }

      id = R.id.stitch_counter_text;
      TextView stitchCounterText = ViewBindings.findChildViewById(rootView, id);
      if (stitchCounterText == null) {
        break missingId;
      }

      id = R.id.switch_camera_button;
      TextView switchCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (switchCameraButton == null) {
        break missingId;
      }

      id = R.id.torch_switch;
      ToggleButton torchSwitch = ViewBindings.findChildViewById(rootView, id);
      if (torchSwitch == null) {
        break missingId;
      }

      id = R.id.torch_switch_back_preview;
      ToggleButton torchSwitchBackPreview = ViewBindings.findChildViewById(rootView, id);
      if (torchSwitchBackPreview == null) {
        break missingId;
      }

      id = R.id.zoom_layout;
      FrameLayout zoomLayout = ViewBindings.findChildViewById(rootView, id);
      if (zoomLayout == null) {
        break missingId;
      }

      id = R.id.zoom_toggle;
      ToggleButton zoomToggle = ViewBindings.findChildViewById(rootView, id);
      if (zoomToggle == null) {
        break missingId;
      }

      // Reached only when every lookup found its view. The root cast happens last, so a wrong root
      // class is reported only when all children exist.
      return new FragmentCaptureBinding((FrameLayout) rootView, autoCaptureProgressBar, bottomControls, boxCanvas, browseIcon, cameraPreview, captureButton, closeButton, detectIndicator, documentTypesPicker, flashButton, flashButtonBackPreview, frameBackPreview, galleryIcon, galleryLayout, galleryPreview, galleryPreviewImage, hintCloseButton, hintLayout, hintText, imageCircleBackPreview, infoButton, longReceiptAnimation, longReceiptGuide, longReceiptGuideButton, lytLinearGreenBox, moreMenuButton, poweredBeTortavik, processingLayout, stitchCounterLayout, stitchCounterText, switchCameraButton, torchSwitch, torchSwitchBackPreview, zoomLayout, zoomToggle);
    }
    // getResourceName gives the full package:type/entry form, so a missing zoom_toggle yields a
    // message ending in id/zoom_toggle.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here rather than returning null keeps bind's @NonNull promise.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
