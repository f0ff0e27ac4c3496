/*
 * Copies the files bundled under the unity_initialize_list asset folder into the Volley cache
 * directory once per app version code, so they can be found there as if they had been downloaded.
 * toCacheDataInPackage checks for a marker file named from the version code, walks the asset tree
 * through toCacheDataInPackageImpl, and creates the marker only when every entry succeeded. Each
 * asset is stored under the cache filename that VolleyFileUtil derives from BASE_URL plus the
 * asset's relative path. Entries whose path contains unity3d_a46 are gunzipped in place by
 * unGZipfile before they are moved to their final name.
 */
package com.norratro.game.unity;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.android.volley.toolbox.VolleyFileUtil;
import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * @brief パッケージ内ファイル登録
 * @note  パッケージ内ファイルをキャッシュに保存。初回だけ行う。
 */
public final class PutPackageFile {
	private static String BASE_URL = "http:///";
	private static String CACHE_PATH = "unity_initialize_list";

	/**
	 * @brief 　パッケージデータ書き込み
	 * @param context
	 */
	private final static String INIT_ASSETS_PACKAGE_PATH = "file://init_assets_package";
	public static boolean toCacheDataInPackage(Context context) {
		GameLog.d("toCacheDataInPackage");
		// バージョンが変わっていたら初期化パッケージを利用(キャッシュ未使用)
		String initPackagePath = INIT_ASSETS_PACKAGE_PATH + GameUtils.getApplicationVersionCode(context);
		boolean result = false;
		File file = new File(VolleyFileUtil.getRootDir(context),VolleyFileUtil.getFilenameForKey(initPackagePath));
		if (file.exists() == false) {
			result = true;
		} else {
			GameLog.d("toCacheDataInPackage return");
			// キャッシュ済み
			return result;
		}
		Resources	res			= context.getResources();
		AssetManager am			= res.getAssets();
		// The done marker is written only once every file is copied, so a copy that failed or was
		// cut off is made again on the next start.
		if (toCacheDataInPackageImpl(context,am,CACHE_PATH)) {
			try{
				String parent = file.getParent();
				File dir = new File(parent);
				if (dir.exists() == false){
					dir.mkdirs();
				}
				file.createNewFile();
			}catch(Exception err) {
				err.printStackTrace();
			}
		}
		return result;
	}

	
	
	/**
	 * @brief パッケージデータ書き込み
	 * @param am		アセットマネージャ
	 * @param path		ルートパス
	 * @return すべてコピーできたらtrue
	 */
	private static  boolean toCacheDataInPackageImpl(Context context,AssetManager am,String path) {
		boolean ok = true;
		try {
			byte[] tmpRead = new byte[1024*4];
			int		read		= 0;
			String[] list = am.list(path);
			FileOutputStream	fileOutputStream	= null;
			InputStream tmpInput = null;
			for(String dir:list) {
				String subPath = path + "/" + dir;
				boolean isCopied = false;
				try{
					tmpInput = am.open(subPath);
				} catch(FileNotFoundException e) {
					// An entry that cannot be opened as a file is walked as a folder, and its
					// result is folded into ok, so one failure at any depth makes the whole call
					// report false.
					ok = toCacheDataInPackageImpl(context,am,subPath) && ok;
					continue;
				}
				
				try{
					subPath = subPath.replace(CACHE_PATH+"/", "").replace("%3F", "?");
					GameLog.d("url:" + subPath);
					File out = new File(VolleyFileUtil.getRootDir(context),VolleyFileUtil.getFilenameForKey(BASE_URL+subPath));
					// A file already in the cache is left as it is and counts as success.
					if (out.exists() == true) {
						isCopied = true;
						GameLog.d("file exists url:" + subPath + " f:" + out.getPath());
						continue;
					}
					
					// Written under a temporary name and renamed when complete, so a file cut off part
					// way never stands in the cache under its own name.
					File part = new File(out.getPath() + "tmp");
					fileOutputStream = new FileOutputStream(part);
					while((read = tmpInput.read(tmpRead)) != -1) {
						fileOutputStream.write(tmpRead,0,read);
					}
					
					fileOutputStream.close();
					fileOutputStream	= null;
					tmpInput.close();
					tmpInput			= null;
					isCopied = true;
					unGZipfile(part,BASE_URL+subPath);
					part.renameTo(out);
					GameLog.d("copy ok url:" + subPath + " out:" + out.getPath());
				} catch(Exception err) {
					GameLog.e("error", err);
					ok = false;
				} finally {
					try {
						if (isCopied == true) {
							tmpInput.close();
							fileOutputStream.close();
						} else {
							if (tmpInput != null) {
								tmpInput.close();
							}
							
							if (fileOutputStream != null) {
								fileOutputStream.close();
							}
						}
					} catch (Exception err) {
						
					}
				}
			}
			
			
		} catch(Exception e) {
			GameLog.e("cacheData error",e);
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Only names containing unity3d_a46 are decompressed; any other file is left untouched and
	 * false is returned. The gunzipped bytes go to a sibling file with tmp appended, which then
	 * replaces the input, so on success the same path holds the plain data.
	 */
	private static boolean unGZipfile(File file,String url) {
		boolean result = false;
		if (url.contains("unity3d_a46") == false) {
			return result;
		}
		
		GZIPInputStream	gZipInputStream		= null;
		FileInputStream	fileInputStream		= null;
		BufferedOutputStream	bos					= null;
		try{
			GameLog.d("unGzipFile file:" +file);
			byte[] src = new byte[1024];
			fileInputStream	= new FileInputStream(file);
			gZipInputStream	= new GZIPInputStream(fileInputStream);
			File out = new File(file.getPath() + "tmp");
			bos = new BufferedOutputStream(new FileOutputStream(out));
			int len;
			while ((len = gZipInputStream.read(src)) != -1) {
				bos.write(src, 0, len);
			}
			
			bos.close();
			bos = null;
			gZipInputStream.close();
			gZipInputStream = null;
			file.delete();
			out.renameTo(file);
			result = true;
		} catch(Exception err) {
			// Data that could not be decompressed does not stay in the cache as if it were good.
			GameLog.e("unGzipFile error", err);
			file.delete();
		} finally {
			try {
				if (gZipInputStream != null) {
					gZipInputStream.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
				
				if (bos != null) {
					bos.close();
				}
			} catch (Exception err) {
				
			}
		}
		
		return result;
	}

}
