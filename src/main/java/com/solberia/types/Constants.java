/*
 * Process-wide mutable settings shared through static fields: font_size starts at 0, IS_VIBRATE at
 * true.
 */
package com.solberia.types;

public class Constants {
	public static int font_size=0;
	public static boolean IS_VIBRATE=true;
}
