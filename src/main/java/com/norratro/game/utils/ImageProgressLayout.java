/*
 * Loads a looping animation from a pair of assets: a "<path>.xml" file and a "<path>.png" sprite
 * sheet. The XML gives the cell size, the cell count, the total length and optional screen
 * percentages. setAnimationInAsset parses the XML with parseAnimationXml and slices the PNG into
 * AnimationDrawable frames with createAnimationDrawable. It sizes an ImageView through
 * createAnimationLayout, adds it as a child and starts the animation from a posted Starter. Both
 * files are read through getData, and the method returns 0 on success or -1 when a required
 * attribute is missing or no frame comes out of the sheet.
 */
package com.norratro.game.utils;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norratro.utils.noProguardInterface;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ImageProgressLayout extends RelativeLayout implements noProguardInterface {

	/**
	 * Runnable that starts the animation when the view's message queue runs it, not while the view
	 * is still being set up in setAnimationInAsset.
	 */
	class Starter implements Runnable {
		AnimationDrawable mAnimation;

		public Starter(AnimationDrawable animation) {
			mAnimation = animation;
		}

		public void run() {
			mAnimation.start();
		}
	}

	private AnimationDrawable anime_drawable;
	private Activity mActivity;

	public ImageProgressLayout(Activity activity) {
		// The layout is built on the application context, while the Activity is kept because
		// createAnimationLayout needs its WindowManager for the screen metrics.
		super(activity.getApplicationContext());
		mActivity = activity;
	}

	public int setAnimationInAsset(String file_path) {

		String xml_path = file_path + ".xml";
		String png_path = file_path + ".png";

		int cellwidth = 0;
		int cellheight = 0;
		int cellcount = 0;
		int length = 0;
		int displaywidth = 0;
		int displayheight = 0;
		// parseAnimationXml returns an empty map rather than null when reading or parsing fails,
		// so that failure shows up below as missing attributes.
		HashMap<String, String> attribute_list = parseAnimationXml(xml_path);

		try {
			// All four of cellwidth, cellheight, cellcount and length are required: a missing key
			// gives null and a non-numeric value fails, both throw in Integer.parseInt, and the
			// catch returns -1.
			cellwidth = Integer.parseInt(attribute_list.get("cellwidth"));
			cellheight = Integer.parseInt(attribute_list.get("cellheight"));
			cellcount = Integer.parseInt(attribute_list.get("cellcount"));
			length = Integer.parseInt(attribute_list.get("length"));
		} catch (Exception e) {
			Log.d("VIVIDRuntime",
					"setAnimation error xml params");
			return -1;
		}

		try {
			// displaywidth and displayheight are optional percentages of the screen; when absent
			// or not numeric they stay 0, which createAnimationLayout reads as "scale the cell
			// size by density instead".
			displaywidth = Integer.parseInt(attribute_list.get("displaywidth"));
		} catch (Exception e) {

		}

		try {
			displayheight = Integer.parseInt(attribute_list.get("displayheight"));
		} catch (Exception e) {

		}

		// The number of frames comes from the sheet's size, not from cellcount, which only divides
		// length into the per-frame duration.
		anime_drawable = createAnimationDrawable(png_path, cellwidth,
				cellheight, cellcount, length);

		if (anime_drawable.getNumberOfFrames() <= 0) {
			Log.d("VIVIDRuntime",
					"setAnimation create png to animation error");
			return -1;
		}

		RelativeLayout.LayoutParams layout_params = createAnimationLayout(
				cellwidth, cellheight,displaywidth,displayheight);

		ImageView imageView = new ImageView(getContext());

		imageView.setBackgroundDrawable(anime_drawable);

		addView(imageView, layout_params);
		// The drawable is read back through getBackground so the Starter starts the same instance
		// the view draws.
		imageView.post(new Starter((AnimationDrawable) imageView
				.getBackground()));

		return 0;

	}

	private HashMap<String, String> parseAnimationXml(String xml_path) {
		InputStream is = null;
		XmlPullParser xmlpullparser;

		HashMap<String, String> attribute_list = new HashMap<String, String>();
		attribute_list.clear();

		try {

			xmlpullparser = Xml.newPullParser();

			// The whole file is decoded as UTF-8 before parsing; if getData returns null the
			// String constructor throws, the outer catch logs it, and the empty map is returned.
			String xml = new String(getData(xml_path), "utf-8");
			xmlpullparser.setInput(new StringReader(xml));

			int eventType;
			while (true) {
				// a read error ends parsing silently
				try {
					xmlpullparser.next();

					eventType = xmlpullparser.getEventType();
				} catch (Exception e) {
					break;
				}

				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}

				if (eventType == XmlPullParser.START_TAG) {
					String name = xmlpullparser.getName();

					// Only attributes of progressanimation elements are collected; if several such
					// elements exist, later values replace earlier ones with the same name.
					if (name.equals("progressanimation")) {
						for (int i = 0; i < xmlpullparser.getAttributeCount(); i++) {
							attribute_list.put(xmlpullparser.getAttributeName(i), xmlpullparser.getAttributeValue(i));
						}
					}
				}
			}

		} catch (Exception e) {
			Log.d("VIVIDRuntime",
					"parseAnimationXml parseXml error:" + e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}

		return attribute_list;
	}

	private AnimationDrawable createAnimationDrawable(String png_path,
			int cellwidth, int cellheight, int cellcount, int length) {
		AnimationDrawable anime_drawable = new AnimationDrawable();
		anime_drawable.setOneShot(false);

		byte[] png_data = getData(png_path);
		// A missing or undecodable sheet gives no frames, so setAnimationInAsset returns -1.
		if (png_data == null) {
			return anime_drawable;
		}
		Bitmap fullbitmap = BitmapFactory.decodeByteArray(png_data, 0,
				png_data.length);
		if (fullbitmap == null) {
			return anime_drawable;
		}

		int fullbitmap_width = fullbitmap.getWidth();
		int fullbitmap_height = fullbitmap.getHeight();

		int xpos = 0;
		int ypos = 0;
		// Example: length 1200 and cellcount 6 give 200 per frame, and integer division drops any
		// remainder; a cellcount of 0 throws ArithmeticException out to the caller of
		// setAnimationInAsset.
		int duration = length / cellcount;

		// Cells are cut left to right, then top to bottom. Example: a 300x200 sheet with 100x100
		// cells yields (0,0), (100,0), (200,0), (0,100), (100,100) and (200,100), six frames.
		// After that ypos becomes 200, and 200+100 exceeds 200, which ends the loop.
		while (true) {

			try {
				// createBitmap throws when the cell reaches past the sheet, for instance a cell
				// larger than the whole image; the catch logs it and stops, keeping the frames
				// already added.
				Bitmap bitmap = Bitmap.createBitmap(fullbitmap, xpos, ypos,
						cellwidth, cellheight);

				if (bitmap != null) {
					BitmapDrawable drawable = new BitmapDrawable(bitmap);
					anime_drawable.addFrame(drawable, duration);
				}
			} catch (Exception e) {
				Log.d("VIVIDRuntime", "createAnimationDrawable error:"
						+ e);
				break;
			}

			xpos = xpos + cellwidth;

			// The wrap test checks whether the next cell would fit, so a partial column at the
			// right edge is never used.
			if (xpos + cellwidth > fullbitmap_width) {

				xpos = 0;
				ypos = ypos + cellheight;

				if (ypos + cellheight > fullbitmap_height) {
					break;
				}
			}
		}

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

		// ratio keeps the cell's aspect when only one of the two screen percentages is given.
		float ratio = (float) cellwidth / (float) cellheight;

		int layoutwidth = cellwidth;
		int layoutheight = cellheight;
		// Example: cells of 200x100 with displaywidth 50, no displayheight and a 1080-pixel-wide
		// screen give a width of 540 and a height of 540/2.0 = 270. With neither percentage and
		// scaledDensity 2, the size is 400x200. Without metrics, the raw cell size is used.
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

			Log.d("VIVIDRuntime", "file:" + path);

			// Assets come from the resources of the application context; listing the asset root
			// only feeds the log.
			AssetManager as = getResources().getAssets();
			String fileName[] = as.list("");
			for (String file : fileName) {
				Log.d("VIVIDRuntime", "file:" + file);
			}
			is = as.open(path);
			// The buffer is sized from available() and filled by one read call; any exception
			// makes the method return null, which every caller treats as a failure.
			data = new byte[is.available()];
			is.read(data);

		} catch (Exception e) {

			Log.d("VIVIDRuntime", "getData error");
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
