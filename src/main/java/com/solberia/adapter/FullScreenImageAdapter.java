/*
 * Pages through local image files, decoding each file only when the pager instantiates its page
 * and dropping the view when the pager destroys it. Decoding runs on the calling thread, in two
 * passes: one for the size and one for the pixels at a chosen sample size.
 */
package com.solberia.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solberia.R;

import java.util.ArrayList;

/**
 * One full screen page per image file path.
 */
public class FullScreenImageAdapter extends PagerAdapter {

	private Activity _activity;
	private ArrayList<String> _imagePaths;

	public FullScreenImageAdapter(Activity activity, ArrayList<String> imagePaths) {
		this._activity = activity;
		this._imagePaths = imagePaths;
	}

	@Override
	public int getCount() {
		return this._imagePaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View viewLayout = _activity.getLayoutInflater().inflate(R.layout.fullscreen_image, container, false);
		ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.imgDisplay);

		// decoded scaled down by a power of 2 to no less than the screen
		String path = _imagePaths.get(position);
		DisplayMetrics dm = _activity.getResources().getDisplayMetrics();
		BitmapFactory.Options o = new BitmapFactory.Options();
		// This pass only fills outWidth and outHeight; no pixels are loaded.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int scale = 1;
		// Halving continues only while both halved sides still cover the screen: a 4000x4000 file
		// on a 1000x1000 screen gives scale 2, then 4 (1000 >= 1000), then stops at 500, so it
		// decodes at 1000x1000.
		while (o.outWidth / scale / 2 >= dm.widthPixels && o.outHeight / scale / 2 >= dm.heightPixels)
			scale *= 2;
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// The decoder keeps one pixel in scale along each side.
		o2.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(path, o2);
		imgDisplay.setImageBitmap(bitmap);

		container.addView(viewLayout);
		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
