/*
 * Inflates the authentication layout under the page title and binds its two edit fields to the
 * page data, so each edit is stored under the user name or password key and the page is notified.
 */
package com.obrovio.e2player.library.wizard.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrovio.e2player.library.wizard.model.AuthenticationInfoPage;

import de.eltalor.gbplayer2.R;

/**
 * Edits the user name and password of AuthenticationInfoPage.
 */
public class AuthenticationInfoFragment extends PageFragment {

    public static AuthenticationInfoFragment create(String key) {
        return withKey(new AuthenticationInfoFragment(), key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflatePage(inflater, container, R.layout.wizard_page_authentication_info);
        // Each field opens with its stored value, so earlier entries reappear when the view is
        // recreated.
        bindText(rootView, R.id.wizard_username, AuthenticationInfoPage.USERNAME_DATA_KEY);
        bindText(rootView, R.id.wizard_password, AuthenticationInfoPage.PASSWORD_DATA_KEY);
        return rootView;
    }
}
