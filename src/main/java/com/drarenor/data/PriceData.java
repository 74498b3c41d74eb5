/*
 * Holds one price entry and builds its display text sPrice from the digit string price.
 */
package com.drarenor.data;

public class PriceData {
	public String anal_id;
	public String anal_nick;
	public String period;
	public String price;		// 요금
	public String discount_rate;
	public String sPrice = "";

	/**
	 * Reverses price, adding a comma before every third digit, then reverses it back and appends
	 * the suffix, so "12345" gives "543,21" and then "12,345".
	 */
	public void setPrice()
	{
		String strTemp = "";
		int count = 0;
		for(int i=price.length() - 1; i>=0; i--, count++){
			if(count % 3 == 0 && count != 0)
				strTemp += ",";
			strTemp += price.charAt(i);
		}

		for(int i=strTemp.length() -1 ; i >=0; i--)
			sPrice += strTemp.charAt(i);
		sPrice += "원";
	}
}
