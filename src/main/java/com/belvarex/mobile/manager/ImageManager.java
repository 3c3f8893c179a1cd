package com.belvarex.mobile.manager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dratanex.util.IOUtil;
import com.dratanex.util.ImageCache;
import com.dratanex.util.LogIt;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.exception.PhotoNotSavedException;
import com.belvarex.mobile.model.MealPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the shared image loader, a keyed bitmap cache, and the meal photo files under the app's
 * files directory.
 */
public class ImageManager {

	private final ImageLoader imageLoader;
	private final DisplayImageOptions displayImageOptions;
	private final ImageCache imageCache;

	Context context;

	public ImageManager(Context context) {
		this.context = context;
		imageLoader = ImageLoader.getInstance();

		File cacheDir = new File(context.getCacheDir(), "UniversalImageLoader/Cache");
		cacheDir.mkdirs();
		// Disk entries expire after 24 * 60 * 60 * 1000 = 86,400,000 ms.
		LimitedAgeDiscCache discCache = new LimitedAgeDiscCache(cacheDir, 24 * 60 * 60 * 1000);// 24 hours
		WeakMemoryCache memoryCache = new WeakMemoryCache();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).diskCache(discCache)
				.memoryCache(memoryCache).writeDebugLogs().build();
		imageLoader.init(config);

		// Every displayImage and getBitmap call uses these options, caching in memory and on disk.
		displayImageOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build();
		imageCache = new ImageCache(context);
	}

	public String getUrl(long mealPhotoId, int width, int height) {
		return WWApplication.getDatabase().getImageURL(mealPhotoId, width, height);
	}

	public void putUrl(long mealPhotoId, int width, int height, String url) {
		WWApplication.getDatabase().setImageURL(mealPhotoId, width, height, url);
	}

	/**
	 *
	 * @return the displayImage options
	 */
	public DisplayImageOptions getDisplayImageOptions() {
		return displayImageOptions;
	}

	/**
	 *
	 * @return the image loader
	 */
	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Display image in an image view
	 * 
	 * @param url
	 *            of the image
	 * @param container
	 *            the ImageView
	 */
	public void displayImage(String url, ImageView container) {
		displayImage(url, container, null);
	}

	/**
	 * Display image in an image view
	 * 
	 * @param url
	 *            of the image
	 * @param container
	 *            the ImageView
	 * @param listener
	 *            the listener to call
	 */
	public void displayImage(String url, ImageView container, ImageLoadingListener listener) {
		imageLoader.displayImage(url, container, displayImageOptions, listener);
	}

	/**
	 * store the bitmap in the image cache via the image cache key
	 * 
	 * @param imageCacheKey
	 *            the cache key for the image
	 * @param bitmap
	 *            the image to store
	 */
	public void putImage(long imageCacheKey, Bitmap bitmap) {
		// Bitmaps are keyed by the decimal string of the id, so hasImage(long) and getImage must
		// use the same id.
		imageCache.put(String.valueOf(imageCacheKey), bitmap);
	}

	/**
	 * Does ImageCache contain the imageUrl
	 * 
	 * @param imageUrl
	 *            the url that identifies a specific image
	 * @return true is the ImageCache has the image
	 */
	public boolean hasImage(String imageUrl) {
		return imageCache.has(imageUrl);
	}

	/**
	 * Does ImageCache contain the imageCacheKey
	 * 
	 * @param imageCacheKey
	 *            the cache key identifies a specific image
	 * @return true is the ImageCache has the image
	 */
	public boolean hasImage(long imageCacheKey) {
		return imageCache.has(String.valueOf(imageCacheKey));
	}

	/**
	 * Get the image based on an image cache key
	 * 
	 * @param imageCacheKey
	 *            the cache key identifies a specific image
	 * @return the bitmap from the ImageCache
	 */
	public Bitmap getImage(long imageCacheKey) {
		return imageCache.get(String.valueOf(imageCacheKey));
	}

	/**
	 * Get the File on disk of the image based on an image cache key
	 * 
	 * @param imageCacheKey
	 *            the cache key identifies a specific image
	 * @return the image file from the ImageCache
	 */
	public File getImageFile(long imageCacheKey) {
		return imageCache.getFile(String.valueOf(imageCacheKey));
	}

	/**
	 * Get a map of all the stored meal photos that are not obsolete
	 *
	 * @param context the application context
	 * @return a map of photo id to photo file
	 */
	public synchronized Map<Long, File> getMealPhotos(Context context) {
		final File mealPhotoDirectory = getMealPhotoDir(context);
		final File[] photos = mealPhotoDirectory.listFiles();
		final Map<Long, File> files = new HashMap<>(photos.length);
		final ArrayList<Long> obsoletePhotosIds = new ArrayList<>();

		// Builds a list such as "12,7" that is formatted into the SQL; with no files it stays
		// empty.
		String listOfPhotoIds = "";
		for (File photo : photos) {
			listOfPhotoIds += Long.parseLong(photo.getName().substring(0, photo.getName().indexOf('.'))) + ",";
		}
		// Drops the trailing comma, e.g. "12,7," becomes "12,7".
		if (listOfPhotoIds.length() > 1) {
			// strip out comma
			listOfPhotoIds = listOfPhotoIds.substring(0, listOfPhotoIds.length() - 1);
		}

		try {
			String sql = IOUtil.readAsString(context.getAssets().open("sql/check_obsolete_photo_meal.sql"));
			Cursor cursor = WWApplication.getDatabase().query(String.format(sql, listOfPhotoIds));
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						obsoletePhotosIds.add(cursor.getLong(0));
					}
				} finally {
					cursor.close();
				}
			}
		} catch (IOException e) {
			// Didn't find the sql file?
		}

		for (File photo : photos) {
			long photoIdNum = Long.parseLong(photo.getName().substring(0, photo.getName().indexOf('.')));

			// Directory entries are skipped; only plain files whose ids are not reported obsolete
			// go into the map.
			if (photo.isFile()) {
				if (!obsoletePhotosIds.contains(photoIdNum)) {
					files.put(photoIdNum, photo);
				}

			}
		}
		return files;
	}

	public Bitmap getBitmap(String imageUrl) {
		return imageLoader.loadImageSync(imageUrl, displayImageOptions);
	}

	public static void persistImage(Context context, Bitmap bitmap, MealPhoto photo)
			throws PhotoNotSavedException {
		File myImageFile = new File(getMealPhotoDir(context), photo.getFileName());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(myImageFile);
			// PNG output is lossless, so the quality value of 90 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
		} catch (IOException e) {
			throw new PhotoNotSavedException(e);
		} finally {
			// Runs in finally, so the bitmap is cached under the photo id whether or not the write
			// succeeded.
			WWApplication.getImageManager().putImage(photo.getId(), bitmap);
			if (fos != null) {
				try {
					// Flushes the data to disk before the stream is closed.
					fos.getFD().sync();
					fos.close();
				} catch (IOException e) {
					LogIt.e(ImageManager.class, e);
				}
			}
		}
	}

	public static boolean removeImage(Context context, MealPhoto photo) {
		File myImageFile = new File(getMealPhotoDir(context), photo.getFileName());
		return myImageFile.delete();
	}

	/**
	 * Creates the directory on first use, so callers can list or write into it right away.
	 */
	public static File getMealPhotoDir(Context context) {
		File mealPhotoDirectory = new File(context.getFilesDir(), "meal_photos");
		mealPhotoDirectory.mkdirs();
		return mealPhotoDirectory;
	}
}
