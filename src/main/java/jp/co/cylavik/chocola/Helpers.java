package jp.co.cylavik.chocola;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class Helpers {

    /**
     * Hides the soft keyboard, whichever view of the activity has it open.
     */
    public static void hideOnScreenKeyboard(final Activity activity) {
        // The decor view's window token belongs to the whole activity window, so the keyboard
        // closes whichever of its views holds focus.
        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
