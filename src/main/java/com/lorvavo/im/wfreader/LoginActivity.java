/*
 * Shows a login form. The OK button reads the two text fields and hands them to LoginAsync in the
 * background. onCreateDialog returns an indeterminate, cancelable progress dialog for whatever id
 * is requested.
 */
package com.lorvavo.im.wfreader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorvavo.im.wfreader.core.LoginAsync;
import com.pribelia.forum.forummiatanetvb.R;

public class LoginActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_form);

        setTitle("Login to " + getString(R.string.name));

        // Prefills both fields only when the debug_mode string parses as true.
        if (Boolean.parseBoolean(getString(R.string.debug_mode))) {
            ((EditText) findViewById(R.id.editText1)).setText("demo_user");
            ((EditText) findViewById(R.id.editText2)).setText("PASSWORD_PLACEHOLDER");
        }

        bindOkButton();
    }

    private void bindOkButton() {

        ((Button) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = ((EditText) findViewById(R.id.editText1)).getText().toString();
                String password = ((EditText) findViewById(R.id.editText2)).getText().toString();
                // The order matters: the username goes first and the password second in the
                // varargs passed to execute. The fields are read at click time.
                new LoginAsync(LoginActivity.this).execute(username, password);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return ProgressDialog.show(this, getString(R.string.loading), "Authenting", true, true);
    }

}
