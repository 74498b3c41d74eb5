/*
 * Holds one live session: schedule times, host and room, server details, cost flags, and chat and
 * block flags, which all default to "N". setDate builds strDate the same way VodData does, and
 * clear resets only the server IP and anal_id.
 */
package com.drarenor.data;

import com.drarenor.common.SHPro;

public class LiveData {
	public String bdate = null;
	public String stime = null;
	public String etime = null;

	public String live_id = null;

	public String anal_id = null;

	public String room_title = null;

	public String anal_nick = null;

	public String strDate = null;

	public String isAdmin = null;
	public String isSubHost = null;
	
	public String live_server_ip = null;
	
	public String isMobile = null;

	public String position = null;
	public String route = null;
	public String sub_anal = "N";
	public String anal_seq = "";
	public String roomnum = null;

	public String cost_yn = null;
	public String isCost = null;
	
	public String live_st_dt = null;
	public String live_end_dt = null;
	public String live_status = null;
	public String live_server = null;
	public String live_server_gb = null;
	

	public boolean bFree = false;
	
	public String live_block_kick = "N";
	public String live_block_wisper = "N";
	public String live_block_chat = "N";
	public String chat_freeze = "N";

	public void setDate()
	{
		// Only null is checked here; empty strings are still passed to the SHPro formatters.
		if((bdate != null) && (stime != null) && (etime != null)) {
			strDate = SHPro.getMMddDate(bdate) + " " + SHPro.gethhmmDate(stime) + "~" + SHPro.gethhmmDate(etime);
		}
	}

	public void clear()
	{
		live_server_ip = null;
		
		anal_id = null;
	}

}
