/*
 * Binds the crop-confirm screen's layout to typed view references so callers avoid repeated id
 * lookups and casts. inflate builds the view tree from fragment_crop_confirm_lens and hands the
 * root to bind. bind looks up each required child in a fixed order and stops at the first one it
 * cannot find. It then either builds an immutable holder of every found view or throws with the
 * missing id's resource name. The holder shares nothing between instances and is never reassigned,
 * so it is only as current as the tree it was bound to.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tortavik.lens.R;

/**
 * Every view field is final and non-null, set once by the private constructor, so code holding a
 * binding can read any field without null checks.
 */
public final class CropConfirmLensBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot(); in this class it is the same object as the
   * public container field.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout bottomLayout;

  @NonNull
  public final LinearLayout bottomBackgroundLayout;

  @NonNull
  public final ImageButton btnStitch;

  /**
   * Typed as a ComposeView rather than a Button despite its btn prefix, so it is handled through
   * Compose APIs, not Button methods.
   */
  @NonNull
  public final ComposeView btnSubmit;

  @NonNull
  public final TextView close;

  /**
   * Not a looked-up child: bind fills it by casting the root itself, so container and getRoot()
   * always return the same CoordinatorLayout.
   */
  @NonNull
  public final CoordinatorLayout container;

  @NonNull
  public final FloatingActionButton fbAdd;

  @NonNull
  public final FloatingActionButton fbCategory;

  @NonNull
  public final FloatingActionButton fbCostCode;

  @NonNull
  public final FloatingActionButton fbExtraData;

  @NonNull
  public final FloatingActionButton fbProject;

  @NonNull
  public final FloatingActionButton fbSubmit;

  @NonNull
  public final FloatingActionButton fbTag;

  /**
   * A RecyclerView, so it shows nothing until an adapter and layout manager are set on it.
   */
  @NonNull
  public final RecyclerView listPhotos;

  @NonNull
  public final LinearLayout lyBtnSubmit;

  @NonNull
  public final LinearLayout lyCategory;

  @NonNull
  public final LinearLayout lyCostCodes;

  @NonNull
  public final LinearLayout lyExtraData;

  @NonNull
  public final LinearLayout lyProject;

  @NonNull
  public final LinearLayout lySubmit;

  @NonNull
  public final LinearLayout lyTag;

  @NonNull
  public final TextView pageCounter;

  @NonNull
  public final RelativeLayout rlFloatMenu;

  @NonNull
  public final LinearLayout snackbar;

  @NonNull
  public final TextView textViewStitch;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvCategory;

  @NonNull
  public final TextView tvCostCode;

  @NonNull
  public final TextView tvExtraData;

  @NonNull
  public final TextView tvProject;

  @NonNull
  public final TextView tvSubmit;

  @NonNull
  public final TextView tvTag;

  /**
   * Private so instances come only from bind(), which has already checked every argument for null
   * before calling here.
   */
  private CropConfirmLensBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout bottomLayout, @NonNull LinearLayout bottomBackgroundLayout,
      @NonNull ImageButton btnStitch, @NonNull ComposeView btnSubmit, @NonNull TextView close,
      @NonNull CoordinatorLayout container, @NonNull FloatingActionButton fbAdd,
      @NonNull FloatingActionButton fbCategory, @NonNull FloatingActionButton fbCostCode,
      @NonNull FloatingActionButton fbExtraData, @NonNull FloatingActionButton fbProject,
      @NonNull FloatingActionButton fbSubmit, @NonNull FloatingActionButton fbTag,
      @NonNull RecyclerView listPhotos, @NonNull LinearLayout lyBtnSubmit,
      @NonNull LinearLayout lyCategory, @NonNull LinearLayout lyCostCodes,
      @NonNull LinearLayout lyExtraData, @NonNull LinearLayout lyProject,
      @NonNull LinearLayout lySubmit, @NonNull LinearLayout lyTag, @NonNull TextView pageCounter,
      @NonNull RelativeLayout rlFloatMenu, @NonNull LinearLayout snackbar,
      @NonNull TextView textViewStitch, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvCategory, @NonNull TextView tvCostCode, @NonNull TextView tvExtraData,
      @NonNull TextView tvProject, @NonNull TextView tvSubmit, @NonNull TextView tvTag) {
    this.rootView = rootView;
    this.bottomLayout = bottomLayout;
    this.bottomBackgroundLayout = bottomBackgroundLayout;
    this.btnStitch = btnStitch;
    this.btnSubmit = btnSubmit;
    this.close = close;
    this.container = container;
    this.fbAdd = fbAdd;
    this.fbCategory = fbCategory;
    this.fbCostCode = fbCostCode;
    this.fbExtraData = fbExtraData;
    this.fbProject = fbProject;
    this.fbSubmit = fbSubmit;
    this.fbTag = fbTag;
    this.listPhotos = listPhotos;
    this.lyBtnSubmit = lyBtnSubmit;
    this.lyCategory = lyCategory;
    this.lyCostCodes = lyCostCodes;
    this.lyExtraData = lyExtraData;
    this.lyProject = lyProject;
    this.lySubmit = lySubmit;
    this.lyTag = lyTag;
    this.pageCounter = pageCounter;
    this.rlFloatMenu = rlFloatMenu;
    this.snackbar = snackbar;
    this.textViewStitch = textViewStitch;
    this.toolbar = toolbar;
    this.tvCategory = tvCategory;
    this.tvCostCode = tvCostCode;
    this.tvExtraData = tvExtraData;
    this.tvProject = tvProject;
    this.tvSubmit = tvSubmit;
    this.tvTag = tvTag;
  }

  /**
   * Returns the outermost view of the bound tree, the one a fragment or activity hands to the
   * system as its content.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout and binds it in one step; the returned binding's root is attached to
   * parent only when attachToParent is true.
   */
  @NonNull
  public static CropConfirmLensBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build the root's layout params from
    // the parent's type without adding the view yet.
    View root = inflater.inflate(R.layout.fragment_crop_confirm_lens, parent, false);
    // Attaching is done by hand after inflation, and bind still runs on the new root, not on
    // parent, so the binding covers only this layout's views.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up all 32 required children, plus the root cast, in declaration order; the first lookup
   * that returns null ends the search, and the method throws instead of returning a partial
   * binding. For example, if btn_stitch is absent, the bottom and bottom_background lookups
   * succeed, id then holds R.id.btn_stitch, and the exception message names that entry.
   */
  @NonNull
  public static CropConfirmLensBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id of the lookup
    // that failed.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path with one break,
    // skipping the constructor call.
    missingId: {
      id = R.id.bottom;
      // findChildViewById searches below rootView, not rootView itself, and returns null when no
      // matching view is found.
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.bottom_background;
      LinearLayout bottomBackgroundLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomBackgroundLayout == null) {
        break missingId;
      }

      id = R.id.btn_stitch;
      ImageButton btnStitch = ViewBindings.findChildViewById(rootView, id);
      if (btnStitch == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      ComposeView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.close;
      TextView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      // Uses the root directly, so no id is checked here; if the root is not a CoordinatorLayout
      // this cast throws ClassCastException before the remaining lookups run.
      CoordinatorLayout container = (CoordinatorLayout) rootView;

      id = R.id.fbAdd;
      FloatingActionButton fbAdd = ViewBindings.findChildViewById(rootView, id);
      if (fbAdd == null) {
        break missingId;
      }

      id = R.id.fbCategory;
      FloatingActionButton fbCategory = ViewBindings.findChildViewById(rootView, id);
      if (fbCategory == null) {
        break missingId;
      }

      id = R.id.fbCostCode;
      FloatingActionButton fbCostCode = ViewBindings.findChildViewById(rootView, id);
      if (fbCostCode == null) {
        break missingId;
      }

      id = R.id.fbExtraData;
      FloatingActionButton fbExtraData = ViewBindings.findChildViewById(rootView, id);
      if (fbExtraData == null) {
        break missingId;
      }

      id = R.id.fbProject;
      FloatingActionButton fbProject = ViewBindings.findChildViewById(rootView, id);
      if (fbProject == null) {
        break missingId;
      }

      id = R.id.fbSubmit;
      FloatingActionButton fbSubmit = ViewBindings.findChildViewById(rootView, id);
      if (fbSubmit == null) {
        break missingId;
      }

      id = R.id.fbTag;
      FloatingActionButton fbTag = ViewBindings.findChildViewById(rootView, id);
      if (fbTag == null) {
        break missingId;
      }

      id = R.id.list_photos;
      RecyclerView listPhotos = ViewBindings.findChildViewById(rootView, id);
      if (listPhotos == null) {
        break missingId;
      }

      id = R.id.lyBtnSubmit;
      LinearLayout lyBtnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (lyBtnSubmit == null) {
        break missingId;
      }

      id = R.id.lyCategory;
      LinearLayout lyCategory = ViewBindings.findChildViewById(rootView, id);
      if (lyCategory == null) {
        break missingId;
      }

      id = R.id.lyCostCodes;
      LinearLayout lyCostCodes = ViewBindings.findChildViewById(rootView, id);
      if (lyCostCodes == null) {
        break missingId;
      }

      id = R.id.lyExtraData;
      LinearLayout lyExtraData = ViewBindings.findChildViewById(rootView, id);
      if (lyExtraData == null) {
        break missingId;
      }

      id = R.id.lyProject;
      LinearLayout lyProject = ViewBindings.findChildViewById(rootView, id);
      if (lyProject == null) {
        break missingId;
      }

      id = R.id.lySubmit;
      LinearLayout lySubmit = ViewBindings.findChildViewById(rootView, id);
      if (lySubmit == null) {
        break missingId;
      }

      id = R.id.lyTag;
      LinearLayout lyTag = ViewBindings.findChildViewById(rootView, id);
      if (lyTag == null) {
        break missingId;
      }

      id = R.id.pageCounter;
      TextView pageCounter = ViewBindings.findChildViewById(rootView, id);
      if (pageCounter == null) {
        break missingId;
      }

      id = R.id.rlFloatMenu;
      RelativeLayout rlFloatMenu = ViewBindings.findChildViewById(rootView, id);
      if (rlFloatMenu == null) {
        break missingId;
      }

      id = R.id.snackbar;
      LinearLayout snackbar = ViewBindings.findChildViewById(rootView, id);
      if (snackbar == null) {
        break missingId;
      }

      id = R.id.textViewStitch;
      TextView textViewStitch = ViewBindings.findChildViewById(rootView, id);
      if (textViewStitch == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvCategory;
      TextView tvCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvCategory == null) {
        break missingId;
      }

      id = R.id.tvCostCode;
      TextView tvCostCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCostCode == null) {
        break missingId;
      }

      id = R.id.tvExtraData;
      TextView tvExtraData = ViewBindings.findChildViewById(rootView, id);
      if (tvExtraData == null) {
        break missingId;
      }

      id = R.id.tvProject;
      TextView tvProject = ViewBindings.findChildViewById(rootView, id);
      if (tvProject == null) {
        break missingId;
      }

      id = R.id.tvSubmit;
      TextView tvSubmit = ViewBindings.findChildViewById(rootView, id);
      if (tvSubmit == null) {
        break missingId;
      }

      id = R.id.tvTag;
      TextView tvTag = ViewBindings.findChildViewById(rootView, id);
      if (tvTag == null) {
        break missingId;
      }

      // Reached only when every lookup above found its view; the root is cast again, giving the
      // same object already stored as container.
      return new CropConfirmLensBinding((CoordinatorLayout) rootView, bottomLayout,
          bottomBackgroundLayout, btnStitch, btnSubmit, close, container, fbAdd, fbCategory,
          fbCostCode, fbExtraData, fbProject, fbSubmit, fbTag, listPhotos, lyBtnSubmit, lyCategory,
          lyCostCodes, lyExtraData, lyProject, lySubmit, lyTag, pageCounter, rlFloatMenu, snackbar,
          textViewStitch, toolbar, tvCategory, tvCostCode, tvExtraData, tvProject, tvSubmit, tvTag);
    }
    // Converts the failing id into its full name in package:type/entry form; an id with no
    // resource entry makes this call throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so callers that catch it see a missing view as a null
    // failure with the id name in the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
