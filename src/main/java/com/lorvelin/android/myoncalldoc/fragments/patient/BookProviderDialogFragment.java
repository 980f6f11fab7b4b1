/*
 * Shows a booking summary for one provider and time slot, and sends the booking when the user
 * confirms it. newInstance puts the provider and the booking into the arguments, and onCreate
 * copies them into fields. onCreateView fills the name, type, price and date fields from those
 * fields and wires the send button. sendRequest passes the booking and the current user's token to
 * the web service, then opens the main patient screen at once, with no check of the outcome in
 * this class.
 */
package com.lorvelin.android.myoncalldoc.fragments.patient;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.model.vo.BookConsultationVO;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;

public class BookProviderDialogFragment extends DialogFragment
{
    private static final String PROVIDER_ARG = "provider";
    private static final String BOOKING_ARG = "booking";

    private ProviderVO mProvider;
    private BookConsultationVO mBookConsultationVO;
    /**
     * Taken from WebService.getInstance when the fragment object is constructed, so the field is
     * ready before any lifecycle method runs.
     */
    private WebService mWebService = WebService.getInstance();

    /**
     * Both values must be non-null, because onCreateView reads their fields without any check.
     * They are kept in the arguments, so a dialog the system recreates reads them back in onCreate.
     */
    public static BookProviderDialogFragment newInstance(ProviderVO provider, BookConsultationVO bookConsultationVO)
    {
        BookProviderDialogFragment bookProviderDF = new BookProviderDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(PROVIDER_ARG, provider);
        args.putSerializable(BOOKING_ARG, bookConsultationVO);
        bookProviderDF.setArguments(args);
        return bookProviderDF;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments returns null for a fragment built with the plain constructor, so instances
        // must come from newInstance or this line throws.
        setProvider((ProviderVO) getArguments().getParcelable(PROVIDER_ARG));
        setBookConsultationVO((BookConsultationVO) getArguments().getSerializable(BOOKING_ARG));

        // The style has to be set here, before the dialog is built, or the framework will not
        // apply the no-title theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A transparent window background lets the layout's own background and shape show instead
        // of the theme's dialog frame.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = inflater.inflate(R.layout.fragment_dialog_book_provider, container, false);

        TextView nameField = (TextView) view.findViewById(R.id.nameField);
        // The three parts are joined with single spaces, and a null part shows as the text "null"
        // through string concatenation.
        nameField.setText(mProvider.salutation + " " + mProvider.firstName + " " + mProvider.lastName);
        TextView providerTypeField = (TextView) view.findViewById(R.id.providerTypeField);
        providerTypeField.setText(mProvider.type);

        TextView priceField = (TextView) view.findViewById(R.id.priceField);
        // The price is appended as it is, with no number formatting: a price of 50 shows as the
        // session cost label followed by ": $50".
        priceField.setText(getText(R.string.session_cost) + ": $" + mProvider.price);

        TextView dateTimeField = (TextView) view.findViewById(R.id.dateTimeField);
        // Date and time are shown exactly as stored in the booking, separated by one space.
        dateTimeField.setText(mBookConsultationVO.date +" "+ mBookConsultationVO.time);

        Button sendRequestButton = (Button) view.findViewById(R.id.sendRequestButton);
        sendRequestButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sendRequest();
            }
        });

        return view;
    }

    public void setProvider(ProviderVO provider)
    {
        mProvider = provider;
    }

    public void setBookConsultationVO(BookConsultationVO bookConsultationVO)
    {
        mBookConsultationVO = bookConsultationVO;
    }

    private void sendRequest()
    {
        // The token is read from the current user each time the button is pressed, not cached in
        // this fragment.
        mWebService.bookConsultation(getActivity(), mBookConsultationVO, UserVO.getMe(getActivity()).getToken(getActivity()));
        // The main patient screen opens right after the call is made, and this dialog is not
        // dismissed here.
        startMainPatientActivity();
    }

    private void startMainPatientActivity()
    {
        Intent intent = new Intent(getActivity(), MainPatientActivity.class);
        startActivity(intent);
    }
}
