/*
 * Static wrappers around android.util.Log that log only while the DEBUG flag, false by default and
 * set through setDEBUG, is on. Each method casts the message object to String, logs at its level
 * and returns Log's result. It returns 0 without logging when debugging is off or the object is
 * null.
 */
package com.drarenor.common;

import android.util.Log;

public final class DLog {
	private static boolean DEBUG = false;

	public static void setDEBUG(boolean isDebugMode){
		DEBUG = isDebugMode;
	}

	/**
	 * Logs at verbose level, the same as v.
	 */
	public static int T(String tag, Object obj)
	{
		int retVal = 0;
		
		if (DEBUG)
		{
			if (obj != null)
			{
				String msg = "[LOG CASTING ERROR]";
				
				try
				{
					// A non-String object throws ClassCastException here. It is caught, so the
					// placeholder text is logged instead: Integer 5 logs as the placeholder, not
					// as "5".
					msg = (String)obj;
				}
				catch (Exception e)
				{

				}
				
				retVal = Log.v(tag, msg);
			}
		}
		
		return retVal;
	}
	
	public static int v(String tag, Object obj)
	{
		int retVal = 0;
		
		if (DEBUG)
		{
			if (obj != null)
			{
				String msg = "[LOG CASTING ERROR]";
				
				try
				{
					msg = (String)obj;
				}
				catch (Exception e)
				{

				}
				
				retVal = Log.v(tag, msg);
			}
		}
		
		return retVal;
	}
	
	public static int e(String tag, Object obj)
	{
		int retVal = 0;
		
		if (DEBUG)
		{
			if (obj != null)
			{
				String msg = "[LOG CASTING ERROR]";
				
				try
				{
					msg = (String)obj;
				}
				catch (Exception e)
				{
					
				}
				
				retVal = Log.e(tag, msg);
			}
		}
		
		return retVal;
	}
		
	public static int w(String tag, Object obj)
	{
		int retVal = 0;
		
		if (DEBUG)
		{
			if (obj != null)
			{
				String msg = "[LOG CASTING ERROR]";
				
				try
				{
					msg = (String)obj;
				}
				catch (Exception e)
				{
					
				}
				
				retVal = Log.w(tag, msg);
			}
		}
		
		return retVal;
	}
		
	public static int i(String tag, Object obj)
	{
		int retVal = 0;
		
		if (DEBUG)
		{
			if (obj != null)
			{
				String msg = "[LOG CASTING ERROR]";
				
				try
				{
					msg = (String)obj;
				}
				catch (Exception e)
				{
					
				}
				
				retVal = Log.i(tag, msg);
			}
		}
		
		return retVal;
	}
		
	public static int d(String tag, Object obj)
	{
		int retVal = 0;
		
		if (DEBUG)
		{
			if (obj != null)
			{
				String msg = "[LOG CASTING ERROR]";

				try
				{
					msg = (String)obj;
				}
				catch (Exception e)
				{

				}

				retVal = Log.d(tag, msg);
			}
		}
		
		return retVal;
	}




}
