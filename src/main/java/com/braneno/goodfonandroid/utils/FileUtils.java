/*
 * Finds or creates a writable directory for the app's files, and copies files through NIO
 * channels. chkdir and getWritableDir try a fixed list of candidate locations in order, starting
 * with a caller-chosen root or external storage. They return the first location that
 * createWritableDirectories can make writable, or null if none works. copyFile copies one file
 * into another and reports success as a boolean.
 */
package com.braneno.goodfonandroid.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.LinkedList;

public final class FileUtils {

	private static boolean createWritableDirectories(final File dir) {
		boolean success = false;
		// An existing writable directory returns true at once, and null returns false. Otherwise
		// mkdirs is tried, then each ancestor from the root down. The final result rests only on
		// the closing isWritableDir check.
		if ((dir == null) || (!isWritableDir(dir))) {
			if (dir == null) {
				success = false;
			} else {
				if (dir.mkdirs() && isWritableDir(dir)) {
					success = true;
				} else {
					// create every missing ancestor from the root down
					LinkedList<File> directories = new LinkedList<File>();
					directories.addLast(dir);
					File parent = dir;
					while ((parent = parent.getParentFile()) != null) {
						directories.addFirst(parent);
					}
					for (File parentDir : directories) {
						parentDir.mkdirs();
					}
					success = true;
				}
			}
			if (success && isWritableDir(dir)) {
				success = true;
			} else {
				success = false;
			}
		} else {
			success = true;
		}
		return success;
	}

	public static boolean copyFile(final File source, final File destination) {
		FileChannel in = null;
		FileChannel out = null;
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		boolean result = true;
		// A missing source returns false without touching the destination, and an open or copy
		// failure also returns false. Both streams are closed in every case, which also closes
		// their channels.
		if (source.exists()) {
			try {
				fileInputStream = new FileInputStream(source);
				fileOutputStream = new FileOutputStream(destination);
				in = fileInputStream.getChannel();
				out = fileOutputStream.getChannel();
				copyChannelsEx(in, out);

			} catch (FileNotFoundException e) {
				result = false;
			} catch (IOException e) {
				result = false;
			} finally {
				StreamUtils.silentlyClose(fileInputStream, fileOutputStream);
			}
		} else {
			result = false;
		}
		return result;
	}

	private static boolean isWritableDir(final File dir) {
		boolean result = false;
		if (dir == null) {
			result = false;
		} else {
			// A directory that is not writable counts only if setWritable(true) succeeds;
			// non-directories and null never count.
			if (dir.isDirectory()) {
				if (dir.canWrite() == true) {
					result = true;
				} else {
					if (dir.setWritable(true)) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	public static File chkdir(final Context context, String definedGoodFonRoot, final String subdirName) {
		File result = null;
		if (subdirName != null) {
			// Candidates in order: the given root (or external storage when it is null or empty),
			// public Pictures, the app's external Pictures, the download cache, the app's external
			// cache and the internal cache, each with the subdirectory appended.
			File[] pathCandidats = {
					definedGoodFonRoot != null && !definedGoodFonRoot.isEmpty() ? new File(new File(definedGoodFonRoot),
							subdirName) : new File(Environment.getExternalStorageDirectory(),
							subdirName),
					new File(
							Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							subdirName),
					new File(
							context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
							subdirName), new File(Environment.getDownloadCacheDirectory(), subdirName),
					new File(context.getExternalCacheDir(), subdirName),
					new File(context.getCacheDir(), subdirName) };
			for (File pathCandidat : pathCandidats) {
				if (createWritableDirectories(pathCandidat)) {
					result = pathCandidat;
					break;
				}
			}
		} else {
			// A null subdirectory falls back to the candidate roots themselves.
			result = getWritableDir(context, definedGoodFonRoot);
		}
		return result;
	}

	public static File getWritableDir(final Context ctx, String definedGoodFonRoot) {
		File result = null;
		// Uses the same order as chkdir but checks the roots themselves; the default root is
		// GoodFon under external storage. A null location, as getExternalFilesDir returns when
		// storage is unavailable, fails the check and is skipped.
		File[] pathCandidats = {
				definedGoodFonRoot != null && !definedGoodFonRoot.isEmpty() ? new File(definedGoodFonRoot) : new File(
						Environment.getExternalStorageDirectory(), "GoodFon/"),
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				Environment.getDownloadCacheDirectory(),
				ctx.getExternalCacheDir(), ctx.getCacheDir() };
		for (File pathCandidat : pathCandidats) {
			if (createWritableDirectories(pathCandidat)) {
				result = pathCandidat;
				break;
			}
		}
		return result;
	}

	private static void copyChannelsEx(FileChannel source, FileChannel destination) throws IOException {
		long offset = 0;
		long size = source.size();
		do {
		    // transferFrom may move fewer bytes than requested, so the loop resumes at the new
		    // offset until the whole size is copied. An empty source runs a single pass of zero
		    // bytes.
		    long transferred = destination.transferFrom(source, offset, size - offset);
		    offset += transferred;
		    Utils.log("File copy: " + offset + " / " + size);
		} while (offset < size);
	}
	
}
