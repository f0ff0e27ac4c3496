/*
 * Keeps a map from asset path to version and uses it to tag asset URLs with ?v=version, so each
 * version gets its own Volley cache file. The map is parsed from a text index downloaded with
 * GzipRequest, and the index is also kept in a local file. update fetches the index, updateList
 * parses and saves it, and waitUpdate retries every five seconds while no entries are loaded.
 * getVersionUrl and updateList are synchronized, so a lookup never sees a half-rebuilt map.
 */
package com.norratro.game.unity;

import android.content.Context;
import android.os.SystemClock;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.GzipRequest;
import com.android.volley.toolbox.VolleyFileUtil;
import com.norratro.game.utils.FileDownloadUtil;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;
import com.norratro.game.utils.SharedPreferenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;

/**
 * @brief Unity ファイル更新管理
 */
public class UnityFileIndex {
	private static final String UNITY_INDEX_LOCAL_PATH = "UNITY_INDEX_LOCAL_PATH";
	private String mUrl;
	private String mLocalPath;
	private HashMap<String,String> mIndexMap;
	private static UnityFileIndex instance = new UnityFileIndex();
	public UnityFileIndex() {
	}
	
	private long mUpdateTime = 0;
	public static UnityFileIndex getInstance() {
		return instance;
	}
	
	/**
	 * @brief URL取得
	 * @param url
	 */
	public synchronized String getVersionUrl(String url) {
		try{
			URL check = new URL(url);
			String filePath = check.getFile();
			if (filePath == null || filePath.length() == 0) {
				filePath = url;
			}
			if (filePath.contains("?")) {
				filePath = filePath.substring(0,filePath.indexOf("?"));
			}
			if (url.contains("?")) {
				url		= url.substring(0,url.indexOf("?"));
			}
			if (mIndexMap != null) {
				String version = mIndexMap.get(filePath.substring(1));
				if (version != null) {
					url	+=	"?v=" + version;
					return	url;
				}
			}
		} catch (Exception err) {
			GameLog.e("getVersionUrl error",err);
		}
		
		return url;
	}
	
	/**
	 * @brief  ファイルパス取得
	 * @param url
	 * @return   String
	 */
	public String getVolleyFilePath(String url) {
		return VolleyFileUtil.getFilenameForKey(getInstance().getVersionUrl(url));
		
	}
	
	/**
	 * @brief 更新
	 * @param url
	 */
	public void update(Context context,String url) {
		if (url != null) {
			mUrl = url;
		}
		
		// When no index URL has been given, now or before, only the local copy recorded in
		// preferences is read and nothing is downloaded.
		if (mUrl == null) {
			String path = SharedPreferenceUtil.getShareData(context, UNITY_INDEX_LOCAL_PATH);
			if (path != null && path.length() != 0) {
				GameLog.d("local file index");
				mLocalPath = path;
				String data = GameUtils.readDataFile(context, mLocalPath);
				updateList(data);
			} 
			return;
		}
		
		
		// A refresh that passes no URL is skipped within 600,000 ms (ten minutes) of the last
		// request; a call that passes a URL, as the retry does, always goes ahead.
		if (url == null) {
			long now = SystemClock.elapsedRealtime();
			if (mUpdateTime + 1000 * 60 * 10 > now) {
				GameLog.d("time return");
				return;
			}
		}
		
		mUpdateTime = SystemClock.elapsedRealtime();
		
		
		
		// The local copy lives in the Volley root dir under the cache filename of the index URL.
		// That path is saved so that a later start without a URL can find it.
		mLocalPath = VolleyFileUtil.getRootDir(context) + "/" + VolleyFileUtil.getFilenameForKey(mUrl);
		
		if (context != null) {
			String path = SharedPreferenceUtil.getShareData(context, UNITY_INDEX_LOCAL_PATH);
			if (mLocalPath.equals(path) == false) {
				SharedPreferenceUtil.setShareData(context, UNITY_INDEX_LOCAL_PATH, mLocalPath);
			}
		}
		
		String connectUrl = mUrl;
		if (mUrl.indexOf("?") == -1) {
			connectUrl += "?t=" + mUpdateTime;
		}
		GameLog.d("unity index url:"+connectUrl);
		GzipRequest request = new GzipRequest(connectUrl
				,new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response == null || response.length() == 0) {
					waitUpdate();
					return;
				}
				updateList(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				waitUpdate();
			}
			
		});
		request.setShouldCache(false);
		FileDownloadUtil.startDownload(request);
	}
	
	/**
	 * @brief リトライ
	 */
	private void waitUpdate(){
		// Retries only while no index has loaded; once a map with entries exists, a failed refresh
		// keeps the old map. The retry passes a null context, so the preferences step in update is
		// skipped.
		if (mIndexMap == null || mIndexMap.size() == 0) {
			GameLog.d("waitUpdate");
			Thread thread = new Thread(new Runnable () {
				@Override
				public void run() {
					try{
						Thread.sleep(1000*5);
						update(null,mUrl);
					} catch (Exception e) {
						
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * @brief リストアップデート
	 * @param list
	 */
	private synchronized void updateList(String list){
		GameLog.d("updateList");
		if (mIndexMap == null) {
			mIndexMap = new HashMap<String, String>();
		} else {
			mIndexMap.clear();
		}
		
		
		try {
			BufferedReader buffer = new BufferedReader(new StringReader(list));
			String line = "";
			while((line = buffer.readLine()) != null) {
				// Each line must be exactly two space-separated fields, path then version; lines
				// with any other field count, and paths ending in .unity3d_i46, are dropped.
				String[] data = line.split(" ");
				if (data.length != 2) {
					continue;
				}
				if (data[0].endsWith(".unity3d_i46")) {
					continue;
				}
				
				mIndexMap.put(data[0], data[1]);
			}
			buffer.close();
			GameLog.d("updateList Comp");
			// The local copy is rewritten only when the downloaded text differs from what is
			// stored.
			String localData = GameUtils.readDataFile(null,mLocalPath);
			if (localData != null && list.equals(localData)) {
				return;
			}
			GameLog.d("write file");
			File file = new File(mLocalPath);
			if (file.isFile()) {
				file.delete();
			}
			
			GameUtils.writeDataFile(mLocalPath, list);
			
		} catch (IOException e) {
			GameLog.e("IOException", e);
			return;
		}catch (Exception err) {
			GameLog.e("update error",err);
			return;
		}
		
	}
	
	
	
}
