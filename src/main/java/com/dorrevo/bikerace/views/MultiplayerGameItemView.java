/*
 * Shows one multiplayer match as a list row. bind fills in the opponent's name, the score, the
 * bike for the player's turn, and one of play, poke, waiting, pending or loading, chosen from the
 * match state and from whether the manager allows a poke. The constructor inflates the layout
 * once, caches its child views and wires the buttons to listeners the caller passes in. Play, poke
 * and delete clicks each start a new thread that calls the matching listener with this view, and
 * the listener reaches the bound match through the weak reference. The bike image instead calls
 * its listener on the UI thread.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.multiplayer.Match;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.text.NameAbbreviator;
import com.xinggang.motofree.R;

import java.lang.ref.WeakReference;

public class MultiplayerGameItemView extends RelativeLayout
{	
	public enum CardPosition
	{
		TOP,
		MIDDLE,
		BOTTOM,
		SINGLE
	}
	
	public interface OnItemActionListener {
		void onAction(MultiplayerGameItemView view);
	};
	
	/**
	 * Shared by every instance. It is set once from the layout's own avatar drawable in the first
	 * constructor call, and setAvatarImage uses it when given null.
	 */
	private static Drawable defaultAvatar = null;
	
	private ImageView backgroundImage = null;
	private ImageView avatarImage = null;
	private TextView nameText = null;
	private View playButton = null;
	private View pokeButton = null;
	private View deleteButton = null;
	private ImageView bikeImage;
	private TextView buttonCaption = null;
	private TextView statusText = null;
	private View loadingView = null;
	private TextView winCountText = null;
	private TextView lossCountText = null;
	private OnItemActionListener onPlayListener = null;
	private OnItemActionListener onPokeListener = null;
	private OnItemActionListener onDeleteListener = null;
	private OnItemActionListener onBikeListener = null;
	
	/**
	 * Weak, so the row does not keep a match alive. get() can return null once the match is
	 * collected, and the reference itself stays null until the first bind.
	 */
	private WeakReference<Match> multiplayerDataRef = null;
	
	/**
	 * Listeners receive only this view, so they reach the match through this reference and must
	 * check get() for null.
	 */
	public WeakReference<Match> getMultiplayerDataReference()
	{
		return this.multiplayerDataRef;
	}
	
	public MultiplayerGameItemView(
			Context context, 
			OnItemActionListener playListener, 
			OnItemActionListener pokeListener, 
			OnItemActionListener deleteListener, 
			OnItemActionListener bikeListener)
	{
		super(context);
		
		LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		factory.inflate(R.layout.multiplayer_game_item_view, this);
		
		backgroundImage = (ImageView)this.findViewById( R.id.MultiplayerItem_Background_Image );
		avatarImage = (ImageView)this.findViewById( R.id.MultiplayerItem_Avatar_Image );
		nameText = (TextView)this.findViewById(R.id.MultiplayerItem_Name_Text);
		winCountText = (TextView)this.findViewById( R.id.MultiplayerItem_Win_Count );
		lossCountText = (TextView)this.findViewById( R.id.MultiplayerItem_Losses_Count );
		statusText = (TextView)this.findViewById( R.id.MultiplayerItem_Status_Text );
		pokeButton = this.findViewById( R.id.MultiplayerItem_Button_Poke );
		deleteButton = this.findViewById( R.id.MultiplayerItem_Button_Delete );
		buttonCaption = (TextView)this.findViewById( R.id.MultiplayerItem_Button_TextCaption );
		loadingView = this.findViewById( R.id.MultiplayerItem_Status_Loading );
		bikeImage = (ImageView)this.findViewById( R.id.MultiplayerItem_Bike );
		
		// Only the first row's layout drawable is captured, before any avatar bitmap can replace
		// it.
		if (MultiplayerGameItemView.defaultAvatar == null)
		{
			MultiplayerGameItemView.defaultAvatar = this.avatarImage.getDrawable();
		}
		
		this.onPlayListener = playListener;
		this.onPokeListener = pokeListener;
		this.onDeleteListener = deleteListener;
		this.onBikeListener = bikeListener;
		
		playButton = this.findViewById( R.id.MultiplayerItem_Button_Play );
		this.playButton.setOnClickListener( 
			new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (MultiplayerGameItemView.this.onPlayListener != null)
					{
						// The listener runs off the UI thread, so it may block on work but must
						// post any view changes back to the UI thread.
						new Thread()
						{
							@Override
							public void run()
							{
								MultiplayerGameItemView.this.onPlayListener.onAction(
									MultiplayerGameItemView.this );
							}
						}.start();
					}					
				}
			} );
		
		pokeButton.setOnClickListener( 
				new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (MultiplayerGameItemView.this.onPokeListener != null)
						{
							new Thread()
							{
								@Override
								public void run()
								{
									MultiplayerGameItemView.this.onPokeListener.onAction(
										MultiplayerGameItemView.this );
								}
							}.start();
						}					
					}
				} );
		
		// Hidden until bind, which always shows it, so an unbound row offers no delete.
		deleteButton.setVisibility( GONE );
		deleteButton.setOnClickListener( 
				new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (MultiplayerGameItemView.this.onDeleteListener != null)
						{
							new Thread()
							{
								@Override
								public void run()
								{
									MultiplayerGameItemView.this.onDeleteListener.onAction(
										MultiplayerGameItemView.this );
								}
							}.start();
						}					
					}
				} );
		
		// Unlike the buttons above, this listener is called directly on the UI thread.
		bikeImage.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				MultiplayerGameItemView.this.onBikeListener.onAction(
					MultiplayerGameItemView.this);
			}
		} );
	}
	
	/**
	 * Must run on the UI thread since it changes views. Rebinding a reused row replaces the
	 * reference and resets the bike image, the delete button and all five views the status methods
	 * set.
	 */
	public void bind(Match match, CardPosition cardPosition, MultiplayerManager multiplayerManager)
	{
		this.multiplayerDataRef = new WeakReference<Match>( match );

		setScores( match.getPlayerWins(), match.getOpponentWins() );
		setFriendName( match.getOpponentName() + " " );
		
		showDeleteButton();
		
		// My turn and valid shows play, and my turn but not valid shows loading. Otherwise the row
		// shows poke if the manager allows it, else waiting if the match awaits the opponent, else
		// play to watch the last turn's result, else pending. canPoke is checked first, so a pokable match shows poke even while waiting.
		if (match.isPlayerTurn())
		{
			setBikeImage( match.getBikeType() );
			
			if (match.isValid())
			{				
				showPlayButton();
			}
			else
			{
				showLoading();
			}
		}
		else
		{			
			setBikeImage( null );
			
			if (multiplayerManager.canPoke( this.getContext(), match ) )
			{
				showPokeButton();
			}
			else if (match.isWaitingForOpponent())
			{
				showWaitingStatus();
			}
			else if (match.getState() == Match.MatchState.SHOW_RESULT)
			{
				// The opponent's run of the last turn can be watched.
				showPlayButton();
			}
			else
			{
				showPendingStatus();
			}
		}
		
	}
	
	/**
	 * A null type hides the image and passes resource id 0; any other type shows that bike's
	 * drawable.
	 */
	private void setBikeImage( BikeType bikeType )
	{
		int imageId = 0;
		
		if (bikeType != null)
		{
			imageId = bikeType.getDrawableRes();
			bikeImage.setVisibility( VISIBLE );
		}
		else
		{
			bikeImage.setVisibility( GONE );
		}

		bikeImage.setImageResource( imageId );
	}

	private void setFriendName(String name)
	{
		nameText.setText( NameAbbreviator.abbreviate( name ) );
	}

	/**
	 * Public so the caller can set the avatar after loading it; null falls back to the shared
	 * default.
	 */
	public void setAvatarImage(Bitmap image)
	{
		if (image != null)
		{
			this.avatarImage.setImageBitmap( image );
		}
		else
		{
			this.avatarImage.setImageDrawable( MultiplayerGameItemView.defaultAvatar );
		}
	}
	
	/**
	 * Negative counts show a dash, and others get a space on each side: wins 3 shows " 3 ", while
	 * wins -1 shows "-".
	 */
	private void setScores(int wins, int losses)
	{
		if (wins >= 0)
		{
			winCountText.setText( " " + Integer.toString( wins ) + " " );
		}
		else
		{
			winCountText.setText( "-" );
		}
		
		if (losses >= 0)
		{
			lossCountText.setText( " " + Integer.toString( losses ) + " " );
		}
		else
		{
			lossCountText.setText( "-" );
		}
	}
	
	/**
	 * Each show method for a status sets the same five views, so the last one called decides the
	 * action area alone. The caption stays hidden even though its text is updated.
	 */
	private void showPlayButton()
	{
		buttonCaption.setVisibility( GONE );
		buttonCaption.setText( "PLAY " );
		playButton.setVisibility( VISIBLE );
		pokeButton.setVisibility( GONE );
		statusText.setVisibility( GONE );
		loadingView.setVisibility( GONE );
	}
	
	private void showPokeButton()
	{
		buttonCaption.setVisibility( GONE );
		buttonCaption.setText( "POKE " );
		playButton.setVisibility( GONE );
		pokeButton.setVisibility( VISIBLE );
		statusText.setVisibility( GONE );
		loadingView.setVisibility( GONE );
	}
	
	/**
	 * Public, so it can be called outside bind; it leaves the bike image and delete button as they
	 * are.
	 */
	public void showWaitingStatus()
	{
		buttonCaption.setVisibility( GONE );
		playButton.setVisibility( GONE );
		pokeButton.setVisibility( GONE );
		statusText.setVisibility( VISIBLE );
		statusText.setText( getResources().getString( R.string.MultiplayerItem_Status_Waiting ) );
		loadingView.setVisibility( GONE );
	}
	
	private void showDeleteButton()
	{
		deleteButton.setVisibility( VISIBLE );
	}
	
	/**
	 * Used when it is the player's turn but the match is not yet valid.
	 */
	private void showLoading()
	{
		buttonCaption.setVisibility( GONE );
		playButton.setVisibility( GONE );
		pokeButton.setVisibility( GONE );
		statusText.setVisibility( GONE );
		loadingView.setVisibility( VISIBLE );		
	}
	
	/**
	 * Shown when it is not the player's turn and no poke, waiting or result case applies.
	 */
	private void showPendingStatus()
	{
		buttonCaption.setVisibility( GONE );
		playButton.setVisibility( GONE );
		pokeButton.setVisibility( GONE );
		statusText.setVisibility( VISIBLE );
		statusText.setText( getResources().getString( R.string.MultiplayerItem_Status_Pending ) );
		loadingView.setVisibility( GONE );		
	}

}
