/*
 * Binds the PIN keypad: digit buttons 0 to 9, backspace and close images, and a preview text, all
 * looked up by id under a given root. inflate merges the layout into the parent and binds that
 * parent, so getRoot returns the caller's own view group. bind fails with a NullPointerException
 * that names the first id it cannot find.
 */
package com.cysalor.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysalor.kiosk.R;

/**
 * Holds the views of R.layout.view_pin, a merge layout: its views are inflated into the given
 * parent, which is then the root. Every field is required.
 */
public final class ViewPinBinding implements ViewBinding {
  /**
   * For a binding made by inflate, this is the parent that was passed in, not a view of the layout
   * itself.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatButton btn0;

  @NonNull
  public final AppCompatButton btn1;

  @NonNull
  public final AppCompatButton btn2;

  @NonNull
  public final AppCompatButton btn3;

  @NonNull
  public final AppCompatButton btn4;

  @NonNull
  public final AppCompatButton btn5;

  @NonNull
  public final AppCompatButton btn6;

  @NonNull
  public final AppCompatButton btn7;

  @NonNull
  public final AppCompatButton btn8;

  @NonNull
  public final AppCompatButton btn9;

  @NonNull
  public final AppCompatImageView btnBackspace;

  @NonNull
  public final AppCompatImageView btnClose;

  @NonNull
  public final AppCompatTextView preview;

  /**
   * Only bind calls this, after every lookup has returned a view, so no argument is null.
   */
  private ViewPinBinding(@NonNull View rootView, @NonNull AppCompatButton btn0,
      @NonNull AppCompatButton btn1, @NonNull AppCompatButton btn2, @NonNull AppCompatButton btn3,
      @NonNull AppCompatButton btn4, @NonNull AppCompatButton btn5, @NonNull AppCompatButton btn6,
      @NonNull AppCompatButton btn7, @NonNull AppCompatButton btn8, @NonNull AppCompatButton btn9,
      @NonNull AppCompatImageView btnBackspace, @NonNull AppCompatImageView btnClose,
      @NonNull AppCompatTextView preview) {
    this.rootView = rootView;
    this.btn0 = btn0;
    this.btn1 = btn1;
    this.btn2 = btn2;
    this.btn3 = btn3;
    this.btn4 = btn4;
    this.btn5 = btn5;
    this.btn6 = btn6;
    this.btn7 = btn7;
    this.btn8 = btn8;
    this.btn9 = btn9;
    this.btnBackspace = btnBackspace;
    this.btnClose = btnClose;
    this.preview = preview;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPinBinding inflate(@NonNull LayoutInflater inflater,
          @NonNull ViewGroup parent) {
    // A merge layout can only be inflated attached to its parent.
    inflater.inflate(R.layout.view_pin, parent);
    // The merged views now sit directly under parent, so the lookup starts there.
    return bind(parent);
  }

  @NonNull
  public static ViewPinBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block and is reported by its id below.
    int id;
    // Each step sets id before its lookup, so on a break id holds the view that was missing.
    // Lookups run in field order, so only the first missing view is reported.
    missingId: {
      id = R.id.btn_0;
      AppCompatButton btn0 = ViewBindings.findChildViewById(rootView, id);
      if (btn0 == null) {
        break missingId;
      }

      id = R.id.btn_1;
      AppCompatButton btn1 = ViewBindings.findChildViewById(rootView, id);
      if (btn1 == null) {
        break missingId;
      }

      id = R.id.btn_2;
      AppCompatButton btn2 = ViewBindings.findChildViewById(rootView, id);
      if (btn2 == null) {
        break missingId;
      }

      id = R.id.btn_3;
      AppCompatButton btn3 = ViewBindings.findChildViewById(rootView, id);
      if (btn3 == null) {
        break missingId;
      }

      id = R.id.btn_4;
      AppCompatButton btn4 = ViewBindings.findChildViewById(rootView, id);
      if (btn4 == null) {
        break missingId;
      }

      id = R.id.btn_5;
      AppCompatButton btn5 = ViewBindings.findChildViewById(rootView, id);
      if (btn5 == null) {
        break missingId;
      }

      id = R.id.btn_6;
      AppCompatButton btn6 = ViewBindings.findChildViewById(rootView, id);
      if (btn6 == null) {
        break missingId;
      }

      id = R.id.btn_7;
      AppCompatButton btn7 = ViewBindings.findChildViewById(rootView, id);
      if (btn7 == null) {
        break missingId;
      }

      id = R.id.btn_8;
      AppCompatButton btn8 = ViewBindings.findChildViewById(rootView, id);
      if (btn8 == null) {
        break missingId;
      }

      id = R.id.btn_9;
      AppCompatButton btn9 = ViewBindings.findChildViewById(rootView, id);
      if (btn9 == null) {
        break missingId;
      }

      // The backspace and close controls are image views, not buttons; a view with the right id
      // but another type fails the generic cast at assignment rather than this null check.
      id = R.id.btn_backspace;
      AppCompatImageView btnBackspace = ViewBindings.findChildViewById(rootView, id);
      if (btnBackspace == null) {
        break missingId;
      }

      id = R.id.btn_close;
      AppCompatImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.preview;
      AppCompatTextView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded; any break skips this return.
      return new ViewPinBinding(rootView, btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8,
          btn9, btnBackspace, btnClose, preview);
    }
    // getResourceName turns the numeric id back into its resource name for the message; this is
    // reached only after a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
