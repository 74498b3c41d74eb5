/*
 * Plain holder for a nick and an id string.
 */
package com.drarenor.data;

public class DBData {
	public String nick;
	public String id;
}
