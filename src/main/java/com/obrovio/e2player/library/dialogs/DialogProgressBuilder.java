/*
 * Inflates a progress layout whose message TextView takes the text from either setMessage
 * overload, returning this so calls can be chained.
 */
package com.obrovio.e2player.library.dialogs;

import android.content.Context;
import android.widget.TextView;

import de.eltalor.gbplayer2.R;

public class DialogProgressBuilder extends DialogBuilder {
    private TextView mMessage;

    public DialogProgressBuilder(final Context context) {
        super(context, R.layout.dialog_progress_layout);
        mMessage = (TextView) mDialogView.findViewById(R.id.message);
    }

    @Override
    public DialogProgressBuilder setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }

    @Override
    public DialogProgressBuilder setMessage(int message) {
        mMessage.setText(message);
        return this;
    }
}
