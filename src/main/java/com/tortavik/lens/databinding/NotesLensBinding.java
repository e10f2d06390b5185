/*
 * Binds the notes screen's layout, inflated from fragment_notes_lens, to typed references: a
 * button, two text-input fields each with its own TextInputLayout, a toolbar and the app bar that
 * holds the toolbar layout. inflate creates the tree and passes the root to bind. bind checks
 * seven required ids in a fixed order, builds an immutable holder when all are present, and
 * otherwise throws naming the first missing id.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.tortavik.lens.R;

public final class NotesLensBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * A plain android.widget.Button, not a Material or Compose control, so only Button methods
   * apply.
   */
  @NonNull
  public final Button btnExtraData;

  /**
   * The edit field and its TextInputLayout are separate fields with separate ids; reading text
   * goes through the edit field, while the layout object is bound on its own.
   */
  @NonNull
  public final TextInputEditText editExternalId;

  @NonNull
  public final TextInputLayout editExternalIdLyt;

  @NonNull
  public final TextInputEditText editTextNotes;

  @NonNull
  public final TextInputLayout editTextNotesLyt;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final AppBarLayout toolbarLayout;

  /**
   * Private; reached only from bind() once every view has been found.
   */
  private NotesLensBinding(@NonNull CoordinatorLayout rootView, @NonNull Button btnExtraData,
      @NonNull TextInputEditText editExternalId, @NonNull TextInputLayout editExternalIdLyt,
      @NonNull TextInputEditText editTextNotes, @NonNull TextInputLayout editTextNotesLyt,
      @NonNull MaterialToolbar toolbar, @NonNull AppBarLayout toolbarLayout) {
    this.rootView = rootView;
    this.btnExtraData = btnExtraData;
    this.editExternalId = editExternalId;
    this.editExternalIdLyt = editExternalIdLyt;
    this.editTextNotes = editTextNotes;
    this.editTextNotesLyt = editTextNotesLyt;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotesLensBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only for layout params; attachToRoot stays false so that attaching is
    // decided by the flag below.
    View root = inflater.inflate(R.layout.fragment_notes_lens, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up btn_extra_data, edit_external_id, edit_external_id_lyt, edit_text_notes,
   * edit_text_notes_lyt, toolbar and toolbar_layout in that order. Each lookup first sets id, so
   * when edit_text_notes is missing the method breaks with id equal to R.id.edit_text_notes, and
   * that name appears in the exception.
   */
  @NonNull
  public static NotesLensBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_extra_data;
      Button btnExtraData = ViewBindings.findChildViewById(rootView, id);
      if (btnExtraData == null) {
        break missingId;
      }

      id = R.id.edit_external_id;
      TextInputEditText editExternalId = ViewBindings.findChildViewById(rootView, id);
      if (editExternalId == null) {
        break missingId;
      }

      id = R.id.edit_external_id_lyt;
      TextInputLayout editExternalIdLyt = ViewBindings.findChildViewById(rootView, id);
      if (editExternalIdLyt == null) {
        break missingId;
      }

      id = R.id.edit_text_notes;
      TextInputEditText editTextNotes = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotes == null) {
        break missingId;
      }

      id = R.id.edit_text_notes_lyt;
      TextInputLayout editTextNotesLyt = ViewBindings.findChildViewById(rootView, id);
      if (editTextNotesLyt == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_layout;
      AppBarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }

      // The cast to CoordinatorLayout assumes the layout's root is one; any other root type throws
      // ClassCastException here.
      return new NotesLensBinding((CoordinatorLayout) rootView, btnExtraData, editExternalId,
          editExternalIdLyt, editTextNotes, editTextNotesLyt, toolbar, toolbarLayout);
    }
    // Runs only after a break; the name is built from whichever id was being tried when the lookup
    // failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
