/*
 * Base for registration wizard pages: a subclass assigns its back and next buttons and page-number
 * field, then calls initButtonListeners so both clicks are forwarded to the NavigationPage given
 * through setRegPage.
 */
package com.lorvelin.android.myoncalldoc.fragments.registration;

import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.interfaces.IRegistrationPage;
import com.lorvelin.android.myoncalldoc.interfaces.NavigationPage;

public abstract class BaseRegFragmentPage extends Fragment implements IRegistrationPage {

    private NavigationPage mRegPage;

    //TODO: refactor -> make implicit link between buttons, fields and pageNum set
    protected Button mBackButton,
                     mNextButton;
    protected TextView mPageNumField;

    public void setRegPage(NavigationPage regActivity) {
        mRegPage = regActivity;
    }

    /**
     * Both buttons must be assigned before this runs. The listeners read mRegPage only at click
     * time, so setRegPage may come later but must come before the first click.
     */
    protected void initButtonListeners() {

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRegPage.clickBack(v);
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRegPage.clickNext(v);
            }
        });
    }


    public Button getBackButton() { return mBackButton; }
    public TextView getPageNumViewField() { return mPageNumField; }
    public Button getNextButton() { return mNextButton; }
}
