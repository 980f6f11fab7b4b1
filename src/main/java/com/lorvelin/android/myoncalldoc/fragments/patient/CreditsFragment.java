/*
 * Shows the patient's credit balance as US dollars and offers a button that opens the credit
 * purchase screen. While resumed, the fragment is registered as a web service observer and asks
 * for fresh patient info. When "patientInfoReceived" arrives, the data is merged into the static
 * UserVO.patient and the balance is redrawn. The balance is always read from UserVO.patient, so
 * the value given to newInstance is replaced before it is ever shown.
 */
package com.lorvelin.android.myoncalldoc.fragments.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.buying.BuyConsultationCreditsActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;

import java.text.NumberFormat;
import java.util.Locale;

public class CreditsFragment extends Fragment implements IObserver
{
    /**
     * Overwritten from UserVO.patient each time setCreditsField runs.
     */
    private float mCredits;
    private TextView mBalanceField;
    private WebService mWebService = WebService.getInstance();

    public static CreditsFragment newInstance(float credits)
    {
        CreditsFragment creditsDF = new CreditsFragment();
        creditsDF.setCredits(credits);
        return creditsDF;
    }

    public void setCredits(float credits)
    {
        mCredits = credits;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
        inflater.inflate(R.menu.main_patient, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        // Registering before the request lets the reply event reach this fragment.
        mWebService.registerObserver(this);
        mWebService.requestPatientInfoByToken(getActivity(), UserVO.getMe(getActivity()).getToken(getActivity()));
        super.onResume();

        // This shows the cached balance at once, and the event handler redraws it when fresh data
        // arrives. mBalanceField is already set, because onCreateView runs before onResume.
        setCreditsField();
    }

    @Override
    public void onPause()
    {
        // Unregistering on pause means no balance updates are applied while the fragment is not
        // visible.
        mWebService.removeObserver(this);
        super.onPause();
    }

    private void setCreditsField() {
        // The return value is discarded, and the next line relies on UserVO.patient being
        // non-null.
        UserVO.getMe(getActivity());
        mCredits = UserVO.patient.credits;

        // A fixed US locale keeps the dollar sign and separators whatever the device locale is:
        // 12.5 is shown as "$12.50".
        Locale locale = new Locale("en", "US");
        NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
        mBalanceField.setText(fmt.format(mCredits));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without this call, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_dialog_credits, container, false);

        mBalanceField = (TextView) view.findViewById(R.id.balanceField);

        Button buyButton = (Button) view.findViewById(R.id.buyButton);
        buyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startBuyConsultationActivity();
            }
        });



        return view;
    }

    private void startBuyConsultationActivity()
    {
        Intent intent = new Intent(getActivity(), BuyConsultationCreditsActivity.class);
        startActivity(intent);
    }

    public void handleEvent(Event event)
    {
        // Events that are not WebEvents, and WebEvents with other codes, are ignored.
        if (event instanceof WebEvent)
        {
            WebEvent webEvent = (WebEvent)event;

            if (webEvent.code.equals("patientInfoReceived"))
            {
                UserVO.getMe(getActivity());
                // The parser gets the existing patient object together with the new data, and its
                // result replaces the shared static value.
                UserVO.patient = JSONParser.parsePatientInfo(webEvent.data, UserVO.patient);
                setCreditsField();
            }
        }
    }
}
