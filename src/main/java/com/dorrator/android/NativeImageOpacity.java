/*
 * Restores full opacity on an image view, its image alpha and its drawable, mutated first so
 * shared drawable state is not changed; null is ignored.
 */
package com.dorrator.android;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

final class NativeImageOpacity {
  static void restore(ImageView image) {
    if (image == null) return;
    image.setImageAlpha(255);
    image.setAlpha(1f);
    Drawable drawable = image.getDrawable();
    if (drawable != null) drawable.mutate().setAlpha(255);
  }
}
