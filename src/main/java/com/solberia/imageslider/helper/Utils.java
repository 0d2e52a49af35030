package com.solberia.imageslider.helper;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The image files (AppConstant.FILE_EXTN) of a file's folder, sorted by name.
 */
public class Utils {

	private Context _context;

	public Utils(Context context) {
		this._context = context;
	}

	// paths of the supported images in the folder of the given file
	public ArrayList<String> getFilePaths(String file) {
		ArrayList<String> filePaths = new ArrayList<String>();
		File[] listFiles = new File(file).getAbsoluteFile().getParentFile().listFiles();
		if (listFiles != null) {
			Arrays.sort(listFiles);
			for (File f : listFiles) {
				if (f.isFile() && IsSupportedFile(f.getName()))
					filePaths.add(f.getAbsolutePath());
			}
		}
		return filePaths;
	}

	// index of the given file among getFilePaths(file), -1 when it is not one of them
	public int getPos(String file) {
		return getFilePaths(file).indexOf(new File(file).getAbsolutePath());
	}

	private boolean IsSupportedFile(String name) {
		String ext = name.substring(name.lastIndexOf(".") + 1);
		return AppConstant.FILE_EXTN.contains(ext.toLowerCase(Locale.ENGLISH));
	}
}
