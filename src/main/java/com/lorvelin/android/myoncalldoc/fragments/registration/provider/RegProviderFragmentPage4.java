/*
 * Collects page four of provider registration: license number, work experience, NPI number,
 * professional statement and additional information. onCreateView inflates the layout, looks up
 * the fields, records the default field background and sets up navigation. isValid requires the
 * statement and license number and marks each empty one with a red border. saveUserInput copies
 * the fields into RegistrationProviderVO.last.
 */
package com.lorvelin.android.myoncalldoc.fragments.registration.provider;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.fragments.registration.BaseRegFragmentPage;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationProviderVO;
import com.lorvelin.android.myoncalldoc.utils.ViewUtils;

public class RegProviderFragmentPage4 extends BaseRegFragmentPage {
	/**
	 * The inflated layout of this instance. If inflation fails, the older layout is reused.
	 */
	private View mView;
	
	private  EditText mLicenseNumberField;
	
	private  EditText mWorkExperienceField;
	private  EditText mNPINumberField;
	private  EditText mProfessionalStatementField;
	private  EditText mAdditionalInformationField;
    
    private Drawable mOriginalEditTextBackground;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// A view kept from an earlier call still has its old parent, and a view can have only one,
		// so it is detached first.
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null)
				parent.removeView(mView);
		}
		try {
			mView = inflater.inflate(R.layout.fragment_reg_provider_4, container, false);
		} catch (InflateException e) {
			/* keep the previously inflated view */
		}
		
		getViewFromLayout();
		
		// Captured before any red border is applied, so clearFieldBackgrounds can restore the
		// default look.
		mOriginalEditTextBackground = mLicenseNumberField.getBackground();
		initButtonListeners();
		return mView;
	}

	@Override
	public boolean isValid() {
		
		// Old red borders are cleared first, and both checks always run, so each empty required
		// field is marked in one pass.
		clearFieldBackgrounds();
		boolean isValid = true;
		
		if (ViewUtils.isEditTextEmpty(mProfessionalStatementField)) {
			mProfessionalStatementField.setBackgroundResource(R.drawable.rect_red_border);
			isValid = false;
		}
		
		if (ViewUtils.isEditTextEmpty(mLicenseNumberField)) {
			mLicenseNumberField.setBackgroundResource(R.drawable.rect_red_border);
			isValid = false;
		}
		
		return isValid;
	}
	
	@Override
	public void saveUserInput() {
		RegistrationProviderVO.last.profStatement = mProfessionalStatementField.getText().toString();
		RegistrationProviderVO.last.NPINumber = mNPINumberField.getText().toString();
		RegistrationProviderVO.last.licenseNumber = mLicenseNumberField.getText().toString();
		// Optional fields overwrite stored values only when filled, so a blank field leaves an
		// earlier value in place.
		if(!ViewUtils.isEditTextEmpty(mWorkExperienceField)){
			RegistrationProviderVO.last.experience = mWorkExperienceField.getText().toString();
		}
		if(!ViewUtils.isEditTextEmpty(mAdditionalInformationField)){
			RegistrationProviderVO.last.additionalInfo = mAdditionalInformationField.getText().toString();
		}
		
	}

	@Override
	public int getPageNumber() {
		return 4;
	}

	private void clearFieldBackgrounds() {
        // A drawable belongs to one view at a time, so the statement field gets a fresh copy from
        // the constant state while the license field reuses the original.
        mProfessionalStatementField.setBackgroundDrawable(mOriginalEditTextBackground.getConstantState().newDrawable());
        mLicenseNumberField.setBackgroundDrawable(mOriginalEditTextBackground);
    }
	
	private void getViewFromLayout() {
		mWorkExperienceField = (EditText) mView.findViewById(R.id.workExperienceField);
		mProfessionalStatementField = (EditText) mView.findViewById(R.id.professionalStatementField);
		mAdditionalInformationField = (EditText) mView.findViewById(R.id.additionalInfoField);
		mLicenseNumberField = (EditText) mView.findViewById(R.id.licenseNumberField);
		mNPINumberField = (EditText) mView.findViewById(R.id.npiNumberField);
		mBackButton = (Button) mView.findViewById(R.id.backButton);
		mPageNumField = (TextView) mView.findViewById(R.id.pageNumField);
		mNextButton = (Button) mView.findViewById(R.id.nextButton);
	}
}
