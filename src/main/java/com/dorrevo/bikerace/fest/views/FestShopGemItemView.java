/*
 * Shows one gem pack in the shop: an image chosen by a gem level read from XML attributes, plus
 * the pack's name, gem count and buy label. Clicks on the whole item or its buy button go through
 * a single forwarder to the registered purchase listener, which always receives this item view as
 * the clicked view. The view shows placeholder text until bind supplies a RubyDescriptor, and
 * redraws on each non-null bind.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.fest.PlayerProfile;
import com.xinggang.motofree.R;

public class FestShopGemItemView extends RelativeLayout 
{
	private OnClickListener purchaseListener;
	
	private Context context;
	
	/**
	 * Defaults to 1, but readStyle in the constructor replaces it with the XML value before the
	 * first refresh.
	 */
	private int gemLevel = 1; 
	
	private TextView titleText;
	private TextView buyButton;
	private TextView valueText;

	
	private PlayerProfile.RubyDescriptor gemItem;
	
	/**
	 * Installed through super.setOnClickListener because this class overrides setOnClickListener
	 * to store the listener rather than attach it. The overridden method therefore never replaces
	 * the forwarder.
	 */
	private OnClickListener clickForwarder = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			if(purchaseListener != null)
			{
				purchaseListener.onClick(FestShopGemItemView.this);
			}
		}
	};
	
	public FestShopGemItemView(Context context, AttributeSet attrs, int defStyle) 
	{
		this(context, attrs);
	}
	
	public FestShopGemItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Must run before refreshViews, since the image choice depends on gemLevel.
		readStyle(attrs);
		
		this.context = context;
		
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fest_shop_gem_item_view, this);
		
		titleText = (TextView)findViewById(R.id.Fest_Shop_Item_title);
		buyButton = (TextView)findViewById(R.id.Fest_Shop_Item_Buy_Button);
		valueText = (TextView)findViewById(R.id.Fest_Shop_Item_value);
		
		super.setOnClickListener(clickForwarder);;
		buyButton.setOnClickListener(clickForwarder);
		
		refreshViews();
	}
	
	public void setPurchaseListener(View.OnClickListener listener)
	{
		setOnClickListener(listener);
	}

	private void refreshViews()
	{
		ImageView imageView = null;
		// Levels 1 and 2 use the medium image slot; any other level uses the big one. The unused
		// slot keeps its layout visibility.
		if (gemLevel == 1 || gemLevel == 2)
		{
			imageView = (ImageView)findViewById(R.id.Fest_Shop_Item_medium_image);
		}
		else
		{
			imageView = (ImageView)findViewById(R.id.Fest_Shop_Item_big_image);
		}
		
		imageView.setImageResource(getImageId());
		imageView.setVisibility(View.VISIBLE);
		
		titleText.setText(getTitleText());
		valueText.setText("" + getNumberOfGems());
		buyButton.setText(getButtonText());
	}
	
	private void readStyle(AttributeSet attrs)
	{
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GemView);
		
		// Reads the first attribute of the GemView styleable, falling back to 1 when it is absent.
		gemLevel = a.getInt(0, 1);
		
		a.recycle();
	}
	
    public void bind(PlayerProfile.RubyDescriptor item)
    {
    	if (item != null)
    	{
	        gemItem = item;
	        refreshViews();
    	}
    }
	
	@Override
    public void setOnClickListener(OnClickListener listener)
	{
		purchaseListener = listener;
	}
	
	private String getNumberOfGems()
	{
		return gemItem != null ? "" + gemItem.getGemsCount() : "";
	}
	
	private String getTitleText()
	{
		return gemItem != null ? gemItem.getName() : "";
	}
	
	private String getButtonText()
	{
		// Falls back to " GET IT! " when there is no item, or its label is null or empty.
		return (gemItem != null && gemItem.getLabel() != null && !gemItem.getLabel().isEmpty()) 
				? gemItem.getLabel() 
				: " GET IT! ";
	}
	
	private int getImageId()
	{
	    // Levels 2 to 6 map to ruby1 through ruby5; level 1 and any other value use ruby0. E.g.
	    // level 3 gives ruby2, drawn in the big slot.
	    int imageId = R.drawable.fest_shop_ruby0;

	    if (gemLevel == 2)
	    {
	        imageId = R.drawable.fest_shop_ruby1;
	    }
	    else if (gemLevel == 3)
	    {
	        imageId = R.drawable.fest_shop_ruby2;
	    }
	    else if (gemLevel == 4)
	    {
	        imageId = R.drawable.fest_shop_ruby3;
	    }
	    else if (gemLevel == 5)
	    {
	        imageId = R.drawable.fest_shop_ruby4;
	    }
	    else if (gemLevel == 6)
	    {
	        imageId = R.drawable.fest_shop_ruby5;
	    }
	    
	    return imageId;
	}

}
