/*
 * Collects a title and body for a new forum thread and posts them in the background. The caller
 * passes the target URL under I_CREATE_TOPIC_URL. On OK, AsyncHelper.verifyUserInputCorrect checks
 * both fields, and InsertTopicAsync is started with that URL only if the check passes.
 * onCreateDialog supplies the progress dialog, whose message quotes the title typed at that
 * moment. The back key does nothing, so Cancel is the only control here that closes the screen.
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
import com.lorvavo.im.wfreader.core.InsertTopicAsync;
import com.lorvavo.im.wfreader.util.AsyncHelper;

public class InsertTopicActivity extends Activity {

    /**
     * Intent extra key under which the caller supplies the URL for creating the topic.
     */
    public static String I_CREATE_TOPIC_URL = "createTopicUrl";

    private String createTopicUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insert_topic_pm_dialog);

        setTitle("Create a New Thread");

        // Boolean.parseBoolean yields true only for "true" in any letter case. Any other resource
        // value leaves the fields empty.
        if (Boolean.parseBoolean(getString(R.string.debug_mode))) {
            ((EditText) this.findViewById(R.id.etTitle)).setText("This is title");
            ((EditText) this.findViewById(R.id.etBody)).setText("This is body of input");
        }

        // OK gets a listener only when the intent carries extras. Cancel is bound in every case.
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            this.createTopicUrl = this.getIntent().getExtras().getString(I_CREATE_TOPIC_URL);
            bindOkButton(this.createTopicUrl);
        }

        bindCancleButton();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is ignored, so every dialog request returns this same indeterminate, cancelable
        // progress dialog. The title is read when the dialog is created.
        return ProgressDialog.show(this, getString(R.string.loading), "Creating thread \" "
                + ((EditText) this.findViewById(R.id.etTitle)).getText().toString() + "\" ", true, true);
    }

    /**
     * The empty body swallows the back key.
     */
    @Override
    public void onBackPressed() {
    }

    private void bindOkButton(final String createTopicUrl) {
        ((Button) this.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String titleToBePosted = ((EditText) InsertTopicActivity.this.findViewById(R.id.etTitle)).getText()
                        .toString();
                String bodyToBePosted = ((EditText) InsertTopicActivity.this.findViewById(R.id.etBody)).getText()
                        .toString();

                // If the check fails, only a toast is shown and nothing is posted. The user can
                // edit the fields and press OK again.
                if (!AsyncHelper.verifyUserInputCorrect(InsertTopicActivity.this, titleToBePosted, bodyToBePosted)) {
                    Toast.makeText(InsertTopicActivity.this, "Title or body is too short", Toast.LENGTH_LONG).show();
                } else {
                    new InsertTopicAsync(InsertTopicActivity.this, titleToBePosted, bodyToBePosted)
                            .execute(createTopicUrl);
                }
            }
        });
    }

    private void bindCancleButton() {
        Button btnCancle = (Button) this.findViewById(R.id.btnCancle);
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InsertTopicActivity.this.finish();
            }
        });
    }
}
