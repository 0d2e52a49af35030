package com.solberia.utility;

import android.content.Context;

import com.solberia.R;

/**
 * ImageLoader for people's pictures: the profile icon stands in while loading or when missing.
 */
public class ImageLoaderProfile extends ImageLoader {

	public ImageLoaderProfile(Context context) {
		super(context);
		stubId = R.drawable.profile;
	}
}
