/*
 * Replaces the typeface of every TextView inside a view tree with fonts loaded from the app's
 * assets. The first call loads all of them once into static fields and a tag-to-font map, and
 * later calls from any screen reuse them; the asset file names come from string resources.
 * applyFonts and applyFontsPadded both walk the tree recursively, and the padded form also
 * rewrites each label's text. Any exception during loading or traversal is printed and ends that
 * pass.
 */
package com.dorrevo.bikerace.activities;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xinggang.motofree.R;

import java.util.HashMap;

public class FontHelper
{
	
	/**
	 * Static caches filled together on first use; normalFont being non-null is the only sign that
	 * loading already ran.
	 */
	private static Typeface normalFont = null;
	private static Typeface boldFont = null;
	
	private static Typeface sourceSansProBlack = null;
	private static Typeface sourceSansProBlackItalic = null;
	private static Typeface sourceSansProBold = null;
	private static Typeface sourceSansProItalic = null;
	private static Typeface sourceSansProRegular = null;
	private static Typeface sourceSansProSemibold = null;
	private static Typeface sourceSansProSemiboldItalic = null;
	
	/**
	 * Maps a TextView tag string to a font; it is built alongside the typefaces and only read
	 * after normalFont is set.
	 */
	private static HashMap<String, Typeface> fontsByKey = null;
	
	public static final void applyFonts(Context ctx, View v)
	{
		applyFonts(ctx, v, false);
	}
	
	public static final void applyFontsPadded(Context ctx, View v)
	{
		applyFonts(ctx, v, true);
	}
	
	/**
	 * Only the children of a ViewGroup are restyled: a bare TextView passed as v is left
	 * unchanged, and each nested ViewGroup is handled by recursing with the same flag.
	 */
	private static final void applyFonts(Context ctx, View v, boolean trimAndPadding)
	{
		try
		{
			if (normalFont == null)
			{
				normalFont = Typeface.createFromAsset(ctx.getAssets(), ctx.getResources().getString(R.string.GlobalFontName));
				boldFont = Typeface.createFromAsset(ctx.getAssets(), ctx.getResources().getString(R.string.GlobalFontBoldName));				
				sourceSansProBlack = Typeface.createFromAsset(ctx.getAssets(), ctx.getResources().getString(R.string.SourceSansProBlackName));
				sourceSansProBlackItalic = Typeface.createFromAsset(ctx.getAssets(), ctx.getResources().getString(R.string.SourceSansProBlackItalicName));
				sourceSansProBold = Typeface.createFromAsset(ctx.getAssets(), ctx.getResources().getString(R.string.SourceSansProBoldName));
				sourceSansProItalic = Typeface.createFromAsset(ctx.getAssets(), ctx.getResources().getString(R.string.SourceSansProItalicName));
				sourceSansProRegular = Typeface.createFromAsset(ctx.getAssets(), ctx.getResources().getString(R.string.SourceSansProRegularName));
				sourceSansProSemibold = Typeface.createFromAsset(ctx.getAssets(), ctx.getResources().getString(R.string.SourceSansProSemiboldName));
				sourceSansProSemiboldItalic = Typeface.createFromAsset(ctx.getAssets(), ctx.getResources().getString(R.string.SourceSansProSemiboldItalicName));
				
				// A TextView's tag may name one of these fonts explicitly
				fontsByKey = new HashMap<>();
				
				fontsByKey.put(    "AvengeanceKey", boldFont);
				
				fontsByKey.put(           "NormalKey", normalFont);
				
				fontsByKey.put(        "SourceSansProBlackKey", sourceSansProBlack);
				fontsByKey.put("SourceSansProBlackItalicKey", sourceSansProBlackItalic);
				fontsByKey.put(     "SourceSansProBoldKey", sourceSansProBold);
				fontsByKey.put(   "SourceSansProItalicKey", sourceSansProItalic);
				fontsByKey.put(  "SourceSansProRegularKey", sourceSansProRegular);
				fontsByKey.put("SourceSansProSemiboldKey", sourceSansProSemibold);
				fontsByKey.put("SourceSansProSemiboldItalicKey", sourceSansProSemiboldItalic);
			}
			if (v instanceof ViewGroup)
			{
				ViewGroup g = (ViewGroup)v;
				int len = g.getChildCount();
				for (int i = 0; i < len; i++)
				{
					View child = g.getChildAt(i);
					if (child instanceof TextView)
					{
						TextView tv = (TextView)child;
						// The current style is read so that bold or italic set in the layout
						// survives the font swap.
						Typeface t = tv.getTypeface();
						// NORMAL is used when the view has no typeface yet.
						int style = Typeface.NORMAL;
						if (t != null)
						{
							style = t.getStyle();
						}
						// A tag that is not a String makes this cast throw, which the outer catch
						// turns into a printed stack trace, and the remaining views are skipped.
						String tag = (String)tv.getTag();
						// An explicit tag wins over the view's style; otherwise bold views get
						// boldFont and every other view gets normalFont with its original style.
						if ((tag != null) && (fontsByKey.containsKey(tag)))
						{
							tv.setTypeface(fontsByKey.get(tag));
						}
						else if (style == Typeface.BOLD)
						{
							tv.setTypeface(boldFont, style);
						}
						else
						{
							tv.setTypeface(normalFont, style);							
						}
						// ORs subpixel text positioning into the existing paint flags without
						// clearing any.
						tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
						if (trimAndPadding)
						{
							// Trims, then pads with one space on each side; trimming first keeps
							// repeated passes stable, e.g. "  Go " becomes " Go " and stays " Go "
							// on a second pass.
							tv.setText(" " + tv.getText().toString().trim() + " ");							
						}
					}
					else if (child instanceof ViewGroup)
					{
						applyFonts(ctx, child, trimAndPadding);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
}
