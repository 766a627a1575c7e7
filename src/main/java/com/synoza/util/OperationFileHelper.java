package com.synoza.util;

import android.content.Context;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's folders and the file operations on them. The data folder is the app's files folder; the
 * web app lives in its "app" folder, files synced for the page in "sync", files to upload in "upload",
 * and downloads wait in the cache folder's "update".
 */
public class OperationFileHelper {
	private static final String LOG_TAG = "OperationFileHelper";
	// The EXIF tags kept when an image is copied
	private static final String[] EXIF_TAGS = {ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
			ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION,
			ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_GPS_LATITUDE,
			ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF};

	private final Context context;

	public OperationFileHelper(Context context) {
		this.context = context;
	}

	private static File folder(File parent, String name) {
		File folder = new File(parent, name);
		folder.mkdirs();
		return folder;
	}

	public File getDataFolder() {
		return context.getFilesDir();
	}

	public File getFileFolder() {
		return folder(getDataFolder(), "app");
	}

	public File getSyncFolder() {
		return folder(getDataFolder(), "sync");
	}

	public File getUploadFolder() {
		return folder(getDataFolder(), "upload");
	}

	public File getCacheFolder() {
		return folder(context.getCacheDir(), "update");
	}

	public void deleteSyncFile(String fileName) {
		new File(getSyncFolder(), fileName).delete();
	}

	public void clearSyncFolder() {
		RecursionDeleteFile(getSyncFolder());
	}

	/**
	 * Copies an asset folder with all its sub folders into the target folder.
	 */
	public static void copyAssetDirToDataDir(Context context, String assetDir, File target) throws IOException {
		String[] names = context.getAssets().list(assetDir);
		target.mkdirs();
		for (String name : names) {
			String assetPath = assetDir + "/" + name;
			String[] children = context.getAssets().list(assetPath);
			if (children != null && children.length > 0) {
				copyAssetDirToDataDir(context, assetPath, new File(target, name));
			} else {
				copyInputStreamToFile(context.getAssets().open(assetPath), new File(target, name));
			}
		}
	}

	/**
	 * Deletes a file, or everything inside a folder (the folder itself stays).
	 */
	public static void RecursionDeleteFile(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			file.delete();
			return;
		}
		for (File child : children) {
			RecursionDeleteFile(child);
			child.delete();
		}
	}

	/**
	 * Extracts a zip into the folder; an entry that would land outside of the folder throws.
	 */
	public static void unzip(File zipFile, File folder) throws IOException {
		String folderPath = folder.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(folder, entry.getName());
				if (!file.getCanonicalPath().startsWith(folderPath)) {
					throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						copyStream(in, out);
					}
				}
			}
		}
	}

	public static String getMimeType(String fileName) {
		return URLConnection.guessContentTypeFromName(fileName);
	}

	public static void copy(File source, File target) throws IOException {
		copyInputStreamToFile(new FileInputStream(source), target);
	}

	public static void copyInputStreamToFile(InputStream in, File target) throws IOException {
		try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
			copyStream(input, out);
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	/**
	 * Copies the EXIF data of one image to another, leaving out the given tags.
	 */
	public static void copyExif(String sourcePath, String targetPath, String[] skipTags) throws IOException {
		ExifInterface source = new ExifInterface(sourcePath);
		ExifInterface target = new ExifInterface(targetPath);
		List<String> skip = Arrays.asList(skipTags);
		for (String tag : EXIF_TAGS) {
			String value = source.getAttribute(tag);
			if (value != null && !skip.contains(tag)) {
				target.setAttribute(tag, value);
			}
		}
		target.saveAttributes();
	}

	public static String getStringFromFile(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	public static long folderSize(File folder) {
		long size = 0;
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				size += child.isDirectory() ? folderSize(child) : child.length();
			}
		}
		return size;
	}

	/**
	 * Sets the text of the first element named tag.
	 *
	 * @return 1 when the file was changed, 0 when the value was already set or the tag is missing
	 */
	public static int updateXMLFile(File file, String tag, String value) {
		try {
			String xml = getStringFromFile(file.getPath());
			Matcher matcher = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">|<" + tag + "\\s*/>").matcher(xml);
			if (!matcher.find() || value.equals(matcher.group(1))) {
				return 0;
			}
			String updated = xml.substring(0, matcher.start()) + "<" + tag + ">" + value + "</" + tag + ">" + xml.substring(matcher.end());
			Files.write(file.toPath(), updated.getBytes(StandardCharsets.UTF_8));
			return 1;
		} catch (IOException e) {
			Log.w(LOG_TAG, "Could not update " + file + ": " + e.getLocalizedMessage());
			return 0;
		}
	}

	public static void move(String fromDir, String fromName, String toDir, String toName) {
		File target = new File(toDir, toName);
		target.getParentFile().mkdirs();
		if (!new File(fromDir, fromName).renameTo(target)) {
			Log.w(LOG_TAG, "Could not move " + fromName + " to " + target);
		}
	}
}
