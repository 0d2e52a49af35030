/*
 * Holds constants for an image grid: column count, padding, album directory name and the lowercase
 * file extensions accepted.
 */
package com.solberia.imageslider.helper;

import java.util.Arrays;
import java.util.List;

public class AppConstant {

	public static final int NUM_OF_COLUMNS = 3;

	public static final int GRID_PADDING = 8;

    // image album directory
    public static final String PHOTO_ALBUM = "NAT";

    // supported file formats
    public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png"); 
}
