/*
 * Fetches a batch of files by their versioned URLs and reports once to an OnCompleteListener. It
 * calls onSuccess when every queued download has succeeded after start, or onError when the shared
 * retry budget runs out. Each FileDownload first looks for its file on disk and accepts it when
 * the MD5 stored in the .hash file beside it matches, or when hash checks are off. Otherwise it
 * sends a Volley CacheRequest, writes the hash and checks the disk again. Downloads begin as soon
 * as addPath queues them; start only turns on the completion check.
 */
package com.norratro.game.unity;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.CacheRequest;
import com.android.volley.toolbox.VolleyFileUtil;
import com.norratro.game.utils.FileDownloadUtil;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;
import com.norratro.utils.service.TrackingUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;

public class MultipleFileDownload {

	public interface OnCompleteListener {
		public void onSuccess();
		public void onError();
	}
	
	private Context mContext;
	private ArrayList<FileDownload> mList;
	private int mDownloadCnt;
	private int mErrorCnt;
	private boolean mStart;
	private boolean mIsRead;
	private boolean mIsHashCheck;
	private UnityDataCache mCache;
	private OnCompleteListener mCallbackListener;
	private FileDownloadListener mLocalListener;
	private final Object mLock = new Object();
	/**
	 * The retry budget is shared by the whole batch, not kept per file: with 3, a third error from
	 * any mix of files reports onError.
	 */
	private static final int RETRY_COUNT = 3;  // 再試行回数
	
	public MultipleFileDownload(Context context, UnityDataCache cache, OnCompleteListener listener) {
		mContext = context;
		mCallbackListener = listener;
		mList = new ArrayList<FileDownload>();
		mDownloadCnt = 0;
		mErrorCnt = RETRY_COUNT;
		mStart = false;
		mIsRead = true;
		mIsHashCheck = true;
		mCache = cache;
		
		mLocalListener = new FileDownloadListener() {
		    @Override
		    public void onSuccess(FileDownload download) {
		    	// onSuccess can come from a disk hit inside addPath or from a network callback, so
		    	// the count changes under mLock before request checks whether the batch is done.
		    	synchronized (mLock) {
			    	if (mCache != null) {
			    		mCache.existFile(download.getPath());
			    	}
		    		
		    		mDownloadCnt++;
				}
		    	
		    	request();			// 全部終わってたらコールバックを返す
		    }
		    
		    @Override
		    public void onError(FileDownload download) {
		    	try {
		    		// Each failure uses one retry and restarts the same download; when none are
		    		// left, or the retry itself throws, the batch fails.
		    		mErrorCnt--;
		    		if (mErrorCnt <= 0) {
		    			downloadError();
		    		}
		    		else {
		    			download.request();
		    		}
		    	}
		    	catch (Exception e) {
		    		GameLog.e("error", e);
		    		downloadError();
				}
		    }
		};
	}
	
	public void setRead(boolean flag) {
		mIsRead = flag;
	}
	
	public void setHashCheck(boolean flag) {
		mIsHashCheck = flag;
	}

	public int getRequestSize() {
		return mList.size();
	}
	
	public void addPath(String path) {
		String versionUrl = UnityFileIndex.getInstance().getVersionUrl(path);
		if (mCache == null) {
			FileDownload f = new FileDownload(mContext, versionUrl, mIsRead, mIsHashCheck, mLocalListener);
			mList.add(f);
			f.request();
		}
		else {
			// With a cache, a path is skipped when the cache already returns its content, or when
			// content is not to be read and the cache reports the file as present. Skipped paths
			// never enter mList, so they are not counted.
			String data = mCache.get(versionUrl); 
			if (data == null) {
				if (!mIsRead && mCache.isFile(versionUrl)) {
				}
				else {
					FileDownload f = new FileDownload(mContext, versionUrl, mIsRead, mIsHashCheck, mLocalListener);
					mList.add(f);
					f.request();
				}
			}
		}
	}
	
	public void start() {
		// If everything already finished, or nothing was queued (0 equals 0), onSuccess fires
		// here.
		mStart = true;
		request();
	}
	
	private synchronized void request() {
		boolean isDownloadComplete = false;
		if (mStart) {
			synchronized (mLock) {
				isDownloadComplete = mList.size() == mDownloadCnt;
			}
			
			if (mCallbackListener != null) {
				if (isDownloadComplete) {
					mCallbackListener.onSuccess();
					// The listener is cleared here and in downloadError, both synchronized on
					// this, so only one of onSuccess and onError is ever called.
					mCallbackListener = null;
				}
			}
		}
	}
	
	/**
	 * Returns the cached content, else the content of a queued download with the same versioned
	 * URL (also stored into the cache), else an empty string; without a cache it always returns an
	 * empty string.
	 */
	public String get(String path) {
		if (mCache != null) {
			String versionUrl = UnityFileIndex.getInstance().getVersionUrl(path);
			String data = mCache.get(versionUrl);
			if (data != null) return data;
			else {
				Iterator<FileDownload> it = mList.iterator();
				FileDownload f;
				while (it.hasNext()) {
					f = it.next();
					if (versionUrl.equals(f.getPath())) {
						mCache.put(versionUrl, f.getData());
						return f.getData();
					}
				}				
			}
		}
		
		return "";
	}
	
	public void destroy() {
		Iterator<FileDownload> it = mList.iterator();
		while (it.hasNext()){
			it.next().destroy();
		}
		
		mList.clear();
	}
	
	private synchronized void downloadError() {
		if (mCallbackListener != null) {
		    mCallbackListener.onError();
		    mCallbackListener = null;
		}
	}

