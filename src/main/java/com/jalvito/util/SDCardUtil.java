package com.jalvito.util;

import android.content.Context;

import java.io.File;

/**
 * The folder of the offline copies (.json) of the server's replies and of the camera photo:
 * the app's own files folder, created if missing. Callers append "/name".
 */
public class SDCardUtil {

	public static String getContentDir(Context context) {
		File dir = context.getFilesDir();
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
