/*
 * Pairs an ad image URL with an integer rejectDay, default zero.
 */
package com.drarenor.data;

public class AdRejectData {
	public String adImg_url = "";
	public int rejectDay = 0;
}
