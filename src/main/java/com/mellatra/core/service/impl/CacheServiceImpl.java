/*
 * Stores each cached text as a UTF-8 file named by its hash under the app's cache folder and turns
 * I/O errors into unchecked exceptions; an instance holds only the folder path.
 */
package com.mellatra.core.service.impl;

import android.content.Context;

import com.mellatra.core.service.CacheService;
import com.mellatra.core.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/** One file per hash in a folder of the app's cache dir. */
public class CacheServiceImpl implements CacheService {
	private final File dir;

	private CacheServiceImpl(Context context) {
		dir = new File(context.getCacheDir(), "datacache");
	}

	public static CacheServiceImpl getInstance(Context context) {
		return new CacheServiceImpl(context);
	}

	@Override
	public String getData(String hash) {
		File f = new File(dir, hash);
		if (!f.exists()) {
			return null;
		}
		try {
			return FileUtils.readTxtFile(f);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void insert(String hash, String data) {
		// Creates the folder on first write; a read before any write finds no file and returns
		// null.
		dir.mkdirs();
		try {
			FileUtils.writeTxtFile(data, new File(dir, hash));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
