/*
 * Three BMT mode codes: auto is 0, manual is 1 and fast auto is 2.
 */
package com.talvato.sdk;

public class BMTMode
{
	public static final int BMT_AUTO_MODE          = 0;
	public static final int BMT_MANUAL_MODE        = 1;
	public static final int BMT_FAST_AUTO_MODE     = 2;
}
