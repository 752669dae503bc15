/*
 * Lets the user write a reply to a thread. The text field may be prefilled with a previous message
 * passed under I_PREV_MESSAGE. OK checks the text with AsyncHelper.verifyUserInputCorrect and
 * starts ReplayAsync only if the check passes; Cancel finishes the activity. The back key does
 * nothing, and onCreateDialog returns the posting progress dialog.
 */
package com.lorvavo.im.wfreader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvavo.im.wfreader.core.ReplayAsync;
import com.lorvavo.im.wfreader.util.AsyncHelper;
import com.pribelia.forum.forummiatanetvb.R;

public class ReplayActivity extends Activity {

    public static final String I_PREV_MESSAGE = "prevMessage";

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.replay_dialog);

        this.setTitle("Replay to Thread");

        if (Boolean.parseBoolean(getString(R.string.debug_mode))) {
            ((EditText) this.findViewById(R.id.editText1)).setText("this is test replay");
        }

        // append adds the previous message after any text already in the field, such as the debug
        // prefill.
        if (this.getIntent().getExtras() != null) {
            String prevMessage = this.getIntent().getExtras().getString(I_PREV_MESSAGE);
            EditText et = (EditText) this.findViewById(R.id.editText1);
            et.append(prevMessage);
        }

        Button btnOk = (Button) findViewById(R.id.button1);
        // Each button is bound only if the layout contains it, so a layout without one does not
        // fail with a NullPointerException.
        if (btnOk != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String userText = ((EditText) ReplayActivity.this.findViewById(R.id.editText1)).getText()
                            .toString();
                    // The same text is passed as both arguments, so the one message has to satisfy
                    // both checks.
                    if (!AsyncHelper.verifyUserInputCorrect(ReplayActivity.this, userText, userText)) {
                        Toast.makeText(ReplayActivity.this, "Message is too short", Toast.LENGTH_LONG).show();
                    } else {
                        // execute gets no parameters because the text travels through the
                        // constructor.
                        new ReplayAsync(ReplayActivity.this, userText).execute();
                    }
                }
            });
        }

        Button btnCancle = (Button) findViewById(R.id.button2);
        if (btnCancle != null) {
            btnCancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReplayActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is ignored, so the same cancelable progress dialog is returned every time.
        return ProgressDialog.show(this, getString(R.string.loading), "Posting replay", true, true);
    }

    @Override
    public void onBackPressed() {
    }
}
