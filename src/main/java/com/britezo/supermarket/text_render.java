/*
 * Renders a string into an OpenGL ES texture in two steps. create measures the text with a
 * StaticLayout and keeps text, paint, alignment and size in static fields. make draws the same
 * layout into a bitmap and uploads it. Because this state is static and make clears the paint,
 * each make needs a create before it; getWidth and getHeight report the measured size.
 */
package com.britezo.supermarket;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class text_render
{	
	/**
	 * Stay -1 until create runs.
	 */
	static int width = -1;
	static int height = -1;
	
	static int max_width;
	
	static Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
	
	public static String text;
	public static TextPaint text_paint;
	
	public double create(String s_text,double size,double flags,double width_max)
	{
		
		int text_flags = (int)flags;
		// flags packs three fields: bits 0-1 alignment, bits 2-3 style, bit 4 underline. For
		// example, 22 (binary 10110) gives centre, bold and underlined.
		int text_align = text_flags & 3;
		// Tracing 22: 22 & 3 = 2 selects centre; (22 & ~3) >> 2 = 20 >> 2 = 5; 5 & 3 = 1 selects
		// bold, and 5 & 4 = 4 selects underline.
		int text_style = (text_flags & ~3 ) >> 2;
		
		max_width = (int)width_max;
		
		text = s_text;
		
		// value 3 keeps the previous alignment
		switch (text_align)
		{
			case 0: align = Layout.Alignment.ALIGN_NORMAL;
				break;
			case 1: align = Layout.Alignment.ALIGN_OPPOSITE;
				break;
			case 2: align = Layout.Alignment.ALIGN_CENTER;
				break;
		}
		
		text_paint = new TextPaint();
		
		
		
		switch (text_style & 0x3)
		{
			case 0x1:
				text_paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
				break;
			case 0x2:
				text_paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.ITALIC));
				break;
			case 0x3:
				text_paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
				break;
		}
		
		
		if (((text_style & 0x4) == 0x4))
		{
			
			// setFlags replaces all paint flags, which is why anti-aliasing is switched on only
			// afterwards.
			text_paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
			
			}

			text_paint.setTextSize((int)size);
			text_paint.setARGB(255, 255, 255, 255);
			text_paint.setAntiAlias(true);
			text_paint.setTextAlign(Paint.Align.LEFT);
			
			// A max width of 0 means one line as wide as the text, rounded up to whole pixels.
			// Otherwise the text wraps at max_width.
			if (max_width == 0)
			{
				width = (int) Math.ceil(Layout.getDesiredWidth(text,text_paint));
			}
			else
			{
				width = max_width;

			}
			
			// Line spacing multiplier 1.0, no extra spacing and no font padding; the height is the
			// total of all wrapped lines.
			StaticLayout layout = new StaticLayout(text, 0,text.length() , text_paint , width, align, 1.0f, 0.0f, false);
			
			height = layout.getHeight();
		
		return 1;
	}
	
	public void make()
	{
		// Empty text with max width 0 gives width 0, which createBitmap rejects.
		Bitmap cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		Canvas tempCanvas = new Canvas(cachedBitmap);
		
		cachedBitmap.setPremultiplied(false);
		
		// 0xffffff has alpha 0, so the background is transparent and only the opaque white glyphs
		// show.
		cachedBitmap.eraseColor(0xffffff);
		StaticLayout layout = new StaticLayout(text, 0,text.length() , text_paint , width, align, 1.0f, 0.0f, false);		
		
		layout.draw(tempCanvas);
		
		// Uploads to whatever 2D texture is bound in the calling thread's current GL context, so
		// make must run on the GL thread.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, cachedBitmap, 0);
		
		// GL keeps its own copy after the upload, so the bitmap can be freed at once.
		cachedBitmap.recycle();
		
		text_paint = null;
		
	}
	
	public double getWidth()
	{
	   return width;
	}

	public double getHeight()
	{
	    return height;
	}

}
