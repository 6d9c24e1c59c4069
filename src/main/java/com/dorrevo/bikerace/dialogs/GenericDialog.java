/*
 * Shows a message with one or two action buttons and an optional close button. Every constructor
 * leads into the nine-argument one, passing null for absent options and false for leftAlign and
 * closeButtonVisible where those are not given. That constructor picks the one- or two-button
 * layout from which option texts are non-null and hooks each button to its ActionListener through
 * setupButton. The close button and the back key share one path, onBackPressed, which notifies the
 * CloseListener before the base back handling runs.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class GenericDialog extends BaseDialog {
    public interface CloseListener {
        void onClose();
    }

    public interface ActionListener {
        void onAction();
    }

    /**
     * Read on every back press; null means nobody is told of the close.
     */
    private CloseListener closeListener;

    public GenericDialog(Context context, String message, String singleOptionText, final ActionListener listener) {
        this(context, message, singleOptionText, null, listener, null, false, null);
    }

    public GenericDialog(Context context, String message, String singleOptionText, final ActionListener listener, final CloseListener closeListener) {
        this(context, message, singleOptionText, null, listener, null, false, closeListener);
    }

    public GenericDialog(Context context, String message, String singleOptionText, final ActionListener listener, final CloseListener closeListener, boolean closeButtonVisible) {
        // leftAlign is fixed to false here; only the two constructors that take leftAlign can
        // left-align the text.
        this(context, message, singleOptionText, null, listener, null, false, closeListener, closeButtonVisible);
    }

    public GenericDialog(Context context, String message, String optionText1, String optionText2, final ActionListener listener1, final ActionListener listener2) {
        this(context, message, optionText1, optionText2, listener1, listener2, false, null);
    }

    public GenericDialog(Context context, String message, String optionText1, String optionText2, final ActionListener listener1, final ActionListener listener2,
                         final CloseListener closeListener) {
        this(context, message, optionText1, optionText2, listener1, listener2, false, closeListener);
    }

    public GenericDialog(Context context, String message, String optionText1, String optionText2, final ActionListener listener1, final ActionListener listener2,
                         final CloseListener closeListener, boolean closeButtonVisible) {
        this(context, message, optionText1, optionText2, listener1, listener2, false, closeListener, closeButtonVisible);
    }

    public GenericDialog(Context context, String message, String optionText1, String optionText2, final ActionListener listener1, final ActionListener listener2, boolean leftAlign,
                         final CloseListener closeListener) {
        this(context, message, optionText1, optionText2, listener1, listener2, leftAlign, closeListener, false);
    }

    public GenericDialog(Context context, String message, String optionText1, String optionText2, final ActionListener listener1, final ActionListener listener2, boolean leftAlign,
                         final CloseListener closeListener, boolean closeButtonVisible) {
        super(context, R.style.CustomDialogTheme);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.generic_dialog, null);
        setupView(context, rootView);
        TextView text = (TextView) rootView.findViewById(R.id.Dialog_Text);
        text.setText(message);
        text.setGravity(leftAlign ? Gravity.LEFT : Gravity.CENTER);

        View oneButtonContainer = rootView.findViewById(R.id.Dialog_One_Button_Container);
        View twoButtonsContainer = rootView.findViewById(R.id.Dialog_Two_Buttons_Container);

        View closeButton = rootView.findViewById(R.id.Dialog_Button_Close);
        // The close listener runs on back press, whether or not the close button is shown.
        this.closeListener = closeListener;
        if (closeButtonVisible) {
            closeButton.setVisibility(View.VISIBLE);
            // closeClickListener is an instance field, initialised after the super call and before
            // the rest of this body, so it is already non-null here.
            closeButton.setOnClickListener(closeClickListener);
        } else {
            closeButton.setVisibility(View.GONE);
        }

        boolean option1 = optionText1 != null;
        boolean option2 = optionText2 != null;
        // Both texts must be non-null to get two buttons. For example ("Yes", null) shows one
        // button labelled "Yes " bound to listener1, (null, "No") shows one button bound to
        // listener2, and (null, null) shows the single-button container with its button left as
        // the layout defines it and with no click listener.
        if (option1 && option2) {
            // INVISIBLE rather than GONE keeps the hidden container taking up its space in the
            // layout.
            oneButtonContainer.setVisibility(View.INVISIBLE);
            twoButtonsContainer.setVisibility(View.VISIBLE);

            TextView button1 = (TextView) rootView.findViewById(R.id.Dialog_Two_Buttons_Button1);
            TextView button2 = (TextView) rootView.findViewById(R.id.Dialog_Two_Buttons_Button2);

            setupButton(button1, optionText1, listener1);
            setupButton(button2, optionText2, listener2);
        }
        else {
            oneButtonContainer.setVisibility(View.VISIBLE);
            twoButtonsContainer.setVisibility(View.INVISIBLE);

            TextView button = (TextView) rootView.findViewById(R.id.Dialog_Single_Button);
            if (option1) {
                setupButton(button, optionText1, listener1);
            }
            else if (option2) {
                setupButton(button, optionText2, listener2);
            }
        }

        // A fully transparent window background, so only the inflated layout's own drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        setContentView(rootView);
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Going through onBackPressed makes the close button and the back key behave the same
            // way.
            onBackPressed();
        }
    };

    @Override
    public void onBackPressed() {
        if (closeListener != null) {
            closeListener.onClose();
        }

        super.onBackPressed();
    }

    private void setupButton(TextView button, String text, final ActionListener listener) {
        // A trailing space is appended to every button label.
        button.setText(text + " ");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed on the click's thread first; the listener then runs on a
                // new background thread, so onAction must post any UI work back to the main thread
                // itself.
                dismiss();
                new Thread(new Runnable() {
                    public void run() {
                        dismiss();
                        if (listener != null)
                            listener.onAction();
                    }
                }).start();
            }
        });
    }
}
