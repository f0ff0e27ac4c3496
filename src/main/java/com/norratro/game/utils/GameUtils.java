/*
 * Groups static helpers for resources and files: id lookup by name and type in the app package,
 * whole-file reads of assets, raw resources and plain files into strings, writing a string to a
 * file, version code lookup, hex encoding and in-place gunzip. Many methods catch their own
 * failures and return an empty string, 0 or false instead of throwing, so callers must treat those
 * values as failure.
 */
package com.norratro.game.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.norratro.service.PackageResource;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class GameUtils {

    /**
     * リソースの取得用メソッド
     * @param c コンテキスト
     * @param name リソース名
     */
    public static int getResourcesStringId(Context c, String name) {
        // getIdentifier returns 0 when the app's own package has no resource of that name and
        // type; the sibling methods below differ only in the type they ask for.
        return c.getResources().getIdentifier(name, "string", c.getPackageName());
    }

    public static int getResourcesRawId(Context c, String name) {
        return c.getResources().getIdentifier(name, "raw", c.getPackageName());
    }

    public static int getResourcesLayoutId(Context c, String name) {
        return c.getResources().getIdentifier(name, "layout", c.getPackageName());
    }

    public static int getResourcesDrawableId(Context c, String name) {
        return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
    }

    public static int getResourcesId(Context c, String name) {
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }

    public static int getResourcesXml(Context c, String name) {
        return c.getResources().getIdentifier(name, "xml", c.getPackageName());
    }

    public static int getResourcesAnim(Context c, String name) {
        return c.getResources().getIdentifier(name, "anim", c.getPackageName());
    }

    /**
     * Assetsファイルを読み込む
     *
     * @param c コンテキスト
     * @param path Assets内のファイルパス
     */
    public static String readAssets(Context c, String path) {
        ByteArrayOutputStream baos = null;
        InputStream in = null;
        // Reads in 4096-byte chunks until read returns -1 and decodes the whole buffer once as
        // UTF-8, so a multi-byte character split across chunks still decodes.
        byte[] buf = new byte[4096];
        String text = "";
        try {
            baos = new ByteArrayOutputStream();
            in = c.getAssets().open(path);

            while (true) {
                int n = in.read(buf, 0, buf.length);

                if (n == -1)
                    break;

                baos.write(buf, 0, n);
            }
            text = baos.toString("utf-8");
        } catch (Exception e) {
            // A missing asset or read error is logged and yields "", the same result as an empty
            // asset.
            GameLog.e("readAssets error", e);
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                    baos = null;
                }
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (IOException e) {
            }
        }
        return text;
    }

    /**
     * リソースファイルの読み込み
     * 
     * @param type ファイルの種類
     * @param name ファイル名
     */
    public static String readResourceFile(String type, String name) {

        try {
            // The context and identifier lookup come from PackageResource rather than from a
            // caller; an id of 0 means not found and returns "".
            Resources res = PackageResource.getInstance().getApplicationContext().getResources();

            int id = PackageResource.getInstance().getIdentifier(type, name);
            if (id == 0)
                return "";

            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();
            try {
                InputStream is = res.openRawResource(id);
                // InputStreamReader decodes with the platform default charset here.
                br = new BufferedReader(new InputStreamReader(is));

                for(;;) {
                    String str = br.readLine();

                    if(str == null)
                        break;

                    // readLine strips line breaks and none are added back, so "a\nb" becomes "ab".
                    sb.append(str);
                }
            } finally {
                try {
                    if(br != null)
                        br.close();
                } catch (IOException e1) {
                }
            }

            return sb.toString();
        } catch (Exception e) {
            GameLog.e("getResourceString error", e);
        }

        return "";
    }

    public static void writeDataFile(String name, String data){

        writeDataFile(null, name, data);
    }

    public static void writeDataFile(Context c, String name, String data){

        FileOutputStream fo = null;

        try {
            // name is used as a file path as given; any existing content is replaced, and getBytes
            // encodes with the platform default charset.
            fo = new FileOutputStream(name);
            fo.write(data.getBytes());

        } catch (Exception e){
            GameLog.e("writeDataFile error", e);
        } finally {
            if (fo != null){
                try {
                    fo.close();
                } catch (IOException e1) {}
            }
        }
    }

    public static String readDataFile(Context c, String name){

        String ret = "";
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(name);
            // The buffer is sized from available() and filled by one read call; any exception
            // leaves "" with nothing logged.
            byte [] bytes = new byte[fis.available()];

            fis.read(bytes);
            ret = new String(bytes);

        } catch (Exception e){

        } finally {
            if (fis != null){
                try {
                    fis.close();
                } catch (IOException e1) {}
            }
        }

        return ret;
    }

    /**
     * Same as the path version, but opens the given File.
     */
    public static String readDataFile(Context c, File f){

        String ret = "";
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(f);
            byte [] bytes = new byte[fis.available()];

            fis.read(bytes);
            ret = new String(bytes);

        } catch (Exception e){

        } finally {
            if (fis != null){
                try {
                    fis.close();
                } catch (IOException e1) {}
            }
        }

        return ret;
    }

    /**
     * バージョンコードの取得
     * @param c コンテキスト
     */
    public static String getApplicationVersionCode(Context c) {
        PackageInfo packageInfo = null;
        String s = "";
        try {
            packageInfo = c.getPackageManager().getPackageInfo(
                    c.getPackageName(),
                    PackageManager.GET_META_DATA);
            s = String.valueOf(packageInfo.versionCode);
        } catch (Exception e) {
        }
        return s;
    }

    public static String toHexString(byte[] arr) {
        // Two hex digits per byte, so the capacity is exactly twice the array length.
        StringBuffer buff = new StringBuffer(arr.length * 2);

        for (int  i = 0; i < arr.length; i++) {
            // Masking with 0xff makes negative bytes positive, so -1 gives ff, and 10 gives a,
            // padded below to 0a.
            String b = Integer.toHexString(arr[i] & 0xff);

            if (b.length() == 1)
                buff.append("0");

            buff.append(b);
        }

        return buff.toString();
    }

    /**
     * Decompresses into a sibling file whose name adds "tmp" (data.gz gives data.gztmp), then
     * deletes the original and renames the temporary file to its name. Any exception is logged and
     * returns false.
     */
    public static boolean unzipFile(File file){

        GZIPInputStream gzipInput = null;
        FileInputStream fileInput = null;
        BufferedOutputStream os = null;
        try {
            GameLog.d("unGzipFile file:" + file);
            byte[] buf = new byte[1024];
            fileInput = new FileInputStream(file);
            gzipInput = new GZIPInputStream(fileInput);
            File tmp = new File(file.getPath() + "tmp");
            os = new BufferedOutputStream( new FileOutputStream(tmp) );
            int len = 0;
            while((len = gzipInput.read(buf)) != -1){
                os.write(buf, 0, len);
            }
            // The output is closed and set to null before the swap, so its buffer is flushed to
            // the temporary file and the finally block does not close it again.
            os.close();
            os = null;

            gzipInput.close();
            gzipInput = null;

            file.delete();
            tmp.renameTo(file);
        } catch (Exception e) {
            GameLog.e("unzipFile error", e);
            return false;
        } finally {
            try{
                if(gzipInput != null) {
                    gzipInput.close();
                }
                // closed here too when the file is not gzip and the gzip stream was never made
                if(fileInput != null) {
                    fileInput.close();
                }
                if(os != null){
                    os.close();
                }
            } catch (Exception e){
            }
        }
        return true;
    }
}
