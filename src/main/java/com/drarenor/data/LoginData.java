/*
 * Holds login fields, and getString renders id, corp and reg_id on one line, leaving out corpName.
 */
package com.drarenor.data;

public class LoginData {
	public String id = "";
	public String corp = "";
	public String corpName = "";
	public String reg_id = "";

	public String getString()
	{
		return "id : " + id + ", corp_cd : " + corp + ", reg_id : " + reg_id;
	}
}
