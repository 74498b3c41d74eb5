/*
 * Plain holder for user id, nickname, status, account and corp code, with user_type defaulting to
 * "0".
 */
package com.drarenor.data;

public class MyData {
	public String user_id;
	public String nickname;
	public String user_status;
	public String accnt_id;
	public String corp_cd;
    public String user_type = "0";
}
