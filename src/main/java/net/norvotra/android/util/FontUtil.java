/*
 * Extracts fonts packed as zip assets into the app's files directory, loads them as Typefaces and
 * applies them to text views. Two typefaces are held statically, the general font and the gothic
 * one that DisplayUtil also uses for measuring text; each stays null until its load method
 * succeeds, and until then the apply methods do nothing.
 */
package net.norvotra.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FontUtil {
	
	private static Typeface font = null;
	private static Typeface gothic = null;
	
	private static String pathUrl = "";
		
	public static void loadFont(String fontFileName, Context context)
	{
		font = getFontFromZip(fontFileName,context);
	}

	public static void loadFontGothic(String fontFileName, Context context)
	{
		gothic = getFontFromZip(fontFileName,context);
	}

	public static Typeface getFontGothic()
	{
		return gothic;
	}
	
	public static void setFontTextView(View vg) {
		setFont2TextView(vg, font);
	}

	public static void setGothicFontTextView(View vg) {
		setFont2TextView(vg, gothic);
	}
	
	/**
	 * Unlike setGothicFontTextView this does not walk a hierarchy: vg must itself be a TextView,
	 * since it is cast directly.
	 */
	public static void setGothicFont2TextView(View vg) {
		if (gothic != null) {
			((TextView) vg).setTypeface(gothic);
		}
	}

	private static void setFont2TextView(View vg, Typeface font) {
		if(null == font) {
			return;
		}
		// Walks the view tree depth first so every TextView under a ViewGroup gets the font; other
		// views are skipped.
		if (vg instanceof ViewGroup) {
			int childCnt = ((ViewGroup) vg).getChildCount();
			if(0 < childCnt) {
				for (int i = 0; i < childCnt; i++) {
					setFont2TextView(((ViewGroup) vg).getChildAt(i), font);
				}
			}
		} else if (vg instanceof TextView) {
			((TextView) vg).setTypeface(font);
		}
	}
	
	private static Typeface getFontFromZip(String fontFileName, Context context)
	{
		Typeface ret = null;
		
		File zipFile = null;

		try
		{
			// zipファイルを読み込む
			InputStream is = context.getAssets().open(fontFileName, AssetManager.ACCESS_STREAMING);

			ZipInputStream zis = new ZipInputStream(is);

			// zipの中身を取り出す
			ZipEntry ze = zis.getNextEntry();

			// Only the first zip entry is used. A file already extracted under that entry's name
			// is reused instead of written again, so later calls skip the copy.
			if(null != ze ) {
				// 出力先のフル・パス
				zipFile = new File(context.getFilesDir(),ze.getName());
				
				if(zipFile.exists())
				{
					ret = Typeface.createFromFile(zipFile.getPath());
					zis.close();
			
					return ret;
				}
	
				// 出力
				FileOutputStream fos = new FileOutputStream(zipFile, false);
	
				byte[] buf = new byte[1024];
				int size;
				while((size = zis.read(buf, 0, buf.length)) > -1)
				{
					fos.write(buf, 0, size);
				}
	
				fos.close();
				zis.closeEntry();
			
				ret = Typeface.createFromFile(zipFile.getPath());
			}

			zis.close();
		}
		catch (Exception e) 
		{
			// Any failure, including a failed createFromFile on a cached file, deletes that file
			// so the next load extracts it afresh, and null is returned.
			if(null != zipFile ) {
				if(zipFile.exists()) {
					zipFile.delete();
				}
			}
		}
		
		return ret;
	}
	
	public static Typeface GetFont()
	{
		return font;
	}

	public static String GetURL()
	{
		return pathUrl;
	}
}
