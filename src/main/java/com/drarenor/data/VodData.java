/*
 * Holds one VOD entry. setDate joins SHPro.getMMddDate(bdate) with the gethhmmDate forms of stime
 * and etime as "date start~end".
 */
package com.drarenor.data;

import com.drarenor.common.SHPro;

public class VodData {
	public String room_num = "";
	public String bdate = null;
	public String stime = null;
	public String etime = null;
	public String is_cost = null;
	public String anal_id = null;
	public String corp_code = null;
	public String status = null;
	public String player = null;
	public String corp = null;
	public String strDate = null;
	public String room_title = null;

	public void setDate()
	{
		// If any of the three is null, strDate stays unchanged; empty strings are still formatted.
		if((bdate != null) && (stime != null) && (etime != null))
			strDate = SHPro.getMMddDate(bdate) + " " + SHPro.gethhmmDate(stime) + "~" + SHPro.gethhmmDate(etime);
	}
}
