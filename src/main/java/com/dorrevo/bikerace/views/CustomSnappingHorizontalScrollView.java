/*
 * Pages a horizontal strip of items one at a time. setUp builds a horizontal LinearLayout as the
 * only child, and each added item is sized to the display width. currentItem holds the shown page;
 * scrollToNext and scrollToPrevious clamp it and smooth-scroll to currentItem times this view's
 * measured width, so pages line up with items only when those two widths match. A touch listener
 * feeds a GestureDetector whose fling handler pages forward or back. A touch that ends without a
 * recognised fling snaps to the nearest page, and the first layout scrolls to currentItem once.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class CustomSnappingHorizontalScrollView extends HorizontalScrollView
{

   /**
    * Only onFling does work; the other callbacks return false so those events still reach the
    * scroll view's own handling.
    */
   private GestureDetector                gestureDetector = null;
   /**
    * Parallel to container's children in the same order, so a list index is also the page index
    * used by the scroll methods.
    */
   private ArrayList<View>                items           = null;
   private LinearLayout                   container       = null;
   /**
    * Display width in pixels, read in setUp; -1 only before setUp runs.
    */
   private int                            itemWidth       = -1;
   /**
    * Page index shared by the scroll methods, the snap-on-release code and the first-layout
    * scroll.
    */
   private int                            currentItem     = 0;
   /**
    * Makes the first-layout scroll happen once; later layouts keep the user's position.
    */
   private boolean                        scrolledToInitial = false;

   /**
    * When false, the touch listener returns false for every event, so plain free scrolling runs
    * with no paging or snapping.
    */
   private boolean flingEnabled = true;

   public CustomSnappingHorizontalScrollView(Context context)
   {
      super(context);
      setUp();
   }

   public CustomSnappingHorizontalScrollView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      setUp();
   }

   public CustomSnappingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      setUp();
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b)
   {
      super.onLayout(changed, l, t, r, b);
      if(!scrolledToInitial)
      {
         // The measured width is known here; for example, a width of 1080 with currentItem 1
         // scrolls to x = 1080.
         smoothScrollTo(getMeasuredWidth() * currentItem, 0);
         scrolledToInitial = true;
      }
   }

   public void setFlingEnabled(boolean enabled)
   {
      this.flingEnabled = enabled;
   }

   /**
    * Null items are ignored. After addView, the item always has layout params, because ViewGroup
    * generates defaults for a child with none, so the width override below can be applied.
    */
   public void addItem(View item)
   {
	  if(item != null)
	  {
	      container.addView(item);
	      items.add(item);
	      ViewGroup.LayoutParams params = item.getLayoutParams();
	      params.width = itemWidth;
	      item.setLayoutParams(params);
	  }
   }

   public int getNumItems()
   {
      return items.size();
   }

   public View getItem(int index)
   {
      return items.get(index);
   }

   /**
    * currentItem is left as it was, so a later layout or scroll can target a page that no longer
    * exists.
    */
   public void clearItems()
   {
      items.clear();
      container.removeAllViews();
   }

   public void scrollToNext()
   {
      int scrollWidth = this.getMeasuredWidth();
      // Clamped at the last index: with 3 items, page 2 stays 2. With no items, this gives
      // items.size() - 1, which is -1.
      currentItem = (currentItem < items.size() - 1) ? (currentItem + 1) : (items.size() - 1);
      smoothScrollTo(currentItem * scrollWidth, 0);
   }

   public void scrollToPrevious()
   {
      int scrollWidth = this.getMeasuredWidth();
      // Clamped at 0, so paging back from the first item re-scrolls to x = 0.
      currentItem = (currentItem > 0) ? (currentItem - 1) : 0;
      smoothScrollTo(currentItem * scrollWidth, 0);
   }

   private void setUp()
   {
      items = new ArrayList<View>();

      WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
      Display d = wm.getDefaultDisplay();
      itemWidth = d.getWidth();

      // HorizontalScrollView is a FrameLayout, so the child needs FrameLayout params.
      container = new LinearLayout(this.getContext());
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
      container.setLayoutParams(params);
      container.setOrientation(LinearLayout.HORIZONTAL);
      container.setGravity(Gravity.CENTER);
      this.addView(container);

      gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener()
      {

         @Override
         public boolean onDoubleTap(MotionEvent e)
         {
            return false;
         }

         @Override
         public boolean onDoubleTapEvent(MotionEvent e)
         {
            return false;
         }

         @Override
         public boolean onDown(MotionEvent e)
         {
            // Returning false on down leaves the touch unconsumed, so the scroll view still
            // receives it and can drag.
            return false;
         }

         @Override
         public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
         {
            boolean consumed = false;
            try
            {
               // A right-to-left swipe longer than 3 px at more than 100 px/s pages forward. For
               // example, e1.x 500 and e2.x 200 with velocityX -2000 goes to the next item.
               if (e1.getX() - e2.getX() > 3.0F
                     && Math.abs(velocityX) > 100.0F)
               {
                  CustomSnappingHorizontalScrollView.this.scrollToNext();
                  consumed = true;
               }
               else if (e2.getX() - e1.getX() > 3.0F
                     && Math.abs(velocityX) > 100.0F)
               {
                  CustomSnappingHorizontalScrollView.this.scrollToPrevious();
                  consumed = true;
               }
            }
            catch (Exception e)
            {
               // Any exception is logged, and the fling is reported as not consumed.
               Log.d("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return consumed;
         }

         @Override
         public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
         {
            return false;
         }

         @Override
         public boolean onSingleTapConfirmed(MotionEvent e)
         {
            return false;
         }

         @Override
         public boolean onSingleTapUp(MotionEvent e)
         {
            return false;
         }
      });

      this.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View view, MotionEvent motionEvent)
         {
            boolean consumed = false;
            if (CustomSnappingHorizontalScrollView.this.flingEnabled)
            {
               if (gestureDetector.onTouchEvent(motionEvent))
               {
                  // Consuming a recognised fling keeps the scroll view's own fling from fighting
                  // the paged smooth scroll.
                  consumed = true;
               }
               else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
               {
                  // Snap to the item nearest to the current scroll position
                  int scrollX = CustomSnappingHorizontalScrollView.this.getScrollX();
                  int cellWidth = view.getMeasuredWidth();
                  // Rounds to the nearest page. For example, scrollX 1700 and cellWidth 1080 give
                  // (1700 + 540) / 1080 = 2, which scrolls to 2160.
                  currentItem = (scrollX + (cellWidth / 2)) / cellWidth;
                  int newScrollX = currentItem * cellWidth;
                  CustomSnappingHorizontalScrollView.this.smoothScrollTo(newScrollX, 0);
                  // Consuming the release stops the scroll view from starting its own fling on top
                  // of the snap.
                  consumed = true;
               }
            }
            return consumed;
         }
      });
   }
}
