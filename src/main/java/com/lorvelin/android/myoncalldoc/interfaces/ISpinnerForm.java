package com.lorvelin.android.myoncalldoc.interfaces;

import android.widget.AdapterView;

import java.util.List;

/**
 * A form whose value is picked from a list.
 */
public interface ISpinnerForm extends IForm {

    void setList(List<String> list);

    void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener);
}
