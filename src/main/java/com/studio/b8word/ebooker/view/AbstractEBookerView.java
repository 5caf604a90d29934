/*
 * Base screen view bound to an Activity. attach looks up the widgets and wires a long press that
 * converts a URL from the clipboard. After that, a presenter set through setPresenter receives the
 * user's actions. One floating action button changes meaning with the conversion stage, tracked in
 * fabState, and the show and reset methods swap its icon and which of the name field, progress
 * layout and error message is visible. saveState and restoreState use the same bundle keys so this
 * visible state survives recreation, and subclasses supply enableNameEditing.
 */
package com.studio.b8word.ebooker.view;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.presenter.ConverterPresenter;
import app.rating.RatingPrompt;
import billing.lifecycle.ContextLifecycle;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.studio.b8word.ebooker.R;

import java.net.URL;

public abstract class AbstractEBookerView extends ContextLifecycle implements EBookerView {
    private ConverterPresenter presenter;
    private TextView errorMessage;
    private View progressLayout;
    private ImageButton editNameButton;
    /**
     * Target last passed to animateProgressTo, or the restored percent; saveState stores this
     * value, not the counter shown on screen.
     */
    private int progress;

    protected EditText nameField;
    private TextView progressText;
    private FloatingActionButton fab;
    /**
     * Decides which presenter call onFabPressed makes; it is saved by enum name and matched back
     * in restoreState.
     */
    private FabState fabState;

    private enum FabState {ADD, CONVERT, CANCEL, RETRY, SEND}

    /**
     * Starts a fade-out of the icon, sets the icon and fabState for the requested state, then
     * starts a fade-in, so the next press goes to the matching presenter call.
     */
    private void switchFabTo(FabState state) {
        fab.setEnabled(false);
        ObjectAnimator animator = ObjectAnimator.ofFloat(fab, "imageAlpha", 1, 0);
        animator.setDuration(1000);
        animator.start();

        switch (state) {
            case ADD:
                fab.setImageResource(R.drawable.ic_add_black_24dp);
                fabState = FabState.ADD;
                break;
            case CONVERT:
                fab.setImageResource(R.drawable.ic_rotate_right_black_24dp);
                fabState = FabState.CONVERT;
                break;
            case SEND:
                fab.setImageResource(R.drawable.ic_send_black_24dp);
                fabState = FabState.SEND;
                break;
            case RETRY:
                fab.setImageResource(R.drawable.ic_refresh_black_24dp);
                fabState = FabState.RETRY;
                break;
            case CANCEL:
                fab.setImageResource(R.drawable.ic_clear_black_24dp);
                fabState = FabState.CANCEL;
                break;
        }
        animator = ObjectAnimator.ofFloat(fab, "imageAlpha", 0, 1);
        animator.setDuration(500);
        animator.start();
        fab.setEnabled(true);
    }

    /**
     * Hides the edit button and sets the name field back to TYPE_NULL, which undoes any input type
     * a subclass set in enableNameEditing.
     */
    private void lockName() {
        editNameButton.setVisibility(View.GONE);
        nameField.setInputType(EditorInfo.TYPE_NULL);
    }

