/*
 * Builds RelativeLayout parameters in pixels, either from an AdSize in dp scaled by screen density
 * or from a width and a height ratio.
 */
package net.belvevo.sdk.device;

import android.content.Context;
import android.widget.RelativeLayout;

import net.jalnelin.internal.model.AdSize;

public class LayoutUtil {
  public static RelativeLayout.LayoutParams createLayoutParams(Context context, AdSize size) {
    float density = context.getResources().getDisplayMetrics().density;
    // For example, 320x50 dp at density 1.5 gives 480x75 px; any fractional pixel is truncated by
    // the cast.
    int width = (int) (size.width * density);
    int height = (int) (size.height * density);
    return new RelativeLayout.LayoutParams(width, height);
  }

  public static RelativeLayout.LayoutParams createLayoutParams(int width, float heightRatio) {
    return new RelativeLayout.LayoutParams(width, (int) (width * heightRatio));
  }
}
