/*
 * Stores each response as a file named by its key inside one directory. An entry counts as expired
 * once its file's last-modified time is older than the time-to-live. Lookups scan the directory
 * listing for a regular file with that exact name, and writes overwrite that file, which refreshes
 * its timestamp.
 */
package com.dratanex.data;

import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;

import java.io.File;
import java.io.IOException;

public class FileCache implements ApiCache {
	
	private static String TAG = FileCache.class.getCanonicalName();
	
	private File cacheDir;
	
	private long ttl;
	
	public FileCache(String path) {
		// The default time-to-live is in milliseconds: 1000 * 60 * 60 * 8 = 28,800,000.
		this(path, 1000 * 60 * 60 * 8); //default time to live: 8 hours
	}
	
	public FileCache(String cacheDirPath, long expirationTTL) {
		this.cacheDir = new File(cacheDirPath);
		this.ttl = expirationTTL;
		
		if ( !this.cacheDir.exists() ) {
			this.cacheDir.mkdirs();
		}
	}
	
	@Override
	public boolean contains(String key) {
		return this.getFile(key) != null;
	}
	
	private File getFile(String key) {
		if ( key != null ) {
			// This is a linear scan of the listing. It returns null when the key is null or when
			// no regular file has that exact name.
			File[] listOfFiles = cacheDir.listFiles();
			for (File f : listOfFiles) {
				if ( f.isFile() && key.equals(f.getName()) ) {
					return f;
				}
			}
		}
		
		return null;
	}

	@Override
	public String getResponse(String key) {
		String response = null;
		
		try {
			// If an IOException is thrown, response stays null, so the caller sees the same result
			// as for a missing entry.
			response = IOUtil.readAsString(getFile(key));
		}
		catch (IOException e) {
			//ignore
		}
		
		return response;
	}

	@Override
	public void put(String key, String response) {
		try {
			IOUtil.write(new File(cacheDir, key), response);
		}
		catch (IOException e) {
			LogIt.e(this, e);
		}
	}

	@Override
	public boolean isExpired(String key) {
		File file = getFile(key);
		// A missing file counts as expired. Example with the default TTL: a file written nine
		// hours ago gives 32,400,000 > 28,800,000, so it is expired.
		return ( file == null || System.currentTimeMillis() - file.lastModified() > this.ttl );
	}
	
	@Override
	public void clear() {
		if ( cacheDir.exists() ) {
			File[] listOfFiles = cacheDir.listFiles();
			// Only regular files directly inside the cache directory are deleted; subdirectories
			// are left in place.
			for (File f : listOfFiles) {
				if ( f.isFile() ) {
					try {
						LogIt.d(this, "deleting", f.getAbsolutePath());
						f.delete();
					}
					catch (Exception e) {
						LogIt.e(this, e);
					}
				}
			}
		}
	}
}
