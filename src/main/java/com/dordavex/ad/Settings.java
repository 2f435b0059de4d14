package com.dordavex.ad;

/**
 * Actions and extras shared between the module's screens.
 */
public class Settings
{
	public static final String ACTION_ABOUT= "com.dordavex.ad.ACTION_ABOUT";

	public static final String EXTRA_SKIP_CUSTOM_DIALOG_AD= "com.dordavex.ad.EXTRA_SKIP_CUSTOM_DIALOG_AD";
}
