// Stand-in for the loading-button library (br.com.simplepass:loading-button-android), which no
// reachable registry serves: the callback that CircularProgressButton.revertAnimation takes.
package br.com.simplepass.loading_button_lib.interfaces;

public interface OnAnimationEndListener {
    void onAnimationEnd();
}
