/*
 * Binds the views of fragment_print, the layout showing the booked ride's details. Its root is
 * kept as a plain View with no cast, so bind accepts any view type at the top of the hierarchy.
 * Seven views are required and title is optional. bind checks them in field order, throwing
 * NullPointerException on the first required one absent, and otherwise hands all of them to the
 * private constructor.
 */
package com.cysalor.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysalor.kiosk.R;

public final class FragmentPrintBinding implements ViewBinding {
  /**
   * A plain View rather than a layout class, so getRoot offers only View methods without a cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatImageView bgImage;

  @NonNull
  public final AppCompatTextView callSign;

  @NonNull
  public final AppCompatTextView eta;

  @NonNull
  public final AppCompatTextView fare;

  @NonNull
  public final AppCompatTextView licenseNumber;

  @NonNull
  public final AppCompatTextView phone;

  @NonNull
  public final AppCompatTextView taxiFirm;

  /**
   * The only optional view here, null whenever the layout has no title.
   */
  @Nullable
  public final AppCompatTextView title;

  private FragmentPrintBinding(@NonNull View rootView, @NonNull AppCompatImageView bgImage,
      @NonNull AppCompatTextView callSign, @NonNull AppCompatTextView eta,
      @NonNull AppCompatTextView fare, @NonNull AppCompatTextView licenseNumber,
      @NonNull AppCompatTextView phone, @NonNull AppCompatTextView taxiFirm,
      @Nullable AppCompatTextView title) {
    this.rootView = rootView;
    this.bgImage = bgImage;
    this.callSign = callSign;
    this.eta = eta;
    this.fare = fare;
    this.licenseNumber = licenseNumber;
    this.phone = phone;
    this.taxiFirm = taxiFirm;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPrintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPrintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching lets the inflater size the root for that parent's type;
    // attaching, if requested, follows by hand.
    View root = inflater.inflate(R.layout.fragment_print, parent, false);
    // parent must be non-null when this is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPrintBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block and is reported by its id below.
    int id;
    missingId: {
      // If both bg_image and phone were absent, the message would name bg_image, as lookups stop
      // at the first failure.
      id = R.id.bg_image;
      AppCompatImageView bgImage = ViewBindings.findChildViewById(rootView, id);
      if (bgImage == null) {
        break missingId;
      }

      id = R.id.call_sign;
      AppCompatTextView callSign = ViewBindings.findChildViewById(rootView, id);
      if (callSign == null) {
        break missingId;
      }

      id = R.id.eta;
      AppCompatTextView eta = ViewBindings.findChildViewById(rootView, id);
      if (eta == null) {
        break missingId;
      }

      id = R.id.fare;
      AppCompatTextView fare = ViewBindings.findChildViewById(rootView, id);
      if (fare == null) {
        break missingId;
      }

      id = R.id.license_number;
      AppCompatTextView licenseNumber = ViewBindings.findChildViewById(rootView, id);
      if (licenseNumber == null) {
        break missingId;
      }

      id = R.id.phone;
      AppCompatTextView phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.taxi_firm;
      AppCompatTextView taxiFirm = ViewBindings.findChildViewById(rootView, id);
      if (taxiFirm == null) {
        break missingId;
      }

      // title is looked up last and never checked, so once taxi_firm is found, binding cannot
      // fail.
      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);

      // No cast is applied, so unlike the other layouts the root type imposes no requirement.
      return new FragmentPrintBinding(rootView, bgImage, callSign, eta, fare, licenseNumber, phone,
          taxiFirm, title);
    }
    // getResourceName turns the stored integer id into its readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
