/*
 * Shows a timed special gem offer with its name, description, gem count, value badge, price and a
 * live countdown. The view starts hidden; show makes it visible and refreshes it. Only a visible
 * view fills its fields and starts the countdown, which reschedules itself once a second on a
 * Handler until the offer expires or stopTicking is called. Each tick can also run an external
 * Runnable so another view can update in step. Clicks on the item or its price button reach the
 * purchase listener through a forwarder, always with this view as the source.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.util.concurrent.TimeUnit;

public class FestShopGemOfferItemView extends RelativeLayout 
{
	private OnClickListener purchaseListener;
	
	private Context context;
	
	private View container;
	private TextView titleText;
	private TextView subtitleText;
	private ImageView mainImage;
	private ImageView valueImage;
	private View timerContainer;
	private TextView timerText;
	private TextView gemsText;
	private TextView priceText;
	
	private PlayerProfile.SpecialOffer offer;
	
	/**
	 * Created on the constructing thread, so ticks run on that thread's looper.
	 */
	private Handler handler;
	
	/**
	 * Cleared by stopTicking. A tick that is already posted still runs once but does not post
	 * another.
	 */
	private boolean ticking;
	
	static final int[] valueImages = new int[] {R.drawable.ruby_offer_x2_value, R.drawable.ruby_offer_x3_value, R.drawable.ruby_offer_x4_value, R.drawable.ruby_offer_x5_value, R.drawable.ruby_offer_x6_value};
	
	private Runnable ticker;
	
	private OnClickListener clickForwarder = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			if(purchaseListener != null)
			{
				purchaseListener.onClick(FestShopGemOfferItemView.this);
			}
		}
	};
	
	public FestShopGemOfferItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
		
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fest_shop_gem_offer_item_view, this);
        
		container = findViewById(R.id.Fest_Shop_Item_container);
        
		titleText = (TextView)findViewById(R.id.Fest_Shop_Item_title);
		subtitleText = (TextView)findViewById(R.id.Fest_Shop_Item_Subtitle);
		mainImage = (ImageView)findViewById(R.id.Fest_Shop_Item_medium_image);
		valueImage = (ImageView)findViewById(R.id.Fest_Shop_Item_value_image);
		timerContainer = findViewById(R.id.Fest_Shop_Item_Timer_Container);
		timerText = (TextView)findViewById(R.id.Fest_Shop_Item_Timer_Text);
		gemsText = (TextView)findViewById(R.id.Fest_Shop_Item_value); 
		priceText = (TextView)findViewById(R.id.Fest_Shop_Item_Buy_Button);
		
		// The forwarder is attached through super because setOnClickListener is overridden to only
		// store the purchase listener.
		super.setOnClickListener(clickForwarder);;
		priceText.setOnClickListener(clickForwarder);
		
		handler = new Handler();
		
		// Starts hidden, so no refresh or countdown happens until show is called.
		hide();
	}
	
	public void setPurchaseListener(View.OnClickListener listener)
	{
		setOnClickListener(listener);
	}

	@Override
    public void setOnClickListener(OnClickListener listener)
	{
		purchaseListener = listener;
	}
	
	private void refreshViews()
	{
		// Only a visible item refreshes and starts ticking. Each call restarts the single tick()
		// run.
		if (container.getVisibility() == View.VISIBLE)
		{
			container.setBackgroundResource(getBackgroundId());
			titleText.setText(getTitleText());
			subtitleText.setText(getSubtitleText());
			gemsText.setText(getNumberOfGems());
			mainImage.setImageResource(getImageId());
			valueImage.setImageResource(getValueImageId());
			priceText.setText(getPrice());
		
			ticking = true;
			// Removing every pending callback before tick keeps a single one-second chain, even
			// when refreshViews runs repeatedly.
			handler.removeCallbacksAndMessages(null);
			tick();
		}
	}

	public void show()
	{
		container.setVisibility(View.VISIBLE);
		refreshViews();
	}
	
	public void hide()
	{
		if ((container.getVisibility() != View.GONE))
			container.setVisibility(View.GONE);
	}
	
	public void setOfferDescriptor(PlayerProfile.SpecialOffer offer)
	{
		// Stores the offer without redrawing; bind or show applies it.
		this.offer = offer;
	}
	
    public void bind(PlayerProfile.SpecialOffer offer)
    {
    	if (offer != null)
    	{
    		setOfferDescriptor(offer);
	        refreshViews();
    	}
    }
    
    public void setExternalTicker(Runnable ticker)
    {
    	this.ticker = ticker;
    }

    private void tick()
    {
    	long endTime = getOfferEndTime();
    	// With no offer the end time is 0, which hides the item.
    	if (endTime <= 0)
    	{
    		hide();
    	}
    	else
    	{
    		// Remaining milliseconds, measured against NtpTime rather than the device clock.
    		long timerValue = endTime - NtpTime.currentTime().getTime();
    		setTimerText(timerValue);
    		
    		if (timerContainer.getVisibility() != View.VISIBLE)
   				timerContainer.setVisibility(View.VISIBLE);
    		
    		// Once the offer has expired, the container is set to GONE and no further tick is
    		// posted.
    		if (timerValue <= 0)
    		{
    			container.setVisibility(View.GONE);
    		}
    		else
    		{
                if (ticker != null)
                	ticker.run();
                
            	if (ticking)
                    handler.postDelayed(new Runnable() {
            			@Override
            			public void run()
            			{
            				tick();
            			}    			
            		}, 1000);
    		}
    	}
    }
    
    public void stopTicking()
    {
    	ticking = false;
    }
    
    private void setTimerText(long timerValue)
    {
		// E.g. 3,723,500 ms gives 1 h, 62 - 60 = 2 min and 3723 - 3600 - 120 = 3 s, shown as " 1h
		// 2m 3s ".
		long hours = TimeUnit.MILLISECONDS.toHours(timerValue);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(timerValue) - 
						TimeUnit.HOURS.toMinutes(hours);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(timerValue) - 
					   TimeUnit.HOURS.toSeconds(hours) - 
					   TimeUnit.MINUTES.toSeconds(minutes);
		
		timerText.setText(String.format(" %dh %dm %ds ", hours, minutes, seconds));    	
    }
	
	private long getOfferEndTime()
	{
		return offer != null ? offer.expiresAt : 0;
	}
	
	private int getBackgroundId()
	{
		return R.drawable.ruby_offer_background;
	}
	
	private String getTitleText()
	{
		return offer != null ? offer.rubyName : "";
	}
	
	private String getSubtitleText()
	{
		return offer != null ? offer.description: "";
	}
	
	private String getNumberOfGems()
	{
		return offer != null ? "" + offer.rubyCount: "";
	}
	
	private int getImageId()
	{
		return R.drawable.ruby_offer_main_image;
	}
	
	private String getPrice()
	{
		return offer != null ? offer.getDisplayName() : " GET IT! ";
	}
		
	private int getValueImageId()
	{
		int imageId;
		try
		{
			// Offer value 2 maps to index 0 (the x2 badge), up to value 6 at index 4. A null offer
			// or a value outside 2 to 6 throws, and the catch falls back to the x2 badge.
			imageId = valueImages[offer.value - 2];
		}
		catch (Exception ex)
		{
			imageId = valueImages[0];
		}
		
		return imageId;
	}
}
