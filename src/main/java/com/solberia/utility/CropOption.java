/*
 * Bundles a title, an icon and an Intent for one choice, with no logic of its own.
 */
package com.solberia.utility;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
