/*
 * Collects an artist name and a track name, then posts them as a sticky AddTrackEvent on the
 * default EventBus. onCreate sets the layout, styles the window and binds the views from the
 * window's decor view. The add button exists as two views, a working one and a disabled
 * look-alike, and refreshAddButton shows exactly one of them. Text watchers on both fields swap
 * the pair so that the working button appears only while both fields are non-empty. Pressing it
 * posts the event and then dismisses the dialog.
 */
package net.zenvevik.cokeconnections.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import de.greenrobot.event.EventBus;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.models.Track;
import net.zenvevik.cokeconnections.models.events.AddTrackEvent;
import net.zenvevik.core.utils.Views;

public class AddTrackDialog extends Dialog {


    View view;
    /**
     * addButton and addButtonDisabled are swapped by refreshAddButton. Only addButton gets a click
     * listener, so tapping the disabled one does nothing.
     */
    Button addButton, addButtonDisabled, cancelButton;
    EditText et_artistName, et_trackName;

    public AddTrackDialog(Context context) {
        super(context, R.style.AppTheme_Dialog);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        initDialogLayout();
        Window dialogWindow = getWindow();
        initCustomDialogWindow(dialogWindow);
        view = dialogWindow.getDecorView();
        // Clearing these flags lets the window take focus and work with the soft keyboard, which
        // the delayed focus request below depends on.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        bindViews();


    }

    private void bindViews() {

        cancelButton = Views.findById(view, R.id.btn_cancel);
        addButton = Views.findById(view, R.id.btn_add_track);
        addButtonDisabled = Views.findById(view, R.id.btn_add_track_deactivated);

        // Both fields start empty, so the dialog opens with the disabled look-alike showing.
        addButton.setVisibility(View.GONE);
        addButtonDisabled.setVisibility(View.VISIBLE);
        et_artistName = Views.findById(view, R.id.et_artist);
        et_trackName = Views.findById(view, R.id.et_track);


        // The focus and keyboard request waits 200 ms so that it runs after the window is up.
        // showSoftInput is only called if the artist field actually took focus.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (et_artistName.requestFocus()) {

                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(et_artistName, InputMethodManager.SHOW_IMPLICIT);

                }
            }
        }, 200);

        et_artistName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the new artist text and is checked against the current track text. The
                // visibility tests make it act only on a change of state. For example, typing the
                // first letter of an artist while a track is already entered shows the add button,
                // and clearing either field hides it again.
                if (s.length() > 0 && et_trackName.getText().toString().length() > 0 && addButton.getVisibility() == View.GONE)
                    refreshAddButton(true);
                else if (addButton.getVisibility() == View.VISIBLE && (s.length() == 0 || et_trackName.getText().toString().length() == 0))
                    refreshAddButton(false);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_trackName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the artist watcher: s is the new track text, checked against the current
                // artist text.
                if (s.length() > 0 && et_artistName.getText().toString().length() > 0 && addButton.getVisibility() == View.GONE)
                    refreshAddButton(true);
                else if (addButton.getVisibility() == View.VISIBLE && (s.length() == 0 || et_artistName.getText().toString().length() == 0))
                    refreshAddButton(false);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        setOnClickListeners();
    }

    /**
     * true shows the working button and hides the look-alike, false does the reverse, so exactly
     * one of the two is visible after any call.
     */
    private void refreshAddButton(boolean show) {
        if (show) {
            addButton.setVisibility(View.VISIBLE);
            addButtonDisabled.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.GONE);
            addButtonDisabled.setVisibility(View.VISIBLE);
        }
    }

    private void setOnClickListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAddTrackRequest();
                // The event is posted before dismiss. Being sticky, it stays on the bus for
                // subscribers that register later.
                dismiss();

            }
        });


    }

    private void sendAddTrackRequest() {
        // The texts are taken as typed, without trimming, so names that are only spaces pass the
        // non-empty check and are sent.
        Track t = new Track(et_trackName.getText().toString(), et_artistName.getText().toString(), "");

        EventBus.getDefault().postSticky(new AddTrackEvent(t));

    }


    private void initDialogLayout() {
        setContentView(R.layout.dialog_add_track);
        setTitle(null);
    }

    /**
     * Same window styling as the confirmation dialog: transparent background, fullscreen flag,
     * full width and content height.
     */
    public static void initCustomDialogWindow(Window dialogWindow) {
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
