/*
 * Shows images full screen in a swipeable ViewPager, opened at the image named by the "filename"
 * extra. The imageslider Utils helper supplies both the file path list for the adapter and the
 * starting index for that file. The "dirname" extra becomes the action bar title.
 */
package com.solberia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.solberia.adapter.FullScreenImageAdapter;
import com.solberia.imageslider.helper.Utils;

public class FullScreenViewActivity extends AbstractActivity {
 
    private Utils utils;
    private FullScreenImageAdapter adapter;
    private ViewPager viewPager;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_view);
        Intent i = getIntent();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayUseLogoEnabled(true); 
        getActionBar().setTitle(i.getStringExtra("dirname"));
        viewPager = (ViewPager) findViewById(R.id.pager);
 
        utils = new Utils(getApplicationContext());
 
        // The "dirname" extra must be present, because replaceAll is called on it and a missing
        // extra throws NullPointerException.
        System.out.println(i.getStringExtra("dirname").replaceAll("\\s+",""));
        System.out.println("fssfileaname" + i.getStringExtra("filename"));

        // The position is looked up from the same filename that selects the paths, so
        // setCurrentItem opens the pager on the chosen image.
        int position = utils.getPos(i.getStringExtra("filename"));
 
        adapter = new FullScreenImageAdapter(FullScreenViewActivity.this,
                utils.getFilePaths(i.getStringExtra("filename")));
 
        viewPager.setAdapter(adapter);
 
        // displaying selected image first
        viewPager.setCurrentItem(position);
    }
}
