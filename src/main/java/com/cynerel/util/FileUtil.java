package com.cynerel.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

/**
 * Files of the cache folder CynerelCach on the external storage.
 */
public class FileUtil {

	private static final String CACHE_DIR = "CynerelCach";
	/**
	 * Free space in bytes needed to download a file.
	 */
	private static final long FREE_SPACE_NEEDED = 10 * 1024 * 1024;

	private static File getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), CACHE_DIR);
	}

	public static boolean checkFileExistence(String fileName) {
		return new File(getCacheDirectory(), fileName).exists();
	}

	public static boolean createCacheDirectory() {
		// Also false when the folder already exists, because mkdirs reports only a new creation.
		return getCacheDirectory().mkdirs();
	}

	/**
	 * Creates the file at a path relative to the external storage.
	 */
	public static File createFileInSd(String relPath) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), relPath);
		// The result is ignored, so an existing file is returned unchanged.
		file.createNewFile();
		return file;
	}

	/**
	 * Deletes a file, or everything inside a folder; the folder itself only when deleteDir is
	 * true.
	 */
	public static void deleteFileInDir(String path, boolean deleteDir) {
		File file = new File(path);
		File[] files = file.listFiles();
		// A null listing means a plain file or an unreadable path; that path is deleted directly.
		if (files != null) {
			for (File child : files) {
				deleteFileInDir(child.getPath(), true);
			}
			// Only the children are deleted; the folder itself stays.
			if (!deleteDir) {
				return;
			}
		}
		file.delete();
	}

	public static boolean isDirEmpty(String path) {
		String[] names = new File(path).list();
		return names == null || names.length == 0;
	}

	public static long getDirSize(String path) {
		File file = new File(path);
		File[] files = file.listFiles();
		if (files == null) {
			// A plain file counts its own length. A missing path gives 0.
			return file.length();
		}
		long size = 0;
		for (File child : files) {
			size += getDirSize(child.getPath());
		}
		return size;
	}

	public static boolean isEnoughFreeSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The cast to long comes before the multiplication, so large cards don't overflow int. For
		// example, 3000 blocks of 4096 bytes is 12,288,000 bytes, which is just over the
		// 10,485,760 needed.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize() > FREE_SPACE_NEEDED;
	}
}
