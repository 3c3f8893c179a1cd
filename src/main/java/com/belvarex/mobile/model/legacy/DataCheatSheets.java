/*
 * Process-wide registry of WWCheatSheet objects kept in one static list; every access takes the
 * same static lock, and entries are addressed by their insertion index.
 */
package com.belvarex.mobile.model.legacy;

import java.util.ArrayList;
import java.util.List;

public class DataCheatSheets {

	private static final Object mLock = new Object();
	
	private static final List<WWCheatSheet> mCheatSheets = new ArrayList<WWCheatSheet>();

	public static int size() {
		synchronized(mLock) {
			return mCheatSheets.size();
		}
	}
	
	public static void clear() {
		synchronized(mLock) {
			mCheatSheets.clear();
		}
	}

	public static void add(WWCheatSheet _cheatsheet) {
		synchronized(mLock) {
			mCheatSheets.add(_cheatsheet);
		}
	}
	
	/**
	 * Indexes follow add() order; an index outside 0..size()-1 throws IndexOutOfBoundsException.
	 * Each call locks on its own, so a clear() between size() and get() can make an index read
	 * earlier go stale.
	 */
	public static WWCheatSheet get(int _cheatsheet) {
		synchronized(mLock) {
			return mCheatSheets.get(_cheatsheet);
		}
	}
	
	public static String getTitle(int _cheatsheet) {
		synchronized(mLock) {
			return mCheatSheets.get(_cheatsheet).getTitle();
		}
	}

	public static String getClassName(int _cheatsheet) {
		synchronized(mLock) {
			return mCheatSheets.get(_cheatsheet).getClassname();
		}
	}

	public static String getIcon(int _cheatsheet) {
		synchronized(mLock) {
			return mCheatSheets.get(_cheatsheet).getIcon();
		}
	}

	public static String getType(int _cheatsheet) {
		synchronized(mLock) {
			return mCheatSheets.get(_cheatsheet).getType();
		}
	}
}
