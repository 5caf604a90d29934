/*
 * Draws a RoundRectShadowDrawable that wraps a blue ColorDrawable onto a 100 by 100 bitmap using
 * native graphics. It checks the padding, that the middle stays blue, that the top, bottom and
 * left bands get translucent black shadow, and that the corner pixel stays transparent. It also
 * checks that a larger corner radius widens the padding.
 */
package widget.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundRectShadowDrawableTest {

    @Test
    public void padsAndDrawsAShadowAroundTheWrappedDrawable() {
        RoundRectShadowDrawable drawable = new RoundRectShadowDrawable(RuntimeEnvironment.getApplication(),
                new ColorDrawable(Color.BLUE), 10, 4, 4);
        Rect padding = new Rect();
        assertTrue(drawable.getPadding(padding));
        assertEquals(new Rect(7, 9, 7, 9), padding);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 100, 100);
        drawable.draw(new Canvas(bitmap));
        assertEquals(Color.BLUE, bitmap.getPixel(50, 50));
        // Points 5 from the top, 3 from the bottom and 2 from the left all lie inside the padding,
        // and each must be pure black with alpha strictly between 0 and 255.
        for (int shadow : new int[] {bitmap.getPixel(50, 5), bitmap.getPixel(50, 97), bitmap.getPixel(2, 50)}) {
            assertTrue(Integer.toHexString(shadow),
                    Color.alpha(shadow) > 0 && Color.alpha(shadow) < 255 && (shadow & 0xffffff) == 0);
        }
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));

        // Raising the corner radius from 10 to 20 adds 3 to every side of the padding, while the
        // shadow size stays at 4.
        drawable.setCornerRadius(20);
        drawable.getPadding(padding);
        assertEquals(new Rect(10, 12, 10, 12), padding);
        assertEquals(4f, drawable.getShadowSize(), 0);
    }
}
