/*
 * Holds one broadcast's schedule, host, image and status strings, plus lists of LiveData and
 * VodData entries. setDate builds the display range strDate from bdate, stime and etime, and clear
 * releases the bitmap and empties both lists.
 */
package com.drarenor.data;

import android.graphics.Bitmap;

import com.drarenor.common.SHPro;

import java.util.ArrayList;

public class BroadData {
	public String room_num = null;
	public String status = null;
	public String bdate = null;
	public String stime = null;
	public String etime = null;
	public String corp = null;
	public String service_type = null;
	public String is_cost = null;
	public String anal_nick = null;
	public String site_anal_id = null;
	public String cur_user = null;
	public String anal_id = null;
	public String room_title = null;
	public String anal_image_l = null;
	public String anal_image_m = null;
	public String anal_image_s = null;
	public String player = null;
	public String strDate = null;

	public Bitmap image_m = null;

	public ArrayList<LiveData> AirList = new ArrayList<LiveData>();
	public ArrayList<VodData> VodList = new ArrayList<VodData>();

	public BroadData()
	{
		AirList.clear();
		VodList.clear();
	}

	public void setDate()
	{
		// If any of the three strings is null or empty, strDate keeps its previous value.
		if((bdate != null) && (stime != null) && (etime != null))
		{
			if(bdate.length() > 0 && stime.length() > 0 && etime.length() > 0)
			{
				// When etime has six or more characters, its first four are read directly as hour
				// and minute, so "143000" gives "14:30". Shorter values go through
				// SHPro.gethhmmDate.
				if(etime.length() >= 6)
				{
					String endHour = etime.substring(0, 2);
					String endMin = etime.substring(2, 4);

					strDate = SHPro.getMMddDate(bdate) + " " + SHPro.gethhmmDate(stime) + "~" + String.format("%s:%s", endHour, endMin);
				}
				else
					strDate = SHPro.getMMddDate(bdate) + " " + SHPro.gethhmmDate(stime) + "~" + SHPro.gethhmmDate(etime);
			}
		}
	}

	/**
	 * Recycles the bitmap before nulling it, then empties both lists.
	 */
	public void clear()
	{
		if(image_m != null){
			image_m.recycle();
		}
		image_m = null;

		AirList.clear();
		VodList.clear();
	}
}
