/*
 * Contract the converter presenter uses to drive the screen: it is set via setPresenter, then
 * calls these methods to show names, progress, errors and the fab's current action, with bundle
 * save and restore.
 */
package com.studio.b8word.ebooker.view;

import android.os.Bundle;

import app.presenter.ConverterPresenter;
import billing.lifecycle.Lifecycle;

public interface EBookerView extends Lifecycle {
    void setPresenter(ConverterPresenter presenter);

    void updateName(String displayedName);

    void saveState(Bundle currentState);

    void restoreState(Bundle newState);

    void animateProgressTo(int value);

    void showError(String message);

    void showSending();

    void enableNameEditing();

    void showNotification(String message);

    void onFabPressed();

    void rotateFab();

    void showRetryState();

    void resetView();

    void showCancelState();
}
