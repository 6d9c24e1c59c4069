/*
 * Shows a popup inside this RelativeLayout with a title, a content text and a single OK button
 * that calls the given TickListener's onTick. The constructor stores title and content before
 * calling inflateAndBind, which reads both fields. It then hides the Yes and No buttons so OK is
 * the only visible choice.
 */
package com.dorrevo.bikerace.duel.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.duel.TickListener;
import com.xinggang.motofree.R;

public class DuelOverlayPopup extends RelativeLayout {
    private Context context;
    private String title;
    private String content;

    private TextView titleText;
    private TextView contentText;

    private TextView buttonYes;
    private TextView buttonNo;
    private TextView buttonOk;

    public DuelOverlayPopup(Context context, String title, String content, final TickListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.content = content;
        // Must run before the visibility calls below, since the button fields stay null until
        // inflateAndBind assigns them.
        inflateAndBind();

        buttonYes.setVisibility(INVISIBLE);
        buttonNo.setVisibility(INVISIBLE);
        buttonOk.setVisibility(VISIBLE);
        buttonOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTick();
            }
        });
    }

    /**
     * Passing this as the root attaches the inflated layout to the popup itself, so each
     * findViewById searches this view's own children.
     */
    private void inflateAndBind() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.duel_overlay_popup, this);
        titleText = (TextView)layout.findViewById(R.id.Duel_Overlay_Popup_Title);
        contentText = (TextView)layout.findViewById(R.id.Duel_Overlay_Popup_Content);

        buttonYes = (TextView)layout.findViewById(R.id.Duel_Overlay_Popup_ButtonYes);
        buttonNo = (TextView)layout.findViewById(R.id.Duel_Overlay_Popup_ButtonNo);
        buttonOk = (TextView)layout.findViewById(R.id.Duel_Overlay_Popup_ButtonOk);

        titleText.setText(title);
        contentText.setText(content);
    }

}
