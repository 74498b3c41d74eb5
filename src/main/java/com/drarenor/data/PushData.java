/*
 * Holds one received push notification's fields and picture, and getString renders the fields as
 * text.
 */
package com.drarenor.data;

import android.graphics.Bitmap;

public class PushData {
	
	public String rcv_date = "";
	public String seq = "";
	public String type = "";
	public String sender_nick = "";
	public String anal_id = "";
	public String anal_pic_url = "";
	public String noti_msg = "";
	public String is_cost = "";
	public String corp = "";
	public String rich_url = "";
	public String page = "";

	public Bitmap anal_pic = null;

	public String getString()
	{
		// Each field is written as "LABEL : value/ " in a fixed order ending with RICH_URL, and
		// type appears under the label RICH_TYPE. page and the bitmap are left out.
		String str = "";

		str += "SEQ : " + seq + "/ ";
		str += "SENDER_NICK : " + sender_nick + "/ ";
		str += "RCV_DATE : " + rcv_date + "/ ";
		str += "NOTI_MSG : " + noti_msg + "/ ";
		str += "IS_COST : " + is_cost + "/ ";
		str += "CORP : " + corp + "/ ";
		str += "ANAL_ID : " + anal_id + "/ ";
		str += "ANAL_PIC_URL : " +anal_pic_url + "/ ";
		str += "RICH_TYPE : " + type + "/ ";
		str += "RICH_URL : " + rich_url;

		return str;
	}
}
