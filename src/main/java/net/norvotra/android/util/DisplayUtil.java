/*
 * Caches screen size and density from an Activity and derives layout numbers from them: menu row
 * heights, font sizes that fit a menu cell, tab widths, and a horizontal scroll offset that puts
 * the current category tab's centre about 35% across the screen. setDisplaySize must run before
 * the other methods, which read the cached size or divide by the cached density, and FontUtil's
 * gothic typeface is used when measuring text.
 */
package net.norvotra.android.util;

import android.app.Activity;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.work.BundleWork;

public class DisplayUtil {
		
	private static int displayHeight = -1;
	private static int displayWidth = -1;
	private static DisplayMetrics displayMetrics;
	/**
	 * Column indexes into each sizeArray row: [i][width] is tab i's width and [i][margin] the gap
	 * after it.
	 */
	private static final int width = 0, margin = 1;
	private static final float MIN_TEXT_SIZE = 10;
	/**
	 * Starts null; it must be given one two-element row per tab before setScrollHorizontalInfo or
	 * goToHorizontalScroll runs.
	 */
	public static int[][] sizeArray;
	
	public static void setDisplaySize(Activity activity) {
		
		WindowManager wm = activity.getWindowManager();
		displayMetrics = new DisplayMetrics(); 
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		Display disp = wm.getDefaultDisplay();

      	// Height and width are taken only on the first call, while displayMetrics is refreshed on
      	// every call, so later calls after a rotation keep the first dimensions.
      	if (displayHeight < 0) {
            displayHeight = disp.getHeight();
        }

      	if (displayWidth < 0) {
            displayWidth = disp.getWidth();
        }
	}	
	
	public static int goToHorizontalScroll() {
		
		// Adds width plus margin of every tab before the current one, then half the current tab's
		// width, then subtracts 35% of the screen width. Example: slugNo 2, tabs 100+10 and
		// 120+10, current tab 80, screen 1000 gives 240, then 280, then -70, each compound step
		// truncating to int. An exception returns whatever sum was reached.
		int ret = 0;
		try {
			int count = BundleWork.categories.get(BundleWork.slug).getSlugNo();
			for (int i=0; i<count; i++) {
				ret += sizeArray[i][width] + sizeArray[i][margin];
			}
			ret += 0.5 * sizeArray[count][width];
			ret -= 0.35 * getDisplayWidth();
		} catch (Exception e) {
			Log.d("norvotra--log", e.getMessage());
		}
		
		return ret;
		
	}
	
	public static void setScrollHorizontalInfo(int i, int width, int margin) {
		DisplayUtil.sizeArray[i][DisplayUtil.width] = width;
		DisplayUtil.sizeArray[i][DisplayUtil.margin] = margin;
	}
	
	public static int getDisplayHeight() {
		return displayHeight;
	}
	
	public static int getDisplayWidth() {
		return displayWidth;
	}
	
	public static int getStaticMenuHeight() {
		return displayHeight / 3;
	}
	
	public static int getMenuHeight() {
		int ret;
		// Statuses "5" and "6" split the top third of the screen into seven rows, others into six;
		// a 1800-pixel height gives 85 or 100 pixels per row.
		if (NorvotraProperties.getMemberDetailStatus().equals("5")
				|| NorvotraProperties.getMemberDetailStatus().equals("6")) {
			
			ret = getStaticMenuHeight() / 7;
		} else {
			ret = getStaticMenuHeight() / 6;
		}
		return ret;
	}
	
	public static float getDisplayDensity() {
		return displayMetrics.density;
	}
	
	public static float getMenuTextSize(String text) {
		// Starts at 15 and shrinks by one until the text fits a cell one third of (screen width
		// minus 20) wide and one menu row high, both divided by density, stopping at 10. Example:
		// width 1080 at density 3 allows about 117.8 units of width.
		float size = 15.0f;
		float viewHeight = getMenuHeight() / displayMetrics.density;
		float viewWidth = (getDisplayWidth() - 20) / (3 * displayMetrics.density);
		Paint paint = new Paint();
		paint.setTextSize(size);
		paint.setTypeface(FontUtil.getFontGothic());
		Paint.FontMetrics fm = paint.getFontMetrics();
		float textHeight = Math.abs(fm.top) + Math.abs(fm.descent);
		float textWidth = paint.measureText(text);
		while (viewHeight < textHeight || viewWidth < textWidth) {
			if(MIN_TEXT_SIZE < size) {
				//枠に収まるまでフォントサイズを小さくする
				size--;
				paint.setTextSize(size);
				paint.setTypeface(FontUtil.getFontGothic());
				fm = paint.getFontMetrics();
				textHeight = Math.abs(fm.top) + Math.abs(fm.descent);
				textWidth = paint.measureText(text);
			} else {
				size = MIN_TEXT_SIZE;
				break;
			}	
		}
		
		Log.d("norvotra-log3", "size :" + String.valueOf(size));
		
		return size;
	}
	
	public static float getStaticMenuTextSize(String text) {
		
		float size = 15.0f;
		float viewHeight = getMenuHeight() / displayMetrics.density;
		// Same search as getMenuTextSize, but the cell is half the full screen width with nothing
		// subtracted.
		float viewWidth = getDisplayWidth() / (2 * displayMetrics.density);
		Paint paint = new Paint();
		paint.setTextSize(size);
		paint.setTypeface(FontUtil.getFontGothic());
		Paint.FontMetrics fm = paint.getFontMetrics();
		float textHeight = Math.abs(fm.top) + Math.abs(fm.descent);
		float textWidth = paint.measureText(text);
		while (viewHeight < textHeight || viewWidth < textWidth) {
			if(MIN_TEXT_SIZE < size) {
				//枠に収まるまでフォントサイズを小さくする
				size--;
				paint.setTextSize(size);
				paint.setTypeface(FontUtil.getFontGothic());
				fm = paint.getFontMetrics();
				textHeight = Math.abs(fm.top) + Math.abs(fm.descent);
				textWidth = paint.measureText(text);
			} else {
				size = MIN_TEXT_SIZE;
				break;
			}	
		}
		return size;
	}
	
	public static int getBoxWidth(int textSize, String text) {
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		paint.setTypeface(FontUtil.getFontGothic());
		
		// Adds 50 units of padding to the measured text before scaling by density; text 60 wide at
		// density 2 gives 220.
		float width = (paint.measureText(text) + 50) * displayMetrics.density;

		return (int) Math.ceil(width);
	}
}
