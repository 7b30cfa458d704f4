/*
 * Tests text_render's measuring, wrapping and paint flags, and super_cross's choice between the
 * store page and launching the installed app. text_render keeps align and text_paint in static
 * fields, so the flag test reads them after each create. The cross-promotion test uses
 * GameRunner.install to make the package appear installed between two calls.
 */
package com.britezo.supermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Layout;

import org.junit.Test;

public class TextAndCrossTest extends RunnerCase
{
    @Test
    public void textIsMeasuredWrapsAtMaxWidthAndIsMade()
    {
        text_render t = new text_render();
        // create takes the text, the size, the flags and a maximum width, and returns 1. With
        // width 0 the text stays on one line here.
        assertEquals(1, t.create("Hello world", 24, 0, 0), 0);
        double width = t.getWidth();
        double height = t.getHeight();
        assertTrue(width > 60 && height > 20 && height < 40);
        t.create("AV To", 24, 0, 0);
        // Height is expected to depend on the font, not on the letters, so different text at the
        // same size keeps it.
        assertEquals(height, t.getHeight(), 0);
        t.create("Hello world", 24, 0, width / 2);
        // Half the measured width as the maximum is expected to set the width to it, truncated to
        // an int, and wrap onto at least two lines.
        assertEquals((int) (width / 2), t.getWidth(), 0);
        assertTrue(t.getHeight() >= 2 * height);
        t.make();
    }

    @Test
    public void flagsSetAlignmentStyleAndUnderline()
    {
        text_render t = new text_render();
        t.create("a", 24, 22, 0);
        // Flags 22 are expected to give centre alignment, bold and underline; 3 + 8 centre and
        // italic without underline; 1 + 12 opposite alignment and bold italic; anti-aliasing is
        // expected to be on.
        assertEquals(Layout.Alignment.ALIGN_CENTER, text_render.align);
        assertEquals(Typeface.BOLD, text_render.text_paint.getTypeface().getStyle());
        assertTrue(text_render.text_paint.isUnderlineText());
        assertTrue(text_render.text_paint.isAntiAlias());
        t.create("a", 24, 3 + 8, 0);
        assertEquals(Layout.Alignment.ALIGN_CENTER, text_render.align);
        assertEquals(Typeface.ITALIC, text_render.text_paint.getTypeface().getStyle());
        assertFalse(text_render.text_paint.isUnderlineText());
        t.create("a", 24, 1 + 12, 0);
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, text_render.align);
        assertEquals(Typeface.BOLD_ITALIC, text_render.text_paint.getTypeface().getStyle());
    }

    @Test
    public void crossPromotionOpensTheStoreUntilInstalled() throws Exception
    {
        super_cross cross = new super_cross();
        // Before install, check_pack_s gives 0 and startNewActivity is expected to open the
        // package's store page.
        assertEquals(0, cross.check_pack_s(), 0);
        cross.startNewActivity();
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.gokids.sm", store.getDataString());

        GameRunner.install("com.gokids.sm");
        // After install, check_pack_s gives 1 and startNewActivity is expected to launch the
        // package's main activity.
        assertEquals(1, cross.check_pack_s(), 0);
        cross.startNewActivity();
        Intent launch = started();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals("com.gokids.sm", launch.getComponent().getPackageName());
    }
}