    /**
     * Makes the edit-name button visible and plays the ticking animator resource on it.
     */
    private void startTickingAnimation() {
        editNameButton.setVisibility(View.VISIBLE);
        AnimatorSet animation = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.ticking_animation);
        animation.setTarget(editNameButton);
        animation.start();
    }

    @Override
    public void showSending() {
        switchFabTo(FabState.SEND);
        progressLayout.setVisibility(View.GONE);
        nameField.setVisibility(View.VISIBLE);
        RatingPrompt.maybeShow((Activity) getContext(), 11, 4);
        startTickingAnimation();
    }

    @Override
    public void animateProgressTo(final int value) {
        progress = value;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The displayed text is the starting point, so it must hold a plain integer; if it
                // already equals or exceeds value, nothing changes and no tick is reposted.
                int current = Integer.parseInt(progressText.getText().toString());
                if (current < value) {
                    current++;
                    progressText.setText(String.valueOf(current));
                    handler.postDelayed(this, 30);
                }
                // On reaching 100, the counter goes back to "0" 50 ms later.
                if (current == 100) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressText.setText("0");
                        }
                    }, 50);
                }

            }
        }, 30);
    }

    @Override
    public void attach(Context context) {
        super.attach(context);
        final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        fabState = FabState.ADD;
        Activity activity = (Activity) context;
        progressLayout = activity.findViewById(R.id.progress_layout);
        nameField = activity.findViewById(R.id.id_displayed_name);
        progressText = activity.findViewById(R.id.id_displayed_progress);
        AppCompatActivity appActivity = (AppActivity) context;
        editNameButton = appActivity.findViewById(R.id.id_edit_file_name);
        errorMessage = activity.findViewById(R.id.id_error_message);
        fab = activity.findViewById(R.id.id_fab);

        // The name starts read-only; only a subclass's enableNameEditing changes the input type.
        nameField.setInputType(EditorInfo.TYPE_NULL);
        // A long press looks for a URL on the clipboard through the presenter and starts a
        // conversion only when one is found, so setPresenter must already have been called.
        nameField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                vibrator.vibrate(50);
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                URL url = presenter.getUrlFromClipboard(clipboardManager);
                if (url != null) {
                    presenter.convertUrl(url);
                }
                return true;
            }
        });
        Toolbar bar = appActivity.findViewById(R.id.id_toolbar);
        appActivity.setSupportActionBar(bar);
    }

    @Override
    public void restoreState(Bundle savedState) {
        nameField.setText(savedState.getCharSequence("com.studio.bit8word.title"));
        if (progressText.isShown()) {
            progressText.setText(String.valueOf(savedState.getInt("com.studio.bit8word.percent")));
        }

        if (savedState.getBoolean("com.studio.bit8word.restore_spinner")) {
            nameField.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            progress = savedState.getInt("com.studio.bit8word.percent");
            progressText.setText(String.valueOf(progress));
        }

        if (savedState.getBoolean("com.studio.bit8word.edit_title_button")) {
            editNameButton.setVisibility(View.VISIBLE);
        }

        String fabStateName = savedState.getString("com.studio.bit8word.fab");

        // Enum names are matched ignoring case; a missing or unknown name leaves fabState at the
        // ADD set in attach.
        for (FabState state : FabState.values()) {
            if (state.name().equalsIgnoreCase(fabStateName)) {
                switchFabTo(state);
                return;
            }
        }
    }

    @Override
    public void setPresenter(ConverterPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void updateName(String displayedName) {
        String name = displayedName;
        int max_length = 53;

        if (displayedName.length() > max_length) {
            int portion_length = (max_length - 3) / 2;
            String first_portion = displayedName.substring(0, portion_length);
            String second_portion = displayedName.substring(displayedName.length() - portion_length, displayedName.length());
            name = first_portion + "..." + second_portion;
        }
        nameField.setText(name);
    }

    @Override
    public void saveState(Bundle currentState) {
        currentState.putCharSequence("com.studio.bit8word.title",
                nameField.getText());
        currentState.putBoolean("com.studio.bit8word.edit_title_button",
                editNameButton.getVisibility() == View.VISIBLE);
        currentState.putInt("com.studio.bit8word.percent",
                progress);
        currentState.putString("com.studio.bit8word.fab", fabState.name());
        currentState.putBoolean("com.studio.bit8word.restore_spinner",
                progressLayout.isShown());
    }

    @Override
    public void showError(final String message) {
        switchFabTo(FabState.RETRY);
        progressLayout.setVisibility(View.GONE);
        errorMessage.setVisibility(View.VISIBLE);
        showNotification(message);
    }

    @Override
    public void showNotification(final String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFabPressed() {
        fab.setEnabled(false);
        switch (fabState) {
            case ADD:
                presenter.pickFile();
                break;
            case CONVERT:
                presenter.startConversion();
                break;
            case CANCEL:
                presenter.cancelConversion();
                break;
            case SEND:
                presenter.sendByEmail(nameField.getText().toString());
                break;
            // Retry cancels any running conversion before reconverting, then hides the error
            // message.
            case RETRY:
                presenter.cancelConversion();
                presenter.reconvert();
                errorMessage.setVisibility(View.GONE);
                break;
        }
        fab.setEnabled(true);

    }

    @Override
    public void rotateFab() {
        switchFabTo(FabState.CONVERT);
        ObjectAnimator animator = ObjectAnimator.ofFloat(fab, "rotation", 0, 360);
        animator.setDuration(1500);
        animator.start();
    }

    @Override
    public void showRetryState() {
        switchFabTo(FabState.RETRY);
        progressLayout.setVisibility(View.GONE);
        errorMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetView() {
        switchFabTo(FabState.ADD);
        progressLayout.setVisibility(View.GONE);
        errorMessage.setVisibility(View.GONE);
        nameField.setVisibility(View.VISIBLE);
        updateName("");
        lockName();
    }

    @Override
    public void showCancelState() {
        switchFabTo(FabState.CANCEL);
        progressText.setText("0");
        nameField.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }
}
