/*
 * Holds one ad's image and URL, link, phone, action type, image size and start/end coordinates;
 * clear recycles the bitmap and drops the reference.
 */
package com.drarenor.data;

import android.graphics.Bitmap;

public class AdData {
	public Bitmap adImg = null;
	public String adImg_url = "";
	public String is_pop = "";

	public String ad_url = "";
	public String ad_phone = "";
	public String action_type = "";

	public int img_width = 0;
	public int img_height = 0;

	public int startX = 0;
	public int startY = 0;
	public int endX = 0;
	public int endY = 0;

	public void clear() {
		if (adImg != null) {
			adImg.recycle();
		}
		adImg = null;
	}
}
