/*
 * Gives field access to the three required views of fragment_not_found under a LinearLayoutCompat
 * root. bind checks bg_image, btn_ok and title in that order and throws NullPointerException
 * naming the first one absent. Otherwise it builds the instance through the private constructor.
 * Here bg_image is required, so a layout without it fails to bind.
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
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysalor.kiosk.R;

public final class FragmentNotFoundBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * Non-null here, as bind rejects any hierarchy without bg_image.
   */
  @NonNull
  public final AppCompatImageView bgImage;

  @NonNull
  public final AppCompatButton btnOk;

  @NonNull
  public final AppCompatTextView title;

  private FragmentNotFoundBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull AppCompatImageView bgImage, @NonNull AppCompatButton btnOk,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.bgImage = bgImage;
    this.btnOk = btnOk;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNotFoundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotFoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false in this call; attaching is done by hand below so that the
    // returned view is the layout root, not the parent.
    View root = inflater.inflate(R.layout.fragment_not_found, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNotFoundBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block and is reported by its id below.
    int id;
    missingId: {
      // For example, if only title is absent, bg_image and btn_ok pass and the break happens at
      // the last check, so the message names title.
      id = R.id.bg_image;
      AppCompatImageView bgImage = ViewBindings.findChildViewById(rootView, id);
      if (bgImage == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      AppCompatButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast needs a LinearLayoutCompat root, or it throws ClassCastException.
      return new FragmentNotFoundBinding((LinearLayoutCompat) rootView, bgImage, btnOk, title);
    }
    // getResourceName turns the integer id into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
