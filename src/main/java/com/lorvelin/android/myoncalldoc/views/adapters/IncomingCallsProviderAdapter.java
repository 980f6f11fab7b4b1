/*
 * Lists incoming calls for a provider and shows each patient's name. Tapping a row answers the
 * call, and a button rejects it. Answering stores the call in the shared static CallsData.current
 * before starting CallActivity. Rejecting sends the provider id and the patient id through the
 * SocketService singleton.
 */
package com.lorvelin.android.myoncalldoc.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.CallActivity;
import com.lorvelin.android.myoncalldoc.model.data.CallsData;
import com.lorvelin.android.myoncalldoc.model.vo.CallVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.SocketService;

import java.util.List;

public class IncomingCallsProviderAdapter
        extends AbstractDataAdapter<CallVO, IncomingCallsProviderAdapter.IncomingCallHolder> {

    static class IncomingCallHolder extends RecyclerView.ViewHolder {
        private final View row;
        private final TextView fullNameField;
        private final Button rejectCallButton;

        public IncomingCallHolder(View itemView) {
            super(itemView);
            row = itemView;
            fullNameField = (TextView) row.findViewById(R.id.fullNameField);
            rejectCallButton = (Button) row.findViewById(R.id.rejectCallButton);
        }
    }

    private SocketService mSocketService = SocketService.getInstance();

    public IncomingCallsProviderAdapter(Context context, List<CallVO> data) {
        super(context, data);
    }

    @Override
    public IncomingCallHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_incoming_calls_list, parent, false);
        return new IncomingCallHolder(v);
    }

    @Override
    public void onBindViewHolder(IncomingCallHolder incomingCallHolder, int i) {
        // If the position is out of range for the list, the exception is printed and the holder
        // keeps its previous text and listeners.
        try {
            final CallVO call = mData.get(i);

            incomingCallHolder.fullNameField.setText(call.patientName);

            incomingCallHolder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The call is stored before the activity is started, so CallsData.current
                    // already holds it when CallActivity is created.
                    CallsData.current = call;
                    Intent intent = new Intent(mContext, CallActivity.class);
                    mContext.startActivity(intent);
                }
            });
            incomingCallHolder.rejectCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Refreshes the user data from the context first. The rejection is sent only
                    // when a provider is present afterwards; otherwise the tap does nothing.
                    UserVO.getMe(mContext);
                    if (UserVO.provider != null) {
                        UserVO.getMe(mContext);
                        mSocketService.rejectCall(UserVO.provider.id, call.patientId);
                    }
                }
            });
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
