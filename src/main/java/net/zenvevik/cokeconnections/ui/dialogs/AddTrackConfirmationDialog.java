/*
 * Shows a full-width dialog that reports whether adding a track worked, with one OK button that
 * closes it. The constructor does all the setup: it sets the layout, styles the window through
 * initCustomDialogWindow, keeps the window's decor view so bindViews can find the status text and
 * the button in it, and then picks the success or failure string.
 */
package net.zenvevik.cokeconnections.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.core.utils.Views;

public class AddTrackConfirmationDialog extends Dialog {
    View view;


    public AddTrackConfirmationDialog(Context context, boolean addTrackSucceeded) {
        super(context, R.style.AppTheme_Dialog);
        initDialogLayout();
        Window dialogWindow = getWindow();
        initCustomDialogWindow(dialogWindow);
        // The decor view holds the content view, so this lookup root only works after
        // initDialogLayout has called setContentView.
        view = dialogWindow.getDecorView();
        // Clearing both flags lets the dialog window take focus and work with the soft keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        bindViews(addTrackSucceeded);


    }

    private void bindViews(boolean addTrackSucceeded) {
        // Both branches write the same text view, so the chosen string replaces whatever text the
        // layout gave it.
        if(addTrackSucceeded)
            ((TextView)Views.findById(view, R.id.et_add_track_status)).setText(getContext().getResources().getString(R.string.add_track_succeeded));



        else
            ((TextView)Views.findById(view, R.id.et_add_track_status)).setText(getContext().getResources().getString(R.string.add_track_failed));


        Views.findById(view, R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });
    }


    private void initDialogLayout() {
        setContentView(R.layout.dialog_confirm_add_track);
        setTitle(null);
    }

    /**
     * Being static, it needs no dialog instance and only changes the window it is given. The
     * transparent background leaves only the layout's own drawing visible, and the window spans
     * the screen width but is only as tall as its content.
     */
    public static void initCustomDialogWindow(Window dialogWindow) {
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
