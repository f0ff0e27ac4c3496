/*
 * Holds string values in memory under string keys in an LruCache that measures size in characters,
 * so at most 4,194,304 characters are kept before the least recently used entries are evicted. It
 * also keeps a plain list of keys, which existFile adds to and isFile checks; clean empties both.
 */
package com.norratro.game.unity;

import android.support.v4.util.LruCache;

import java.util.ArrayList;

/**
 * @biref データキャッシュ
 */
public class UnityDataCache {

	private static final int MEM_CACHE_SIZE = 1024 * 1024 * 4;

	private LruCache<String, String> mMemoryCache;
	/**
	 * Duplicate keys are kept, and isFile scans the list one entry at a time.
	 */
	private ArrayList<String> mExistFile;

	public UnityDataCache() {
		mMemoryCache = new LruCache<String, String>(MEM_CACHE_SIZE) {
			@Override
			protected int sizeOf(String key, String value) {
				// 文字列数を返す
				return value.length();
			}
		};

		mExistFile = new ArrayList<String>();
	}

	public String get(String key) {
		return mMemoryCache.get(key);
	}

	public void put(String key, String value) {
		mMemoryCache.put(key, value);
	}

	public void existFile(String key) {
		mExistFile.add(key);
	}

	public boolean isFile(String key) {
		return mExistFile.contains(key);
	}

	public void clean() {
		mMemoryCache.evictAll();
		mExistFile.clear();
	}
}
