/*
 * Plain holder for one message: sender nick and id, send date, text, cost flag and page.
 */
package com.drarenor.data;

public class SMSData {
	public String anal_nick;
	public String anal_id;
	public String send_date;
	public String msg;
	public String is_cost;
	public String page;
}
