/*
 * Shows a dialog with no window title, holding a title, a message and two buttons, configured
 * through chained setters that each return the dialog. Each button setter labels its button and,
 * on a click, first dismisses the dialog and then calls the listener with the clicked button. The
 * layout is set in the constructor, so the setters' view lookups work right after construction.
 */
package jp.co.cylavik.chocola.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.co.cylavik.chocola.R;

/** タイトル、メッセージと「はい」「いいえ」のボタンを持つダイアログ。 */
public class CustomDialog extends Dialog {

    /** ボタンが押されたときに呼ばれる。 */
    public interface ClickButtonListener {
        void onClickButton(Button btn);
    }

    public CustomDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView; Android throws if a feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
    }

    public CustomDialog setTitle(String title) {
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        return this;
    }

    public CustomDialog setMessage(String message) {
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        return this;
    }

    public CustomDialog setYesClickButtonListener(String label, ClickButtonListener listener) {
        setButton(R.id.dialog_yes, label, listener);
        return this;
    }

    public CustomDialog setNoClickButtonListener(String label, ClickButtonListener listener) {
        setButton(R.id.dialog_no, label, listener);
        return this;
    }

    /** ボタンにラベルを付け、押されたらダイアログを閉じてリスナーを呼ぶ。 */
    private void setButton(int id, String label, final ClickButtonListener listener) {
        final Button button = (Button) findViewById(id);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the listener runs means the listener can finish the activity
                // or show another dialog while this one is already gone.
                dismiss();
                listener.onClickButton(button);
            }
        });
    }
}
