/*
 * Renders one chat message as a row. The constructor inflates the layout, caches its child views
 * and keeps the avatar drawable the layout starts with. setItem stores a ChatDialog.ChatMessage
 * and writes its name, text and time into those views. setAvatarImage swaps the picture and falls
 * back to the cached default when given null.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.multiplayer.rooms.ChatDialog;
import com.xinggang.motofree.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ChatItemView extends LinearLayout {

    /**
     * Message currently shown; it stays null until setItem is called.
     */
    ChatDialog.ChatMessage chatMessage;

    TextView nameText;
    TextView messageText;
    TextView dateText;
    ImageView avatarImage;

    /**
     * Drawable the inflated layout puts on the avatar, kept so that setAvatarImage(null) can
     * restore it after a photo has been shown.
     */
    private Drawable defaultAvatar;

    public ChatItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chat_item, this);

        nameText = (TextView) this.findViewById(R.id.ChatItem_Name);
        messageText = (TextView)this.findViewById(R.id.ChatItem_Message);
        dateText = (TextView)this.findViewById(R.id.ChatItem_Date);

        avatarImage = (ImageView)this.findViewById(R.id.ChatItem_Avatar_Image);
        defaultAvatar = avatarImage.getDrawable();
    }

    /**
     * Each call rewrites every text field, so a reused row can be pointed at another message
     * without keeping old text.
     */
    public void setItem(ChatDialog.ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
        updateViews();
    }

    /**
     * Requires setItem to have been called first; chatMessage is dereferenced without a null check.
     */
    private void updateViews() {
        nameText.setText(chatMessage.playerName + " ");
        messageText.setText(chatMessage.message + " ");
        // Times are shown as 24-hour hours:minutes in the device's current default time zone, so a
        // message at quarter past two in the afternoon reads 14:15.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        dateText.setText(sdf.format(chatMessage.timestamp) + " ");

        // The sender's own messages get one name colour and all others another. The else branch
        // matters because a reused row would otherwise keep the previous message's colour.
        if (chatMessage.isOwn) {
            nameText.setTextColor(Color.parseColor("#FEBA2C"));
        }
        else {
            nameText.setTextColor(Color.parseColor("#3F3F3F"));
        }
    }

    public void setAvatarImage(Bitmap bitmap) {
        if (bitmap != null) {
            avatarImage.setImageBitmap(bitmap);
        }
        else {
            avatarImage.setImageDrawable(defaultAvatar);
        }
    }
}
