package com.pririvex.anysign.anysignjs.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.pririvex.anysign.anysignjs.R;
import com.pririvex.anysign.anysignjs.helpers.Log;

/**
 * A generic yes/no question ("Are you sure?"). Yes calls yesAction, No calls noAction; either one
 * closes the dialog first. Cancelling with Back counts as No. A theme of 0 uses the activity's
 * dialog theme.
 */
public class DialogChoice extends Dialog {

    private final IChoiceDialogYesNo mChoiceListener;

    public DialogChoice(Activity activity, int themeResId, IChoiceDialogYesNo choiceListener) {
        super(activity, themeResId);
        mChoiceListener = choiceListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choice);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        Button yesButton = findViewById(R.id.btnChoiceYes);
        Button noButton = findViewById(R.id.btnChoiceNo);
        yesButton.setOnClickListener(v -> {
            Log.d("ANYSIGN", "DialogChoice: yes");
            dismiss();
            if (mChoiceListener != null)
                mChoiceListener.yesAction();
        });
        noButton.setOnClickListener(v -> {
            Log.d("ANYSIGN", "DialogChoice: no");
            dismiss();
            if (mChoiceListener != null)
                mChoiceListener.noAction();
        });
        setOnCancelListener(dialog -> {
            Log.d("ANYSIGN", "DialogChoice: canceled");
            if (mChoiceListener != null)
                mChoiceListener.noAction();
        });
        // The safe answer has the focus, so a stray remote OK press keeps things as they are.
        noButton.requestFocus();
    }
}
