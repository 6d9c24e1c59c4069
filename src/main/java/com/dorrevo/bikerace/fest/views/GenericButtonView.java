/*
 * Provides a reusable dialog button with a label, optional side icons, two background styles and
 * an optional countdown shown in the label. showButton wires the click to dismiss the bound dialog
 * and then run the caller's listener, and setButtonDismiss can later switch between that wrapper
 * and the bare listener. The countdown is tracked both by a running timer and by an absolute end
 * time. Detaching the view cancels the timer, and reattaching resumes it with the time left.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.xinggang.motofree.R;

public class GenericButtonView extends LinearLayout {

    private TextView     textView;
    private BaseDialog   dialog;
    private OnClickListener clickListener;
    private ButtonCountdownTimer countDownTimer;
    private String countdownBase;
    /**
     * Absolute end time on the elapsedRealtime clock; 0 means no countdown should resume on
     * reattach.
     */
    private long countdownEnd;
    public class ButtonCountdownTimer extends CountDownTimer
    {
        TextView textView;
        String baseText;

        public ButtonCountdownTimer(long millisInFuture, long countDownInterval, TextView text, String base)
        {
            super(millisInFuture, countDownInterval);
            this.textView = text;
            this.baseText = base;
        }
        @Override
        public void onFinish() {
            // Writes the zero time without the trailing space that onTick adds.
            textView.setText(baseText+"00M 00S");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            textView.setText(baseText+formatTime(millisUntilFinished)+" ");
        }

        /**
         * Minutes are not wrapped into hours: 125000 ms gives 125 s, so "02M 05S", and 3,700,000
         * ms gives 61 minutes 40 seconds, so "61M 40S".
         */
        public String formatTime(long millis)
        {

            long seconds = millis/1000;
            long minutes = seconds/60;
            seconds = seconds%60;
            return String.format("%02dM %02dS", minutes, seconds);
        }

    }

    private void initView(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fest_generic_button, this);
        textView = (TextView)findViewById(R.id.fest_generic_button_text);


    }
    public GenericButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public GenericButtonView(Context context ) {
        super(context);
        initView(context);
    }

    public void showButton(final BaseDialog dialog, String buttonText, boolean leftButtonIcon, boolean rightButtonIcon, View.OnClickListener listener, boolean bigGreenButton, boolean useCount, long millisUntilFinished)
    {

        bindDialog(dialog, listener);

        // A null label keeps the text already in the view.
        if(buttonText!=null)
            ((TextView)findViewById(R.id.fest_generic_button_text)).setText(buttonText);


        // Icons are only ever hidden here and never shown again, so a reused button keeps any
        // icons hidden by an earlier call.
        if(leftButtonIcon==false) {
            findViewById(R.id.fest_generic_button_left_image).setVisibility(View.GONE);
        }
        if(rightButtonIcon==false) {
            findViewById(R.id.fest_generic_button_right_image).setVisibility(View.GONE);
        }
        if(bigGreenButton)
        {
            findViewById(R.id.fest_generic_button_container).setBackgroundResource(R.drawable.fest_btn_big_green);
        } else {
            findViewById(R.id.fest_generic_button_container).setBackgroundResource(R.drawable.fest_btn_large);
        }

        // The countdown replaces the label every second, using buttonText as its prefix. Each call
        // replaces any earlier timer.
        stopCountdown();
        // Clearing the end time stops onAttachedToWindow from restarting a countdown left by an
        // earlier call when this call has none.
        countdownEnd = 0;
        if(useCount)
            startCountdown(buttonText, millisUntilFinished);
    }

    public void showSimpleButton(BaseDialog dialog, String buttonText, View.OnClickListener listener)
    {
        showButton(dialog, buttonText, false, false, listener, false, false, 0);

    }


    private void startCountdown(String baseText, long untilFinish)
    {

        stopCountdown();
        countdownBase = baseText;
        // Example: 60000 ms started at elapsed time 1000 stores 61000; if the view is reattached
        // at 31000, 30000 ms remain. Ticks come every 1000 ms.
        countdownEnd = SystemClock.elapsedRealtime() + untilFinish;
        countDownTimer = new ButtonCountdownTimer(untilFinish, 1000,textView, baseText);
        countDownTimer.start();
    }

    private void stopCountdown()
    {
        if(countDownTimer!=null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes only a countdown that detaching stopped. An end time already passed is clamped
        // to 0, so the timer finishes at once and shows the zero time.
        if(countDownTimer==null && countdownEnd!=0)
            startCountdown(countdownBase, Math.max(0, countdownEnd - SystemClock.elapsedRealtime()));
    }

    @Override
    protected void onDetachedFromWindow() {
        stopCountdown();
        super.onDetachedFromWindow();
    }


    private void bindDialog(final BaseDialog dialog, final View.OnClickListener actionListener)
    {

        clickListener = actionListener;
        this.dialog = dialog;
        // The dialog is dismissed before the caller's listener runs, and it must be non-null.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                if(actionListener!=null)
                    actionListener.onClick(view);

            }
        });

    }

    /**
     * Depends on showButton having stored the dialog and listener. true restores the dismissing
     * wrapper; false installs the stored listener directly, so clicks no longer dismiss the
     * dialog.
     */
    public void setButtonDismiss(boolean onlyDismiss)
    {
        if(onlyDismiss){
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog.dismiss();
                    if(clickListener!=null)
                        clickListener.onClick(view);

                }
            });
        }else setOnClickListener(clickListener);
    }



}
