package com.lorvelin.android.myoncalldoc.interfaces;

import java.util.List;

/**
 * An input form of a profile screen: holds a value, checks it and marks itself when invalid.
 */
public interface IForm {

    boolean isValid();

    String getValue();

    void setValue(String value);

    void setValue(List<String> value);

    void setRedBorder();

    void disableRedBorder();
}
