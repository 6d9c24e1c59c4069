/*
 * Slides a text alert down into view, holds it, fades it out and then reports back to the owning
 * activity. The constructor parks the inflated alert, invisible, at a raised offset. show makes it
 * visible and translates it downward over one second, and its end action starts fadeOut. The
 * fade's end listener calls hide, which restores the parked state and calls the activity's
 * alertAnimationDone. One show therefore takes about three seconds before the activity hears back.
 */
package com.dorrevo.bikerace.duel.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easing.interpolators.EaseType;
import com.easing.interpolators.EaseInterpolator;
import com.dorrevo.bikerace.ScreenMetrics;
import com.xinggang.motofree.R;

public class DuelOpponentAlertView extends LinearLayout {
    
    private Context context;
    private View alertView;
    private TextView alertText;
    private ScreenMetrics scaler;
	private DuelActivity activity;
    
    
    public DuelOpponentAlertView(Context context, DuelActivity activity) {
        super(context);
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        alertView = inflater.inflate(R.layout.duel_opponent_alert_view, this);
        alertText = (TextView)alertView.findViewById(R.id.Duel_Alert_Opponent_Text);
        this.context = context;
        this.activity = activity;
        
        alertView.setVisibility(View.INVISIBLE);
        scaler = new ScreenMetrics(context);
		// Parked starting offset; hide sets the same value, so every show begins from here.
		alertView.setY(-scaler.scaleHeight(0.2f));
        
        activity.setDefaultLayoutFont(alertView);
    }
    
    public void setText(String text) {
        alertText.setText(text);
    }
    
    public void show() {
        if(alertView != null) {
            alertView.setVisibility(View.VISIBLE);
            // translationYBy moves relative to the parked offset, and Math.abs keeps the move
            // downward whatever sign scaleHeight returns. The end action chains straight into
            // fadeOut.
            alertView.animate().translationYBy(Math.abs(scaler.scaleHeight(0.4f))).setDuration(1000).setStartDelay(0)
            .setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT)).withEndAction(new Runnable(){
    
                @Override
                public void run() {
                    DuelOpponentAlertView.this.fadeOut();
                }
            }
            ).start();
        }
    }

    private void fadeOut() {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.01f);
        anim.setDuration(1000);
        // The one-second start offset holds the alert fully visible before the one-second fade.
        // This view animation does not change the alert's alpha property, so after it ends the
        // alert would show at full opacity again if hide did not make it invisible.
        anim.setStartOffset(1000);
        anim.setInterpolator(new LinearInterpolator());
        
        anim.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation) {
                DuelOpponentAlertView.this.hide();
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        
        if(alertView != null) {
            alertView.startAnimation(anim);
        }
        
    }
    
    public void hide() {
        if(alertView != null) {
            alertView.setVisibility(View.INVISIBLE);
            // Y is reset because show moves the view by a relative amount. Without the reset, the
            // next show would start from where the last one ended and slide further down.
            alertView.setY(-scaler.scaleHeight(0.2f));
        }
        if(activity != null) {
        	activity.alertAnimationDone();
        }
    }
    

}
