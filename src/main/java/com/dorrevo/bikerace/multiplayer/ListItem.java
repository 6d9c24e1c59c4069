/*
 * Defines the contract for rows in a list split into a top and a bottom section, each with a
 * header and items.
 */
package com.dorrevo.bikerace.multiplayer;

public interface ListItem
{
	enum SectionPosition
	{
		TOP_HEADER,
		TOP_ITEM,
		BOTTOM_HEADER,
		BOTTOM_ITEM
	}
	
	SectionPosition getSectionPosition();
	boolean isHeader();
	boolean isEnabled();
}
