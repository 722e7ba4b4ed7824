/*
 * Static helpers for file names and deletion. The name and extension are taken from a path or URL
 * after dropping any query string. Deletion covers either one regular file or everything inside a
 * directory.
 */
package shiyan.gira.android.utils;

import java.io.File;

/**
 * 文件操作工具包
 */
public class FileUtils {

	/**
	 * 获取文件扩展名 (不含点), 没有时返回 ""
	 */
	public static String getFileFormat(String fileName) {
		if (StringUtils.isEmpty(fileName))
			return "";
		String name = getFileName(fileName);
		int point = name.lastIndexOf('.');
		if (point < 0)
			return "";
		// For example, "/a/b/photo.tar.gz?x=1" gives the name "photo.tar.gz" and then "gz",
		// because only the last dot counts.
		return name.substring(point + 1);
	}

	/**
	 * 从路径或网址中取出文件名 (去掉查询串)
	 */
	public static String getFileName(String filePath) {
		if (StringUtils.isEmpty(filePath))
			return "";
		String path = filePath;
		int q = path.indexOf('?');
		if (q >= 0)
			path = path.substring(0, q);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * 删除文件
	 */
	public static boolean deleteFile(String filePath) {
		if (StringUtils.isEmpty(filePath))
			return false;
		File file = new File(filePath);
		return file.isFile() && file.delete();
	}

	/**
	 * 删除目录下的所有文件和子目录 (目录本身保留)
	 */
	public static void clearDirectory(File dir) {
		if (dir == null || !dir.isDirectory())
			return;
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				clearDirectory(f);
			// Subdirectories are emptied first because File.delete fails on a directory that still
			// has entries.
			f.delete();
		}
	}
}
