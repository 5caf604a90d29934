package com.studio.b8word.ebooker.view;

import android.text.InputType;

/**
 * A {@link EBookerView} that enables EditText for the name field
 * against a premium case.
 * Responsible for a View state in which field name is editable.
 */
public class EditableEBookerView extends AbstractEBookerView {

    @Override
    public void enableNameEditing(){
        nameField.setInputType(InputType.TYPE_CLASS_TEXT);
        nameField.requestFocus();
        nameField.selectAll();
    }
}
