/*
 * Holds direct references to the views of the activity_main layout so callers reach them as fields
 * instead of repeated id lookups. Either inflate overload builds the layout and hands its root to
 * bind. bind finds each of the eight required children by id, throws on the first one absent, and
 * otherwise passes them all with the root to the private constructor. getRoot returns the same
 * root object that bind received, so the binding and the hierarchy share one set of view objects.
 */
package com.cysalor.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cysalor.kiosk.R;
import com.cysalor.kiosk.views.PinView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView btnLangDe;

  @NonNull
  public final AppCompatImageView btnLangEn;

  @NonNull
  public final AppCompatImageView btnLangRo;

  /**
   * Typed as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View langLayout;

  @NonNull
  public final FragmentContainerView mainContent;

  @NonNull
  public final PinView pinView;

  @NonNull
  public final AppCompatImageView starLogo;

  @NonNull
  public final AppCompatTextView time;

  /**
   * Private, so every instance comes from bind, which has already checked that each argument is
   * non-null.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView btnLangDe, @NonNull AppCompatImageView btnLangEn,
      @NonNull AppCompatImageView btnLangRo, @NonNull View langLayout,
      @NonNull FragmentContainerView mainContent, @NonNull PinView pinView,
      @NonNull AppCompatImageView starLogo, @NonNull AppCompatTextView time) {
    this.rootView = rootView;
    this.btnLangDe = btnLangDe;
    this.btnLangEn = btnLangEn;
    this.btnLangRo = btnLangRo;
    this.langLayout = langLayout;
    this.mainContent = mainContent;
    this.pinView = pinView;
    this.starLogo = starLogo;
    this.time = time;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no layout params from a parent and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for the
    // parent's type while still returning the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block and is reported by its id below.
    int id;
    missingId: {
      // Checks run in field order, so if both btn_lang_en and time are absent, the exception names
      // btn_lang_en because it is checked first.
      id = R.id.btn_lang_de;
      AppCompatImageView btnLangDe = ViewBindings.findChildViewById(rootView, id);
      if (btnLangDe == null) {
        break missingId;
      }

      id = R.id.btn_lang_en;
      AppCompatImageView btnLangEn = ViewBindings.findChildViewById(rootView, id);
      if (btnLangEn == null) {
        break missingId;
      }

      id = R.id.btn_lang_ro;
      AppCompatImageView btnLangRo = ViewBindings.findChildViewById(rootView, id);
      if (btnLangRo == null) {
        break missingId;
      }

      id = R.id.lang_layout;
      View langLayout = ViewBindings.findChildViewById(rootView, id);
      if (langLayout == null) {
        break missingId;
      }

      id = R.id.main_content;
      FragmentContainerView mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.pin_view;
      PinView pinView = ViewBindings.findChildViewById(rootView, id);
      if (pinView == null) {
        break missingId;
      }

      id = R.id.star_logo;
      AppCompatImageView starLogo = ViewBindings.findChildViewById(rootView, id);
      if (starLogo == null) {
        break missingId;
      }

      id = R.id.time;
      AppCompatTextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a ConstraintLayout; any other root type
      // throws ClassCastException here.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnLangDe, btnLangEn, btnLangRo,
          langLayout, mainContent, pinView, starLogo, time);
    }
    // Converts the numeric id held in id into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
