/*
 * Holds one caster's push settings and image. clear recycles the bitmap and nulls the reference so
 * it is not used after recycling.
 */
package com.drarenor.data;

import android.graphics.Bitmap;

public class PushCasterInfo {
	public Bitmap analImage = null;
	public String anal_img_url = "";
	public String priority = "";
	public String pushcast_date = "";
	public String is_service = "" ;
	public String anal_id = "";
	public String anal_nick = "";
	public String is_rcv = "";

	public void clear() {
		if(analImage != null) analImage.recycle();
		analImage = null;
	}
}
