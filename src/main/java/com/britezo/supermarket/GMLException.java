package com.britezo.supermarket;

/**
 * An error raised by the game's GML code, for the crash reports. Whether its text is shown is one
 * setting for all of them.
 */
public class GMLException extends RuntimeException
{
	static boolean show_error_text = false;

	public static void showErrorText(boolean show)
	{
		show_error_text = show;
	}
}
