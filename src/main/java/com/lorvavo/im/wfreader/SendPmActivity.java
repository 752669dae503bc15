/*
 * Composes a private message to one recipient, reusing the title-and-body layout of the new-thread
 * screen. The recipient name comes from the intent extra I_MESSAGE_TO and also goes into the
 * screen title. OK starts SendPrivateMessageAsync with the recipient, title and body only when a
 * recipient is present; Cancel finishes the activity. The back key does nothing, and
 * onCreateDialog returns the sending progress dialog.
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

import com.pribelia.forum.forummiatanetvb.R;
import com.lorvavo.im.wfreader.core.SendPrivateMessageAsync;

public class SendPmActivity extends Activity {

    public static final String I_MESSAGE_TO = "messageTo";

    /**
     * Set only from the intent extras and read again when OK is clicked.
     */
    private String messageTo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insert_topic_pm_dialog);

        if (getIntent().getExtras() != null) {
            this.messageTo = getIntent().getExtras().getString(I_MESSAGE_TO);
        }

        setTitle("Send Private Message to " + this.messageTo);

        if (Boolean.parseBoolean(getString(R.string.debug_mode))) {
            ((EditText) this.findViewById(R.id.etTitle)).setText("This is title");
            ((EditText) this.findViewById(R.id.etBody)).setText("This is body of input");
        }

        bindOkButton();
        bindCancleButton();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is ignored, so the same cancelable progress dialog is returned every time.
        return ProgressDialog.show(this, getString(R.string.loading), "Sending private message", true, true);
    }

    private void bindOkButton() {
        ((Button) this.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = ((EditText) SendPmActivity.this.findViewById(R.id.etTitle)).getText().toString();
                String body = ((EditText) SendPmActivity.this.findViewById(R.id.etBody)).getText().toString();

                // A recipient has to be non-null and non-empty. Otherwise a toast appears and
                // nothing is sent. Title and body are not length-checked here, unlike the
                // new-thread screen.
                if (messageTo != null && messageTo.length() > 0) {
                    new SendPrivateMessageAsync(SendPmActivity.this, messageTo, title, body).execute();
                } else {
                    Toast.makeText(SendPmActivity.this.getBaseContext(), "ERROR: no receipt", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void bindCancleButton() {
        ((Button) this.findViewById(R.id.btnCancle)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendPmActivity.this.finish();
            }
        });
    }

    /**
     * The empty override swallows the back key, so Cancel is the way out.
     */
    @Override
    public void onBackPressed() {
    }
}
