/*
 * Builds a one-shot ripple animation from a sprite sheet described by a JSON settings asset.
 * initAnimation reads the settings into the static ripple_data, and setAnimation slices the named
 * image into frames, keeping the result for getAnimationDrawable. The settings, the decoded bitmap
 * and the sliced frames live in static fields. After the first successful load, every instance
 * reuses them, and later file names or sizes are not read again. initAnimation has to succeed
 * before setAnimation, or the default settings in RippleData are used.
 */
package com.norratro.game.utils;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.norratro.utils.noProguardInterface;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RippleEffect extends RelativeLayout implements noProguardInterface {

	private AnimationDrawable anime_drawable;
	private Activity mActivity;
	/**
	 * These static fields are shared by all instances, so the first successful load decides what
	 * every later RippleEffect shows.
	 */
	public static boolean bitmap_read = false;
	public static Bitmap bitmap_data;
	public static RippleData ripple_data = null;
	boolean readComplete;
	/**
	 * Frames sliced once and reused by every later createAnimationDrawable call, whatever
	 * arguments it gets.
	 */
	static BitmapDrawable[] drawable_array = null ;

	public class RippleData
	{
		public String png_data = "";
		public int duration = 0;
		public int frame = 0;
		public int width = 0;
		public int height = 0;
		public boolean read = false;
	}

	public class Starter implements Runnable {
		AnimationDrawable mAnimation;

		public Starter(AnimationDrawable animation) {
			mAnimation = animation;
		}

		public void run() {
			mAnimation.start();
		}
	}

	public RippleEffect(Activity activity) {
		super(activity.getApplicationContext());
		mActivity = activity;
		// Created only once; building another RippleEffect does not reset settings already read.
		if(ripple_data == null) {
			ripple_data = new RippleData();
		}
	}

	public int readRippleSetting(String json_data) throws JSONException {

		if(json_data == null || json_data.length() == 0) {
			return -1;
		}

		GameLog.d("json =" + json_data);

		// Expects an array whose first object holds filename, duration, frame, width and height;
		// any missing key throws JSONException to the caller. duration is the total length that
		// createAnimationDrawable splits across the frames.
		JSONArray jarray_root = new JSONArray(json_data);
		JSONObject rootObject = jarray_root.getJSONObject(0);
		GameLog.d("rootObject Get");

		ripple_data.png_data = rootObject.getString("filename");
		ripple_data.duration = rootObject.getInt("duration");
		ripple_data.frame = rootObject.getInt("frame");
		ripple_data.width = rootObject.getInt("width");
		ripple_data.height = rootObject.getInt("height");
		ripple_data.read = true;
		GameLog.d("readRippleSetting Complete");

		return 0;

	}



	public int initAnimation(String file_path) {
		byte[] json;
		// Once read is true, later calls return 0 without touching file_path.
		if(!ripple_data.read) {
			json = getData(file_path);
			// A settings file that cannot be read fails like one that cannot be parsed.
			if (json == null) {
				return -1;
			}
			try {
				readRippleSetting(new String(json, "utf-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return -1;
			} catch (JSONException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return 0;
	}

	public int setAnimation(String file_path) {


		// Every argument comes from the settings read by initAnimation, with duration passed as
		// the total length.
		anime_drawable = createAnimationDrawable(ripple_data.png_data,
				ripple_data.width, ripple_data.height,
				ripple_data.frame, ripple_data.duration);
		if (anime_drawable.getNumberOfFrames() <= 0) {
			GameLog.d("setAnimation create png to animation error");
			return -1;
		}

		return 0;
	}

	public AnimationDrawable getAnimationDrawable() {
		return anime_drawable;
	}

	public AnimationDrawable createAnimationDrawable(String png_path,
			int cellwidth, int cellheight, int cellcount, int length) {
		AnimationDrawable anime_drawable = new AnimationDrawable();
		anime_drawable.setOneShot(false);


		// The sheet is decoded once; bitmap_read is set only after a successful decode.
		if(!bitmap_read) {
			byte[] png_data = getData(png_path);
			// A missing or undecodable image gives no frames, and is tried again on the next call.
			if (png_data == null) {
				return anime_drawable;
			}
			bitmap_data = BitmapFactory.decodeByteArray(png_data, 0,
					png_data.length);
			if (bitmap_data == null) {
				return anime_drawable;
			}
			bitmap_read = true;
		}

		int fullbitmap_width = bitmap_data.getWidth();
		int fullbitmap_height = bitmap_data.getHeight();

		int xpos = 0;
		int ypos = 0;
		// Example: duration 600 and frame 12 give 50 per frame.
		int duration = length / cellcount;


		if (drawable_array == null) {
			// The array is sized by cellcount and filled left to right, then top to bottom. Any
			// exception while slicing, including an index past cellcount, stops the loop and keeps
			// the cells already stored.
			drawable_array =  new BitmapDrawable[cellcount];
			int count = 0;
			try
			{
				while (true) {
					Bitmap bitmap = Bitmap.createBitmap(bitmap_data, xpos, ypos,
							cellwidth, cellheight);
					if (bitmap != null) {
						drawable_array[count] = new BitmapDrawable(bitmap);
					}
					xpos = xpos + cellwidth;
					if (xpos + cellwidth > fullbitmap_width) {
						xpos = 0;
						ypos = ypos + cellheight;
						if (ypos + cellheight > fullbitmap_height) {
							GameLog.d("CreateAnimationDrawable Exit!!");
							break;
						}
					}
					// count advances only after the wrap check, so the cell cut just before the
					// break sits at index count.
					count++;
				}
			}catch (Exception e) {
				GameLog.d("createAnimationDrawable error:" + e);
			}
		}
		// Exactly cellcount frames are added from the array, however many cells the sheet held.
		for (int i = 0; i < cellcount; i++) {
			anime_drawable.addFrame(drawable_array[i], duration);
		}
		// This replaces the earlier setOneShot(false), so the ripple plays once per start.
		anime_drawable.setOneShot(true);

		return anime_drawable;
	}

	private RelativeLayout.LayoutParams createAnimationLayout(int cellwidth,
			int cellheight, int displaywidth, int displayheight) {
		WindowManager windowManager = null;
		Display display = null;
		DisplayMetrics displayMetrics = null;
		try {
			windowManager = mActivity.getWindowManager();
			display = windowManager.getDefaultDisplay();
			displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
		} catch (Exception e) {
			displayMetrics = null;
		}

		// Same sizing as in ImageProgressLayout. Example: 200x100 cells with displayheight 25 on a
		// 1920-pixel-high screen give a height of 480 and a width of 480*2.0 = 960.
		float ratio = (float) cellwidth / (float) cellheight;

		int layoutwidth = cellwidth;
		int layoutheight = cellheight;
		if (displayMetrics != null) {
			if(displaywidth > 0) {
				layoutwidth = (int) ((float)displayMetrics.widthPixels * ((float)displaywidth/100));
			} else {
				layoutwidth =(int) ((float) cellwidth * displayMetrics.scaledDensity);
			}
			if(displayheight > 0) {
				layoutheight = (int) ((float)displayMetrics.heightPixels * ((float)displayheight/100));
			} else {
				layoutheight = (int) ((float) cellheight * displayMetrics.scaledDensity);
			}

			if(displaywidth <= 0 && displayheight > 0) {
				layoutwidth = (int) ((float)layoutheight * ratio);
			}
			if(displayheight <= 0 && displaywidth > 0) {
				layoutheight = (int) ((float)layoutwidth / ratio);
			}
		}

		return new RelativeLayout.LayoutParams(
				layoutwidth, layoutheight);

	}

	private byte[] getData(String path) {
		byte[] data = null;
		InputStream is = null;

		try {

			AssetManager as = getResources().getAssets();
			String fileName[] = as.list("");
			for (String file : fileName) {
				GameLog.d("file:" + file);
			}
			is = as.open(path);
			// The buffer is sized from available() and filled by one read; any exception yields
			// null, which initAnimation and createAnimationDrawable both treat as failure.
			data = new byte[is.available()];
			is.read(data);

		} catch (Exception e) {

			GameLog.d("Ripple getData error");
			data = null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}

		return data;
	}

}
