package com.drarenor.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Lets go of the drawables a view tree holds, right before its screen finishes. The bitmaps are
 * not recycled: the same bitmaps (BroadData.image_m, SHVar.img_dream, SHVar.AirOpenFreeThumb)
 * are still drawn by other screens, so they are only unbound here and left to the GC.
 */
public class RecycleUtils {

	/**
	 * Null is ignored. Every view loses its background; an ImageView also loses its image, but
	 * only after all its children are unbound.
	 */
	public static void recursiveRecycle(View root) {
		if (root == null) {
			return;
		}

		root.setBackground(null);

		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
		}

		if (root instanceof ImageView) {
			((ImageView) root).setImageDrawable(null);
		}
	}
}
