/*
 * Shows one plan's title, price and description with a button that continues registration with
 * that plan. For the plan whose id is 3, an organization code field is shown and the button stays
 * disabled until the server confirms the code; each non-empty edit sends a check, and the fragment
 * listens for replies only while resumed. Choosing a plan stores it in PlanData.selectedPlan and
 * RegistrationPatientVO.last and then opens ChooseProviderActivity. A confirmed code also records
 * the organization and continues at once. Subclasses change the button action and the valid-code
 * step through setButtonListener and onOrganizationCodeValid.
 */
package com.lorvelin.android.myoncalldoc.fragments.provider;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.registration.ChooseProviderActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.PlanData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.PlanVO;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationPatientVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;

public class PlanFragment extends Fragment implements IObserver {

	/*=========================================================
     *
     *                   PRIVATE FIELDS
	 *
	 ========================================================*/

    private static final String TAG = "" + PlanFragment.class;
    private static final String PLAN_ARG = "plan";

    /**
     * Protected so subclasses can read the plan when they override the button and code handlers.
     */
    protected PlanVO mPlan;
    private View mView;
    private Button mChoosePlanButton;
    private WebService mWebService = WebService.getInstance();
    private EditText mOrganizationCodeField;
    /**
     * Result of the last code check: false after every edit and after a "codeNotValid" reply.
     */
    private boolean mOrganizationCodeValid;
    private TextView mOrganizationCodeErrorField;
    /**
     * Text of the field at its last change, which is the code last sent for checking;
     * onOrganizationCodeValid stores this value.
     */
    protected String mOrganizationCode;
    /*=========================================================
    *
    *                   LIFECYCLE METHODS
    *
    ========================================================*/

    public PlanFragment() {
        super();
    }

    /**
     * Use this to create the fragment. The plan is kept in the arguments too, so a fragment the
     * system recreates reads it back in onCreate.
     */
    public static PlanFragment newInstance(PlanVO plan) {
        PlanFragment pf = new PlanFragment();
        pf.setPlan(plan);
        return pf;
    }

    /**
     * The plan is written to the field and to the arguments; setArguments replaces any bundle set
     * earlier, and Android only accepts arguments before the fragment is added.
     */
    public void setPlan(PlanVO plan) {
        mPlan = plan;
        Bundle args = new Bundle();
        args.putSerializable(PLAN_ARG, plan);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the plan back without a null check, so the fragment must have been built through
        // newInstance or setPlan.
        mPlan = (PlanVO) getArguments().getSerializable(PLAN_ARG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Plan fragment on create view for plan " + mPlan.id);
        mView = inflater.inflate(R.layout.fragment_plan, container, false);

        TextView titleField = (TextView) mView.findViewById(R.id.titleField);
        titleField.setText(mPlan.title);

        TextView priceField = (TextView) mView.findViewById(R.id.priceField);
        priceField.setText(mPlan.priceText);

        TextView descriptionField = (TextView) mView.findViewById(R.id.descriptionField);
        descriptionField.setText(mPlan.description);

        mChoosePlanButton = (Button) mView.findViewById(R.id.choosePlanButton);
        setButtonListener(mChoosePlanButton);

        setupOrganizationCodeField();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only plan id 3 uses the code check, so only that plan observes the web service.
        if (mPlan.id == 3) {
            mWebService.registerObserver(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPlan.id == 3) {
            mWebService.removeObserver(this);
        }
    }

    private void setupOrganizationCodeField() {
        mOrganizationCodeField = (EditText) mView.findViewById(R.id.organizationCodeField);
        // Other plans keep the field's layout visibility and an enabled button.
        if (mPlan.id == 3) {
            mOrganizationCodeField.setVisibility(View.VISIBLE);
            mChoosePlanButton.setEnabled(false);
        }

        mOrganizationCodeErrorField = (TextView) mView.findViewById(R.id.organizationCodeStatusField);

        mOrganizationCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Every edit marks the code invalid, disables the button until a "codeValid"
                // reply and sends one check per non-empty change. Clearing the field sends nothing
                // and hides the error.
                mOrganizationCodeValid = false;
                mChoosePlanButton.setEnabled(false);
                mOrganizationCode = mOrganizationCodeField.getText().toString();
                if (!mOrganizationCode.isEmpty()) {
                    mWebService.checkOrganizationCode(getActivity(), mOrganizationCode);
                } else {
                    mOrganizationCodeErrorField.setVisibility(View.GONE);
                }
            }
        });
    }

    protected void setButtonListener(Button choosePlanButton) {
        choosePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChooseProviderActivity();
            }
        });
    }

    private void startChooseProviderActivity() {
        // Both static holders are set before the activity starts, so the next screen can read the
        // chosen plan.
        PlanData.selectedPlan = mPlan;
        RegistrationPatientVO.last.selectedPlan = mPlan.id;

        Intent intent = new Intent(getActivity(), ChooseProviderActivity.class);
        startActivity(intent);
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;

            if (webEvent.code.equals("codeNotValid")) {
                mOrganizationCodeValid = false;
                // The error is shown only while the field has text, so a reply that arrives after
                // the user cleared the field stays hidden.
                if (!mOrganizationCodeField.getText().toString().isEmpty()) {
                    mOrganizationCodeErrorField.setVisibility(View.VISIBLE);
                }
                mChoosePlanButton.setEnabled(false);

            } else if (webEvent.code.equals("codeValid") && !mOrganizationCodeField.getText().toString().isEmpty()) {
                // A "codeValid" reply is acted on only while the field still has text; after it
                // has been cleared the reply is ignored.
                mOrganizationCodeValid = true;
                mOrganizationCodeErrorField.setVisibility(View.GONE);
                mChoosePlanButton.setEnabled(true);

                // Continues straight away, without waiting for a button tap.
                onOrganizationCodeValid(webEvent);
            }
        }
    }

    protected void onOrganizationCodeValid(WebEvent webEvent) {
        // The organization parsed from the reply is stored with the code the user typed, before
        // the flow moves on.
        RegistrationPatientVO.last.organization = JSONParser.parseOrganization(webEvent.data);
        RegistrationPatientVO.last.organization.code = mOrganizationCode;

        startChooseProviderActivity();
    }

}
