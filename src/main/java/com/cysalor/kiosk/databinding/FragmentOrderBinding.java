/*
 * Binds the three fare buttons of fragment_order, each made of a container view, a fare text and a
 * label text. bind walks them button by button: every container and fare text is required, while
 * each label is looked up but may be null. The first required view found absent ends the block and
 * is reported by name in a NullPointerException. Otherwise the root, cast to LinearLayout, and all
 * nine views go to the private constructor.
 */
package com.cysalor.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysalor.kiosk.R;

public final class FragmentOrderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a plain View, so click handling and similar uses rely only on View methods.
   */
  @NonNull
  public final View btn0;

  @NonNull
  public final AppCompatTextView btn0Fare;

  /**
   * Null when the layout has no btn_0_label; the same holds for the other two labels.
   */
  @Nullable
  public final AppCompatTextView btn0Label;

  @NonNull
  public final View btn1;

  @NonNull
  public final AppCompatTextView btn1Fare;

  @Nullable
  public final AppCompatTextView btn1Label;

  @NonNull
  public final View btn2;

  @NonNull
  public final AppCompatTextView btn2Fare;

  @Nullable
  public final AppCompatTextView btn2Label;

  /**
   * Arguments are grouped per button as container, fare and label, matching the order in which
   * bind finds them.
   */
  private FragmentOrderBinding(@NonNull LinearLayout rootView, @NonNull View btn0,
      @NonNull AppCompatTextView btn0Fare, @Nullable AppCompatTextView btn0Label, @NonNull View btn1,
      @NonNull AppCompatTextView btn1Fare, @Nullable AppCompatTextView btn1Label,
      @NonNull View btn2, @NonNull AppCompatTextView btn2Fare, @Nullable AppCompatTextView btn2Label) {
    this.rootView = rootView;
    this.btn0 = btn0;
    this.btn0Fare = btn0Fare;
    this.btn0Label = btn0Label;
    this.btn1 = btn1;
    this.btn1Fare = btn1Fare;
    this.btn1Label = btn1Label;
    this.btn2 = btn2;
    this.btn2Fare = btn2Fare;
    this.btn2Label = btn2Label;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOrderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here; it is attached in the step below only
    // when asked.
    View root = inflater.inflate(R.layout.fragment_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOrderBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block and is reported by its id below.
    int id;
    missingId: {
      // Order matters for the error: if btn_0 and btn_2_fare are both absent, the message names
      // btn_0 because it is checked first.
      id = R.id.btn_0;
      View btn0 = ViewBindings.findChildViewById(rootView, id);
      if (btn0 == null) {
        break missingId;
      }

      id = R.id.btn_0_fare;
      AppCompatTextView btn0Fare = ViewBindings.findChildViewById(rootView, id);
      if (btn0Fare == null) {
        break missingId;
      }

      // No check follows, so a missing label leaves null in the field and binding moves on to
      // btn_1.
      id = R.id.btn_0_label;
      AppCompatTextView btn0Label = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btn_1;
      View btn1 = ViewBindings.findChildViewById(rootView, id);
      if (btn1 == null) {
        break missingId;
      }

      id = R.id.btn_1_fare;
      AppCompatTextView btn1Fare = ViewBindings.findChildViewById(rootView, id);
      if (btn1Fare == null) {
        break missingId;
      }

      id = R.id.btn_1_label;
      AppCompatTextView btn1Label = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btn_2;
      View btn2 = ViewBindings.findChildViewById(rootView, id);
      if (btn2 == null) {
        break missingId;
      }

      id = R.id.btn_2_fare;
      AppCompatTextView btn2Fare = ViewBindings.findChildViewById(rootView, id);
      if (btn2Fare == null) {
        break missingId;
      }

      // As the last lookup is optional, bind cannot fail once btn_2_fare has been found.
      id = R.id.btn_2_label;
      AppCompatTextView btn2Label = ViewBindings.findChildViewById(rootView, id);

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new FragmentOrderBinding((LinearLayout) rootView, btn0, btn0Fare, btn0Label, btn1,
          btn1Fare, btn1Label, btn2, btn2Fare, btn2Label);
    }
    // Names the first required view that was absent, taken from the last value written to id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
