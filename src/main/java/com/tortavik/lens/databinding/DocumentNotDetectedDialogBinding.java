/*
 * Wraps the inflated document-not-detected dialog in fixed, typed view fields. inflate builds the
 * view tree, attaches it to a parent only on request, and hands the root to the constructor, which
 * looks up each child once through find.
 */
package com.tortavik.lens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.tortavik.lens.R;

/**
 * Holds the views of R.layout.document_not_detected_dialog. The root is the container; a missing view throws
 * NullPointerException naming its id.
 */
public final class DocumentNotDetectedDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final Button tryAgainButton;

  @NonNull
  public final Button okButton;

  /**
   * Children are looked up in the order written, so when several ids are missing, the exception
   * names message_text first, then try_again_button, then ok_button.
   */
  private DocumentNotDetectedDialogBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.container = rootView;
    this.messageText = find(rootView, R.id.message_text);
    this.tryAgainButton = find(rootView, R.id.try_again_button);
    this.okButton = find(rootView, R.id.ok_button);
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DocumentNotDetectedDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout parameters, and adding
    // the view is done by hand. So attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.document_not_detected_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The cast needs the layout's top view to be a LinearLayout, or ClassCastException is thrown
    // before any child lookup.
    return new DocumentNotDetectedDialogBinding((LinearLayout) root);
  }

  /**
   * findViewById also matches root itself. The generic result is cast where it is assigned, so a
   * view of the wrong class under a right id fails there with ClassCastException.
   */
  private static <T extends View> T find(View root, int id) {
    T view = root.findViewById(id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