	private class FileDownload {
		private Context mContext;
		private String mPath;
		private FileDownloadListener mListener;
		private boolean mIsRead;
		private boolean mIsHashCheck;
		private String mData;
		private boolean mIsTrack;
		
		public FileDownload(Context context, String url, boolean isRead, boolean isHashCheck, FileDownloadListener listener) {
			mContext = context;
			mPath = url;
			mListener = listener;
			mIsRead = isRead;
			mIsHashCheck = isHashCheck;
			mData = "";
			mIsTrack = false;
		}
		
		public void destroy() {
			mContext = null;
			mPath = null;
			mListener = null;
			mData = null;
		}
		
		public String getPath() {
			return mPath;
		}
		
		public String getData() {
			return mData;
		}
		
		public void request() {
			try {
				if (mPath == null) return;
	
				// The disk location is the Volley root directory plus a file name derived from the
				// URL key, the same path onResponse hashes.
				String path = VolleyFileUtil.getRootDir(mContext) + "/" + VolleyFileUtil.getFilenameForKey(mPath);
	
				File f = new File(path);
				// A file on disk is reused when hash checks are off or its stored MD5 matches;
				// with mIsRead false its content is not loaded and mData stays empty.
				if (f.exists() && (!mIsHashCheck || checkAnimJsonHash(path))) {
					if (mIsRead) {
						FileInputStream fs = new FileInputStream(f);
						byte[] data = new byte[(int)f.length()];
						int size = fs.read(data);
						fs.close();
						if (size != f.length()) {
							GameLog.d("error file size");
						}
						mData = new String(data);
					}
					
					mListener.onSuccess(this);
				}
				else {
					GameLog.d("request:" + mPath);
					CacheRequest request = new CacheRequest(mPath,
			                new Response.Listener<String>() {
			                    @Override
			                    public void onResponse(String response) {
			                    	if (mIsHashCheck) {
			                    		final String file = VolleyFileUtil.getRootDir(mContext) + "/" + VolleyFileUtil.getFilenameForKey(mPath);
			                    		setAnimJsonHash(file);
			                    		// A file that still fails the check (empty, or no hash could be
			                    		// written) counts as an error, so it is not downloaded again forever.
			                    		if (!checkAnimJsonHash(file)) {
			                    			mListener.onError(FileDownload.this);
			                    			return;
			                    		}
			                    	}
			                    	
			                    	// The response string itself is not used: request runs again
			                    	// and, once the file on disk passes the check, reads it from
			                    	// there.
			                    	request();
			                    }
			                },
			                new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
							    	GameLog.d("onErrorResponse");
									try {
								    	// カテゴリサーバから取得したファイルの場合 404 が発生した場合は UnityFileIndex を再取得しなおす
								    	if (!mIsTrack && error.networkResponse.statusCode == 404) {
								    		mIsTrack = true;
											TrackingUtil.trackEvent("fetch_error", mPath);
											UnityFileIndex.getInstance().update(mContext, null);
								    	}
									}
									catch (Exception e) {
										GameLog.e("network error", e);
									}
									mListener.onError(FileDownload.this);
								}
			                });
					
					FileDownloadUtil.startDownload(request);
				}
			}
			catch (Exception e) {
				GameLog.e("error", e);
				if (mListener != null) {
					mListener.onError(this);
				}
			}
		}
		
	    /**
	     * Returns true only when the .hash file and the data file both exist and are non-empty,
	     * and the stored text equals the hex MD5 of the file content; any exception gives false.
	     */
	    private boolean checkAnimJsonHash(String path) {
	    	boolean result = false;
	    	
	    	try {
		        File f = new File(path + ".hash");
	
				String hash;
				if (f.exists()) {
					FileInputStream fs = new FileInputStream(f);
					byte[] data = new byte[(int)f.length()];
					int size = fs.read(data);
					fs.close();
					if (size == 0) return false;
					hash = new String(data);
				}
				else {  
					return false;
				}
				
				f = new File(path);
				String json;
				if (f.exists()) {
					FileInputStream fs = new FileInputStream(f);
					byte[] data = new byte[(int)f.length()];
					int size = fs.read(data);
					fs.close();
					if (size == 0) return false;
					json = new String(data);
				}
				else {  
					return false;
				}
	
				MessageDigest md = MessageDigest.getInstance("MD5");
				// The bytes pass through a String in the default charset before hashing;
				// setAnimJsonHash does the same, so both sides hash alike.
				String digest = GameUtils.toHexString(md.digest(json.getBytes()));
	
				if (hash.equals(digest)) {
					result = true;
				}
	    	}
	    	catch (Exception e) {
	    		GameLog.e("checkAnimJsonHash error", e);
	    	}
	    	
	    	return result;
	    }
	
	    /**
	     * Writes the hex MD5 of the file to path + ".hash"; a missing or empty file writes
	     * nothing, so the next check fails.
	     */
	    private void setAnimJsonHash(String path) {
	    	try {
		    	File f = new File(path);
				String json;
	
				if (f.exists()) {
					FileInputStream fs = new FileInputStream(f);
					byte[] data = new byte[(int)f.length()];
					int size = fs.read(data);
					fs.close();
					if (size == 0) return;
					json = new String(data);
				}
				else {  
					return;
				}
	
				MessageDigest md = MessageDigest.getInstance("MD5");
				String hash = GameUtils.toHexString(md.digest(json.getBytes()));
	
				f = new File(path + ".hash");
				FileOutputStream os = new FileOutputStream(f);
				os.write(hash.getBytes());
				os.close();
	    	}
	    	catch (Exception e) {
	    		GameLog.e("checkAnimJsonHash error", e);
	    	}
	    }
	}
	
    private interface FileDownloadListener {
    	public void onSuccess(FileDownload download);
    	public void onError(FileDownload download);
    }
}
