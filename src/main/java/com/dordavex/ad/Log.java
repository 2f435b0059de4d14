package com.dordavex.ad;

/**
 * Debug log of the ad module, under one tag.
 */
public class Log
{
	private static final String TAG= "WLND";

	/** A null message logs the calling class and method. */
	public static void d(final String msg)
	{
		String text= msg;
		if(text == null)
		{
			final StackTraceElement caller= new Throwable().getStackTrace()[1];
			text= caller.getClassName()+"."+caller.getMethodName()+"()";
		}
		android.util.Log.d(TAG, text);
	}
}
