/*
 * Plain holder for anal_id, anal_nick and an isReg string.
 */
package com.drarenor.data;

public class FreeSMSData {
	public String anal_id;
	public String anal_nick;
	public String isReg;
}
