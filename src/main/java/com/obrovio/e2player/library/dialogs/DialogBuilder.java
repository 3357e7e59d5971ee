package com.obrovio.e2player.library.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.eltalor.gbplayer2.R;

/**
 * An AlertDialog.Builder whose title, message and custom view sit in dialog_layout (mDialogView),
 * under a title in the app's dialog colour. A layout given to the constructor goes into the custom
 * panel. Lists and buttons stay the framework's. mDialogView becomes the dialog's view only once
 * something is put in it, as the framework keeps room for any view, even an empty one.
 */
public class DialogBuilder extends AlertDialog.Builder {
    protected View mDialogView;
    private TextView mTitle;
    private View mTitleDivider;
    private TextView mMessage;

    public DialogBuilder(final Context context) {
        this(context, R.layout.dialog_layout);
    }

    public DialogBuilder(final Context context, int layout) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        mDialogView = inflater.inflate(R.layout.dialog_layout, null);
        mTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        mTitleDivider = mDialogView.findViewById(R.id.titleDivider);
        mMessage = (TextView) mDialogView.findViewById(R.id.alertMessage);

        // The title shows once one is set.
        mTitle.setVisibility(View.GONE);
        mTitleDivider.setVisibility(View.GONE);

        if (layout != R.layout.dialog_layout) {
            setCustomView(inflater.inflate(layout, (FrameLayout) mDialogView.findViewById(R.id.customPanel), false));
        }
    }

    public DialogBuilder setCustomView(View view) {
        ((FrameLayout) mDialogView.findViewById(R.id.customPanel)).addView(view);
        setView(mDialogView);
        return this;
    }

    @Override
    public DialogBuilder setTitle(CharSequence title) {
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
        mTitleDivider.setVisibility(View.VISIBLE);
        setView(mDialogView);
        return this;
    }

    @Override
    public DialogBuilder setTitle(int title) {
        return setTitle(getContext().getText(title));
    }

    @Override
    public DialogBuilder setIcon(int icon) {
        mTitle.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        return this;
    }

    @Override
    public DialogBuilder setMessage(CharSequence message) {
        mMessage.setText(message);
        mMessage.setVisibility(View.VISIBLE);
        setView(mDialogView);
        return this;
    }

    @Override
    public DialogBuilder setMessage(int message) {
        return setMessage(getContext().getText(message));
    }
}
