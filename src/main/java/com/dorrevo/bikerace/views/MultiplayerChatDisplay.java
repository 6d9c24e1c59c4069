/*
 * Shows two players side by side, each with a name, a comment and an avatar. setPlayers stores
 * both player ids, asks FacebookManager for their avatars with this view as the BitmapCallback,
 * and shows each player's container only when that player's comment is non-empty. Each avatar
 * arrives through onBitmap. That method posts an AvatarTask onto the view's message queue, and the
 * task matches the bitmap's player id against the stored ids when it runs.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.callbacks.BitmapCallback;
import com.dorrevo.callbacks.FacebookManager;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.List;

public class MultiplayerChatDisplay extends RelativeLayout implements BitmapCallback
{

   protected View      root           = null;
   protected TextView  firstComment   = null;
   protected TextView  firstName      = null;
   protected TextView  secondComment  = null;
   protected TextView  secondName     = null;
   protected ImageView firstAvatar    = null;
   protected ImageView secondAvatar   = null;
   protected View      firstContainer = null;
   protected View      secondContainer = null;

   /**
    * Read by AvatarTask at run time, so avatars that arrive after setPlayers has replaced a player
    * are dropped.
    */
   protected String    firstPlayerId  = null;
   protected String    secondPlayerId = null;

   /**
    * Applies one delivered avatar on the UI thread; a null bitmap changes nothing.
    */
   protected class AvatarTask implements Runnable{

      private Bitmap avatar = null;
      private String playerId = null;
      
      public AvatarTask(Bitmap bmp, String playerId){
         this.avatar = bmp;
         this.playerId = playerId;
      }
      
      @Override
      public void run()
      {
         if(this.avatar != null)
         {
            // The first id is checked first, so if both players share an id, only the first avatar
            // slot is filled from that delivery.
            if(playerId.equals(firstPlayerId))
               setAvatarFirst(avatar);
            else if(playerId.equals(secondPlayerId))
               setAvatarSecond(avatar);
         }
      }
   }
   
   public MultiplayerChatDisplay(Context context, AttributeSet attrs)
   {
      super(context, attrs);

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflates straight into this layout, so the findViewById calls below search the inflated
      // children.
      inflater.inflate(R.layout.multiplayer_chat, this);

      firstAvatar = (ImageView) findViewById(R.id.MultiplayerChat_FirstPlayer_Avatar);
      firstName = (TextView) findViewById(R.id.MultiplayerChat_FirstPlayer_Name);
      firstComment = (TextView) findViewById(R.id.MultiplayerChat_FirstPlayer_Comment);
      firstContainer = findViewById(R.id.MultiplayerChat_FirstPlayer_Container);

      secondAvatar = (ImageView) findViewById(R.id.MultiplayerChat_SecondPlayer_Avatar);
      secondName = (TextView) findViewById(R.id.MultiplayerChat_SecondPlayer_Name);
      secondComment = (TextView) findViewById(R.id.MultiplayerChat_SecondPlayer_Comment);
      secondContainer = findViewById(R.id.MultiplayerChat_SecondPlayer_Container);
   }

   public void setPlayers(final String playerIdFirst, final String playerNameFirst, final String playerCommentFirst,
         final String playerIdSecond, final String playerNameSecond, final String playerCommentSecond)
   {
      // Ids are stored before the request so a callback arriving at any point can be matched.
      this.firstPlayerId = playerIdFirst;
      this.secondPlayerId = playerIdSecond;
      
      List<String> playerIds = new ArrayList<String>();
      playerIds.add(playerIdFirst);
      playerIds.add(playerIdSecond);
      // Avatars are requested for both players even when a container ends up hidden.
      FacebookManager.getInstance().requestAvatars(playerIds, this, this);

      // Name and comment text are set only in the visible case; a hidden container keeps its
      // previous text.
      if(playerCommentFirst != null && !playerCommentFirst.isEmpty())
      {
         firstContainer.setVisibility(View.VISIBLE);
         firstName.setText(playerNameFirst);
         firstComment.setText(playerCommentFirst);
      }
      else
      {
         firstContainer.setVisibility(View.GONE);
      }
      if(playerCommentSecond != null && !playerCommentSecond.isEmpty())
      {
         secondContainer.setVisibility(View.VISIBLE);
         secondName.setText(playerNameSecond);
         secondComment.setText(playerCommentSecond);
      }
      else
      {
         secondContainer.setVisibility(View.GONE);
      }
   }

   @Override
   public void onBitmap(Bitmap bmp, String playerId)
   {
      // Posting returns at once and defers the ImageView update to the UI thread.
      this.post(new AvatarTask(bmp, playerId));
   }

   public void setAvatarFirst(Bitmap avatar)
   {
     firstAvatar.setImageBitmap(avatar);
   }

   public void setAvatarSecond(Bitmap avatar)
   {
     secondAvatar.setImageBitmap(avatar);
   }
}
