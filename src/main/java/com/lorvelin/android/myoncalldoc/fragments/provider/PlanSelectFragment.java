/*
 * Variant of the plan card for a user who is already signed in and is choosing or buying a plan.
 * The button opens BuySelectedPlanActivity after storing the plan in PlanData.selectedPlan, unless
 * the plan is already the user's active one. A confirmed organization code sends a charge request
 * for that code instead of going on with registration. newInstance mirrors the parent's factory so
 * the plan is kept in the arguments.
 */
package com.lorvelin.android.myoncalldoc.fragments.provider;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.buying.BuySelectedPlanActivity;
import com.lorvelin.android.myoncalldoc.model.data.PlanData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.PlanVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;

public class PlanSelectFragment extends PlanFragment {

    private WebService mWebService = WebService.getInstance();

    public static PlanSelectFragment newInstance(PlanVO plan) {
        PlanSelectFragment pf = new PlanSelectFragment();
        pf.setPlan(plan);
        return pf;
    }

    @Override
    protected void setButtonListener(Button choosePlanButton) {
        choosePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocked only when the plan matches the user's current plan and an expiration
                // date is set; the same plan with an empty expiration date can still be bought.
                if (UserVO.getMe(getActivity()).patient.plan == mPlan.id && !TextUtils.isEmpty(UserVO.getMe(getActivity()).patient.expirationDate)) {
                    ToastUtils.show(getActivity(), getString(R.string.plan_already_selected));
                    return;
                }

                // Stored before the activity starts so the purchase screen can read the chosen
                // plan.
                PlanData.selectedPlan = mPlan;
                startBuySelectedPlanActivity();
            }
        });
    }

    @Override
    protected void onOrganizationCodeValid(WebEvent webEvent) {
        JSONParser.parseOrganization(webEvent.data);

        // Sends the charge request with the code from the field, the user's token and the type
        // "organization"; the parent's registration step is not used here.
        mWebService.requestChargePlan(getActivity(), 0, mOrganizationCode, UserVO.getMe(getActivity()).getToken(getActivity()), "organization");
    }

    private void startBuySelectedPlanActivity() {
        Intent buyPlanActivityIntent = new Intent(getActivity(), BuySelectedPlanActivity.class);
        getActivity().startActivity(buyPlanActivityIntent);
    }
}
