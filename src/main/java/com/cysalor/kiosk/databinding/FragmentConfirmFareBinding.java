/*
 * Binds the views of the fragment_confirm_fare layout to fields under a ConstraintLayout root.
 * inflate builds the layout, and bind looks each view up by id, stopping at the first required one
 * that is absent. bg_image is the only optional view: it is looked up but never checked, so its
 * field is null whenever the inflated layout lacks it. The private constructor receives its
 * arguments only from bind.
 */
package com.cysalor.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysalor.kiosk.R;

public final class FragmentConfirmFareBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView backBtn;

  /**
   * May be null, so callers must check it before use; every other field is guaranteed present.
   */
  @Nullable
  public final AppCompatImageView bgImage;

  @NonNull
  public final AppCompatButton btnPlaceOrder;

  @NonNull
  public final AppCompatTextView fare;

  @NonNull
  public final AppCompatTextView label;

  @NonNull
  public final AppCompatTextView title;

  private FragmentConfirmFareBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView backBtn, @Nullable AppCompatImageView bgImage,
      @NonNull AppCompatButton btnPlaceOrder, @NonNull AppCompatTextView fare,
      @NonNull AppCompatTextView label, @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.bgImage = bgImage;
    this.btnPlaceOrder = btnPlaceOrder;
    this.fare = fare;
    this.label = label;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConfirmFareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfirmFareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that layout params match its type; adding to the parent happens
    // in the next step.
    View root = inflater.inflate(R.layout.fragment_confirm_fare, parent, false);
    // When this is true, parent must not be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConfirmFareBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block and is reported by its id below.
    int id;
    missingId: {
      id = R.id.back_btn;
      AppCompatImageView backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      // No null check follows, so an absent bg_image never stops binding, and because id is
      // overwritten next, the error path can never report it.
      id = R.id.bg_image;
      AppCompatImageView bgImage = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btn_place_order;
      AppCompatButton btnPlaceOrder = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaceOrder == null) {
        break missingId;
      }

      id = R.id.fare;
      AppCompatTextView fare = ViewBindings.findChildViewById(rootView, id);
      if (fare == null) {
        break missingId;
      }

      id = R.id.label;
      AppCompatTextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The top view of the layout must be a ConstraintLayout, or this cast throws
      // ClassCastException.
      return new FragmentConfirmFareBinding((ConstraintLayout) rootView, backBtn, bgImage,
          btnPlaceOrder, fare, label, title);
    }
    // Only the last id assigned before the break reaches here, which is the first required view
    // that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
