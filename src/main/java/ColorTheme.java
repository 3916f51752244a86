import javax.microedition.lcdui.Display;

/**
 * ColorTheme provides information on the active colour mode of the device
 */

public final class ColorTheme
{
	private static int mode = 0;
	private static boolean themeEnabled = true;

	/**
	 * Hide constructor of utility class
	 */
	private ColorTheme()
	{
		/* do nothing */
	}

	public static int getMode()
	{
		return ColorTheme.mode;
	}

	public static void setMode(final int mode)
	{
		ColorTheme.mode = mode;
	}

	/**
	 * Check for day mode
	 * @return boolean whether we are currently in day mode
	 */
	public static boolean isDayMode()
	{
		// Mode 0 is always day. Mode 2 is day only while the theme is enabled.
		if (mode == 0 || (mode == 2 && isThemeEnabled()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Get the background color
	 * @return background color depending on day or night mode
	 */
	public static int getBackgroundColor()
	{
		/* night mode */
		if (mode == 1 || (mode == 2 && isThemeEnabled() == false))
		{
			return 0x00000020; /* very dark blue */
		}

		/* day mode */
		return getBaseColor();
	}

	/**
	 * Get the primary color
	 * @return highlight color depending on day or night mode
	 */
	public static int getHighlightColor()
	{
		/* night mode */
		if (mode == 1 || (mode == 2 && isThemeEnabled() == false))
		{
			return 0x00FFFFC0; /* very light yellow */
		}

		/* day mode */
		return getAccentColor();
	}

	/**
	 * Get the secondary color.
	 *
	 * @return line color depending on day or night mode
	 */
	public static int getLineColor()
	{
		// Derived from the two mode-dependent colours, so it follows day and night mode as well.
		return ColorUtils.average(getBackgroundColor(), getHighlightColor());
	}

	/**
	 * Get the base color
	 * @return color
	 */
	public static int getBaseColor()
	{
		return DisplayManager.getDisplay().getColor(Display.COLOR_BACKGROUND);
	}

	/**
	 * Get the accent color
	 * @return color
	 */
	public static int getAccentColor()
	{
		return DisplayManager.getDisplay().getColor(Display.COLOR_FOREGROUND);
	}

	public static int getBlendedColor()
	{
		return ColorUtils.average(getBaseColor(), getAccentColor());
	}

	public static boolean isThemeEnabled()
	{
		return themeEnabled;
	}

	public static void setThemeEnabled(final boolean flag)
	{
		ColorTheme.themeEnabled = flag;
	}
}
