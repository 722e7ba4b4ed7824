/*
 * Static bitmap helpers: conversion between Base64 text, byte arrays, private files and bitmaps;
 * scaling, rounded corners and sampled thumbnails; and resolving image Uris to file paths, either
 * from the Uri text or through MediaStore. Several methods return null or "" on bad input instead
 * of throwing.
 */
package shiyan.gira.android.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/**
 * 图片操作工具包
 */
public class ImageUtils {

	/**
	 * base64 字符串转图片; 空串或无法解码时返回 null
	 */
	public static Bitmap base64ToBitmap(String base64Data) {
		if (StringUtils.isEmpty(base64Data))
			return null;
		try {
			// Bad Base64 throws IllegalArgumentException, which is caught below. decodeByteArray
			// returns null for bytes that are not an image.
			byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 图片转 base64 字符串 (PNG); null 返回 ""
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		if (bitmap == null)
			return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// NO_WRAP keeps the result on one line; DEFAULT would insert a newline every 76
		// characters.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * 字节数组转图片
	 */
	public static Bitmap getBitmapFromByte(byte[] data, BitmapFactory.Options opts) {
		if (data == null || data.length == 0)
			return null;
		if (opts != null)
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * 读取应用私有目录下的图片文件; 不存在时返回 null
	 */
	public static Bitmap getBitmap(Context context, String fileName) {
		FileInputStream fis = null;
		try {
			// openFileInput only reaches the app's private files directory, so fileName must be a
			// bare name without path separators.
			fis = context.openFileInput(fileName);
			return BitmapFactory.decodeStream(fis);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 缩放图片到指定宽高
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		if (bitmap == null)
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Separate x and y factors stretch the image to exactly w×h without keeping its aspect
		// ratio. For example, 400×200 to 100×100 scales by 0.25 and 0.5.
		matrix.postScale((float) w / width, (float) h / height);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/**
	 * 获得圆角图片
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		if (bitmap == null)
			return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// The rounded rectangle drawn just before acts as a mask: SRC_IN keeps the bitmap's pixels
		// only where that mask is opaque, so the corners stay transparent and the mask colour
		// never shows.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 读取图片文件的缩略图 (不超过给定宽高)
	 */
	public static Bitmap loadImgThumbnail(String filePath, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		int scale = 1;
		// inSampleSize is used as a power of two, doubled while one more halving still covers w×h.
		// For example, 4000×3000 at 500×500 gives scale 4 (1000×750), because scale 8 would give
		// 500×375.
		while (opts.outWidth / (scale * 2) >= w && opts.outHeight / (scale * 2) >= h) {
			scale *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
		if (bitmap == null)
			return null;
		return zoomBitmap(bitmap, w, h);
	}

	/**
	 * 非标准 Uri (file:// 或 /mnt/sdcard 开头的内容路径) 转绝对路径; 不是这类 Uri 时返回 ""
	 */
	public static String getAbsolutePathFromNoStandardUri(Uri mUri) {
		if (mUri == null)
			return "";
		String filePath = "";
		// The Uri text is decoded first, so %20 becomes a space in the returned path.
		String mUriString = Uri.decode(mUri.toString());
		String pre1 = "file:///sdcard" + "/";
		String pre2 = "file:///mnt/sdcard" + "/";
		if (mUriString.startsWith(pre1)) {
			filePath = "/mnt/sdcard/" + mUriString.substring(pre1.length());
		} else if (mUriString.startsWith(pre2)) {
			filePath = "/mnt/sdcard/" + mUriString.substring(pre2.length());
		} else if (mUriString.startsWith("file://")) {
			filePath = mUri.getPath();
		}
		return filePath;
	}

	/**
	 * 通过 MediaStore 查询图片 Uri 的绝对路径
	 */
	public static String getAbsoluteImagePath(Activity context, Uri uri) {
		String imagePath = "";
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws when the provider lacks the DATA column; that is
				// caught, and "" is returned. A null column value also becomes "".
				imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return imagePath == null ? "" : imagePath;
	}
}
