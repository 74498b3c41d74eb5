/*
 * Holds one push-cast message as five strings that each start empty, so an unset field reads as ""
 * rather than null; the class offers setters only.
 */
package com.drarenor.data;

/**
 * One push-cast message of an expert, filled by SHPro.getPushCastList.
 */
public class PushCastData {
	private String anal_id = "";
	private String msg = "";
	private String request_time = "";
	private String sender_nick = "";
	private String seq = "";

	public void setAnal_id(String anal_id) {
		this.anal_id = anal_id;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setRequest_time(String request_time) {
		this.request_time = request_time;
	}

	public void setSender_nick(String sender_nick) {
		this.sender_nick = sender_nick;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}
}
