/*
 * Image view that skips the normal ImageView drawing and instead draws its bitmap stretched to its
 * measured size, clipped to a rounded rectangle with 5 dp corners. The static createRoundedBitmap
 * does the clipping. It paints an opaque mask shape and then draws the source with SRC_IN, so the
 * source shows only where the mask is painted. Callers can use it on its own and choose which
 * corners stay square.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ImageViewRounded extends AppCompatImageView
{

  public ImageViewRounded(Context context)
  {
    super(context);
  }

  public ImageViewRounded(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ImageViewRounded(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    // The drawable must be a BitmapDrawable or null; any other drawable type makes this cast
    // throw.
    BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();

    if (bitmapDrawable == null)
    {
      return;
    }

    if (getWidth() == 0 || getHeight() == 0)
    {
      return;
    }

    Bitmap b = bitmapDrawable.getBitmap();
    int w = this.getMeasuredWidth();
    int h = this.getMeasuredHeight();
    // The bitmap is rescaled only when its size differs, but a new masked bitmap is still
    // allocated on every draw.
    if (w != b.getWidth() || h != b.getHeight())
    {
      b = Bitmap.createScaledBitmap(b, w, h, true);
    }
    // All corner flags are false, so all four corners are rounded. Padding and scaleType are not
    // applied, because super.onDraw is never called.
    Bitmap bitmap = createRoundedBitmap(getContext(), b, 5, w, h, false, false, false, false);
    canvas.drawBitmap(bitmap, 0, 0, null);
  }

  /**
   * The dip radius is scaled by screen density; for example, density 2.0 with dip 5 gives a 10 px
   * radius. Each true flag fills that quadrant square, which removes the rounding at that corner.
   */
  public static Bitmap createRoundedBitmap(Context context, Bitmap src, int dip, int width, int height, boolean bl, boolean br, boolean tl, boolean tr)
  {

    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    // Only the alpha of the mask matters for SRC_IN; its colour never shows.
    int color = 0xff424242;
    Paint paint = new Paint();
    Rect rect = new Rect(0, 0, width, height);
    RectF rectF = new RectF(rect);
    float density = context.getResources().getDisplayMetrics().density;
    float roundPx = density * dip;

    paint.setAntiAlias(true);
    // Starts from fully transparent, so pixels outside the mask stay clear after the SRC_IN draw.
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(color);
    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

    // Flagged corners are filled square instead of rounded
    if (bl)
      canvas.drawRect(0, height / 2, width / 2, height, paint);
    if (br)
      canvas.drawRect(width / 2, height / 2, width, height, paint);
    if (tl)
      canvas.drawRect(0, 0, width / 2, height / 2, paint);
    if (tr)
      canvas.drawRect(width / 2, 0, width, height / 2, paint);

    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    // src is drawn unscaled at the origin, so it must already be width by height, or it is cropped
    // or leaves part of the mask empty.
    canvas.drawBitmap(src, 0, 0, paint);

    return bitmap;
  }
}
