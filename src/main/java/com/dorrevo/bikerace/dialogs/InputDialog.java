/*
 * Asks the user for a line of text under a message, with one or two buttons that each hand the
 * typed text to their own InputListener. Buttons follow the same rule as GenericDialog: two
 * non-null option texts give two buttons, otherwise one button bound to whichever text is
 * non-null. setupButton also configures the shared input field, and the keyboard's Go or Done
 * action delivers the text to a listener just as a button does.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class InputDialog extends BaseDialog {

    public interface InputListener {
        void onInput(String input);
    }

    public InputDialog(Context context, String message, String optionText1, String optionText2, final InputListener listener1, final InputListener listener2) {
        super(context, R.style.CustomDialogTheme);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.generic_dialog_with_input, null);
        setupView(context, rootView);
        TextView text = (TextView) rootView.findViewById(R.id.DialogWithInput_Text);
        text.setText(message);

        View oneButtonContainer = rootView.findViewById(R.id.DialogWithInput_One_Button_Container);
        View twoButtonsContainer = rootView.findViewById(R.id.DialogWithInput_Two_Buttons_Container);

        // One field serves all buttons; each listener reads its text only at the moment it is
        // triggered.
        final EditText inputField = (EditText) rootView.findViewById(R.id.DialogWithInput_Input);

        boolean option1 = optionText1 != null;
        boolean option2 = optionText2 != null;
        if (option1 && option2) {
            oneButtonContainer.setVisibility(View.INVISIBLE);
            twoButtonsContainer.setVisibility(View.VISIBLE);

            TextView button1 = (TextView) rootView.findViewById(R.id.DialogWithInput_Two_Buttons_Button1);
            TextView button2 = (TextView) rootView.findViewById(R.id.DialogWithInput_Two_Buttons_Button2);

            // Each setupButton call replaces the field's editor-action listener, so with two
            // non-null listeners the keyboard action reports to listener2, the last one
            // registered.
            setupButton(button1, optionText1, inputField, listener1);
            setupButton(button2, optionText2, inputField, listener2);
        }
        else {
            oneButtonContainer.setVisibility(View.VISIBLE);
            twoButtonsContainer.setVisibility(View.INVISIBLE);

            TextView button = (TextView) rootView.findViewById(R.id.DialogWithInput_Single_Button);
            if (option1) {
                setupButton(button, optionText1, inputField, listener1);
            }
            else if (option2) {
                setupButton(button, optionText2, inputField, listener2);
            }
        }

        inputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves every key event to the field's normal handling.
                return false;
            }
        });

        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        setContentView(rootView);
    }

    private void setupButton(TextView button, String text, final EditText inputField, final InputListener listener) {
        // Sets a plain-text keyboard type without replacing the field's key listener.
        inputField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        inputField.setImeOptions(EditorInfo.IME_ACTION_GO);

        // With a null listener no editor-action listener is set here, so the keyboard action keeps
        // its default handling.
        if (listener != null) {
            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Done and Go are both accepted; any other action returns false and is left to
                    // the system.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                        dismiss();

                        if (listener != null) {
                            // Unlike the button path, this listener runs directly inside the
                            // editor callback rather than on a new thread.
                            listener.onInput(inputField.getText().toString());
                        }

                        handled = true;
                    }

                    return handled;
                }
            });
        }

        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissed first; onInput then runs on a new background thread, with the text
                // read on that thread.
                dismiss();
                new Thread(new Runnable() {
                    public void run() {
                        dismiss();
                        if (listener != null)
                            listener.onInput(inputField.getText().toString());
                    }
                }).start();
            }
        });
    }
}
