/*
 * Copies a file packaged in the app's assets to a path on disk, overwriting any file already
 * there.
 */
package com.mellatra.core.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AssetUtils {
	private final Context context;

	private AssetUtils(Context context) {
		this.context = context;
	}

	public static AssetUtils getInstance(Context context) {
		return new AssetUtils(context);
	}

	/** Copies a bundled asset to the file, replacing it. */
	public void copyTo(String assetName, File target) throws IOException {
		InputStream in = context.getAssets().open(assetName);
		try {
			// The target's parent folder must exist; the asset stream is closed in finally even if
			// the copy fails.
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}
}
