/*
 * Dialog for adding or editing one state in which the provider holds a certification. The spinner
 * lists every state name from RegistrationData except those already on the provider's list. When
 * the dialog opens with a state key, it preselects that state and pre-fills the certification
 * text. Saving checks both inputs, then sends an edit, a new save, or a delete followed by a save
 * through WebService, depending on how the chosen state compares with the opened one. It closes
 * without waiting for a reply.
 */
package com.lorvelin.android.myoncalldoc.fragments.provider;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.model.data.RegistrationData;
import com.lorvelin.android.myoncalldoc.model.vo.StateVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ArrayUtils;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.utils.ViewUtils;
import com.lorvelin.android.myoncalldoc.views.NoDefaultSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddStateDialogFragment extends DialogFragment {

    /**
     * Class.toString gives "class " plus the full class name, and that string is the log tag.
     */
    private static final String TAG = "" + AddStateDialogFragment.class;

    private NoDefaultSpinner mStatesSpinner;
    private EditText mCertificateField;

    private RegistrationData mRegData = RegistrationData.getInstance();
    private WebService mWebService = WebService.getInstance();

    /**
     * Key of the state being edited; null or empty means the dialog adds a new state.
     */
    private String mState;
    private String mCertificate;

    /**
     * Server id of the record being edited, sent with both the edit and the delete calls.
     */
    private int mProviderStateId;

    private List<String> mList;
    private List<StateVO> mProviderStates;

    /**
     * Values go through setters into fields, so they are in place before onCreateView reads them.
     */
    public static AddStateDialogFragment newInstance(String state, String certificate, int providerStateId,
                                                     List<StateVO> providerStates) {
        AddStateDialogFragment addStateDF = new AddStateDialogFragment();
        addStateDF.setState(state);
        addStateDF.setCertificate(certificate);
        addStateDF.setProviderStates(providerStates);
        addStateDF.setProviderStateId(providerStateId);
        return addStateDF;
    }

    public void setState(String state) {
        mState = state;
    }

    public void setCertificate(String certificate) {
        mCertificate = certificate;
    }

    public void setProviderStates(List<StateVO> providerStates) {
        mProviderStates = providerStates;
    }

    public void setProviderStateId(int providerStateId) {
        mProviderStateId = providerStateId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background means only the inflated layout's own background is
        // drawn.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = inflater.inflate(R.layout.fragment_dialog_add_state, container, false);
        mStatesSpinner = (NoDefaultSpinner) view.findViewById(R.id.statesSpinner);
        mCertificateField = (EditText) view.findViewById(R.id.certificateField);
        mStatesSpinner.setPrompt(getText(R.string.choose_state));
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        Map<String, String> statesMap = mRegData.getStates(getActivity());
        // The display names are copied into a new list, so the removals below leave the map
        // untouched.
        mList = new ArrayList<>(statesMap.values());
        if (mProviderStates != null) {
            // Each provider state holds a key. Its display name is looked up and removed, so a
            // state already on the provider's list cannot be picked again.
            for (StateVO state : mProviderStates) {
                mList.remove(statesMap.get(state.state));
            }
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.blue_simple_spinner_item, mList);
        spinnerAdapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
        mStatesSpinner.setAdapter(spinnerAdapter);
        // Preselection maps each listed name back to its key and stops at the first match with
        // mState. If nothing matches, position stays -1 and the selection is left unchanged.
        if (mState != null && !mState.equals("")) {
            int position = -1;
            for (int i = 0; i < mList.size(); i++) {
                if (mState.equals(ArrayUtils.getKeyByValue(statesMap, mList.get(i)))) {
                    position = i;
                    break;
                }
            }
            Log.d(TAG, "mState: " + mState + " position: " + position);
            if (position > -1) {
                mStatesSpinner.setSelection(position);
            }
        }
        mCertificateField.setText(mCertificate);
        return view;
    }

    private void save() {
        // A negative position means no state was chosen in the spinner.
        if (mStatesSpinner.getSelectedItemPosition() < 0) {
            ToastUtils.show(getActivity(), "You should select a state");
        } else if (ViewUtils.isEditTextEmpty(mCertificateField)) {
            ToastUtils.show(getActivity(), "You should enter the type of your certification");
        } else {
            StateVO state = new StateVO();
            state.state = mStatesSpinner.getSelectedItem().toString();
            state.detail = mCertificateField.getText().toString();
            // Example: opened with key A and A chosen again, it edits record mProviderStateId.
            // Opened with no key, it saves a new record. Opened with A but B chosen, it deletes
            // record mProviderStateId and then saves B as a new record.
            if (mRegData.getStatesKey(state.state).equals(mState)) {
                mWebService.editProviderState(getActivity(), mRegData.getStatesKey(state.state), state.detail,
                        mProviderStateId, UserVO.getMe(getActivity()).getToken(getActivity()));
            } else if (TextUtils.isEmpty(mState)) {
                mWebService.saveProviderStates(getActivity(), mRegData.getStatesKey(state.state),
                        state.detail, UserVO.getMe(getActivity()).getToken(getActivity()));
            } else {
                mWebService.deleteProviderState(getActivity(), mProviderStateId,
                        UserVO.getMe(getActivity()).getToken(getActivity()));
                mWebService.saveProviderStates(getActivity(), mRegData.getStatesKey(state.state),
                        state.detail, UserVO.getMe(getActivity()).getToken(getActivity()));
            }
            // Closes right after sending, so this dialog never shows the outcome of the requests.
            dismiss();
        }
    }
}
