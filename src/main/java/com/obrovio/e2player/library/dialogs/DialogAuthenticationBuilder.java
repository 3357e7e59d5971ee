/*
 * Inflates an authentication layout through the DialogBuilder base and exposes the current text of
 * its two fields as username and password. Both setMessage overloads do nothing and return this,
 * so chained message calls keep the builder type but show no message text.
 */
package com.obrovio.e2player.library.dialogs;

import android.content.Context;
import android.widget.EditText;

import de.eltalor.gbplayer2.R;

public class DialogAuthenticationBuilder extends DialogBuilder {
    private EditText mUsername;
    private EditText mPassword;

    public DialogAuthenticationBuilder(final Context context) {
        super(context, R.layout.dialog_authentication_layout);
        mUsername = (EditText) mDialogView.findViewById(R.id.wizard_username);
        mPassword = (EditText) mDialogView.findViewById(R.id.wizard_password);
    }

    @Override
    public DialogAuthenticationBuilder setMessage(CharSequence message) {
        return this;
    }

    @Override
    public DialogAuthenticationBuilder setMessage(int message) {
        return this;
    }

    public String getUsername() {
        return mUsername.getText().toString();
    }

    public String getPassword() {
        return mPassword.getText().toString();
    }
}
