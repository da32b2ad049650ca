/*
 * Reads and writes whole text files as UTF-8 in one call each; writing creates the file or
 * replaces its contents.
 */
package com.mellatra.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** UTF-8 text files. */
public class FileUtils {

	public static String readTxtFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void writeTxtFile(String text, File file) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
