/*
 * Draws an "NFC" badge: a filled rounded card with an outline, three mirrored pairs of arcs and a
 * bold centred label. The view starts GONE, is neither clickable nor focusable, and is hidden from
 * accessibility services (2 is IMPORTANT_FOR_ACCESSIBILITY_NO). Paint flag 1 turns on
 * anti-aliasing.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.tuxia.player.MainActivity;

public final class NfcBadgeView extends View {
   public final Paint paint = new Paint(1);
   public boolean shown;

   public NfcBadgeView(MainActivity activity) {
      super(activity);
      this.setClickable(false);
      this.setFocusable(false);
      this.setImportantForAccessibility(2);
      this.setVisibility(8);
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      canvas.save();
      // Drawn in a 1280x800 design space scaled to the view size.
      canvas.scale((float)this.getWidth() / 1280.0F, (float)this.getHeight() / 800.0F);
      // The badge is 288x180 design units with its corner at (957, 310).
      canvas.translate(957.0F, 310.0F);
      Paint paint = this.paint;
      Paint.Style fill = Paint.Style.FILL;
      paint.setStyle(fill);
      paint.setColor(-1837326);
      canvas.drawRoundRect(new RectF(0.0F, 0.0F, 288.0F, 180.0F), 24.0F, 24.0F, paint);
      paint.setColor(-16741492);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(3.0F);
      canvas.drawRoundRect(new RectF(2.0F, 2.0F, 286.0F, 178.0F), 22.0F, 22.0F, paint);
      paint.setStrokeWidth(6.0F);
      paint.setStrokeCap(Paint.Cap.ROUND);

      // Three pairs of arcs on either side of the label.
      for(int i = 0; i < 3; ++i) {
         // Example: i=0 gives x 69 from y 52 to 128, and i=2 gives x 43 from y 32 to 148. The
         // control point 24 units outward at y 90 bends each arc away from the label, and the
         // mirrored arc's control point 312-x lies 24 units right of 288-x.
         float x = 69.0F - 13.0F * (float)i;
         float top = 52.0F - 10.0F * (float)i;
         Path path = new Path();
         path.moveTo(x, top);
         float bottom = 180.0F - top;
         path.quadTo(x - 24.0F, 90.0F, x, bottom);
         canvas.drawPath(path, paint);
         path = new Path();
         float mirroredX = 288.0F - x;
         path.moveTo(mirroredX, top);
         path.quadTo(312.0F - x, 90.0F, mirroredX, bottom);
         canvas.drawPath(path, paint);
      }

      paint.setStyle(fill);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTypeface(Typeface.create("sans-serif", 1));
      paint.setTextSize(52.0F);
      float ascent = paint.ascent();
      // Because ascent is negative, this baseline puts the text's vertical midpoint at y 90, the
      // card's centre.
      canvas.drawText("NFC", 144.0F, 90.0F - (paint.descent() + ascent) / 2.0F, paint);
      canvas.restore();
   }
}
