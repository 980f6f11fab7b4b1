/*
 * Dialog that collects a parent's name and email. The agree button validates both fields and marks
 * each failing one with a red border. Only when both pass does it copy the text into the shared
 * RegistrationPatientVO.last record and close. The name field's original background is kept so
 * each validation pass can first restore the normal look.
 */
package com.lorvelin.android.myoncalldoc.fragments.registration;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationPatientVO;
import com.lorvelin.android.myoncalldoc.utils.ValidatorUtils;
import com.lorvelin.android.myoncalldoc.utils.ViewUtils;

public class ParentDialogFragment extends DialogFragment {

  private EditText mParentEmailField,
                   mParentNameField;
  private Drawable mOriginalEditTextBackground;

  public static ParentDialogFragment newInstance() {
    return new ParentDialogFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // A transparent window background leaves only the inflated layout drawn, without the default
    // dialog frame.
    getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    View view = inflater.inflate(R.layout.fragment_dialog_parent, container, false);

    mParentEmailField = (EditText) view.findViewById(R.id.parentEmailField);
    mParentNameField = (EditText) view.findViewById(R.id.parentNameField);

    Button iAgreeButton = (Button) view.findViewById(R.id.iAgreeButton);
    iAgreeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // An invalid press leaves the dialog open with the red borders showing, so the user can
        // correct the fields and press again.
        if (isValid()) {
          saveUserInput();
          dismiss();
        }
      }
    });

    mOriginalEditTextBackground = mParentNameField.getBackground();

    return view;
  }


  private void saveUserInput() {

    RegistrationPatientVO.last.patientParentEmail = mParentEmailField.getText().toString();
    RegistrationPatientVO.last.patientParentName = mParentNameField.getText().toString();
  }

  /**
   * Both backgrounds are reset first so a field fixed since the last press loses its red border.
   * Both checks always run, so every bad field is marked in one press.
   */
  private boolean isValid() {

    clearFieldBackgrounds();
    boolean isValid = true;

    if (ViewUtils.isEditTextEmpty(mParentNameField)) {
        mParentNameField.setBackgroundResource(R.drawable.rect_red_border);
        isValid = false;
    }

    if (!ValidatorUtils.isValidEmail(mParentEmailField.getText())) {
        mParentEmailField.setBackgroundResource(R.drawable.rect_red_border);
        isValid = false;
    }

    return isValid;
  }

  private void clearFieldBackgrounds() {
    // The name field gets the saved drawable itself, because it was taken from that field. The
    // email field gets a fresh copy from the constant state, so the two views never share one
    // Drawable instance.
    mParentEmailField.setBackgroundDrawable(mOriginalEditTextBackground.getConstantState().newDrawable());
    mParentNameField.setBackgroundDrawable(mOriginalEditTextBackground);
  }
}
