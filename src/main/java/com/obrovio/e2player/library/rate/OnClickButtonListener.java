/*
 * Callback with a single method, onClickButton, which receives an int argument named which.
 */
package com.obrovio.e2player.library.rate;

public interface OnClickButtonListener {
    void onClickButton(int which);
}
