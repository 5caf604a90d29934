package com.studio.b8word.ebooker.view;

import com.studio.b8word.ebooker.R;

/**
 * A {@link EBookerView} with disabled EditText for the name field
 * against a non-premium case.
 * Responsible for a View state in which field name is locked.
 */
public class LockedEBookerView extends AbstractEBookerView {
    @Override
    public void enableNameEditing(){
        showNotification(getContext().getResources().
                getString(R.string.toast_premium_functionality));
    }
}
