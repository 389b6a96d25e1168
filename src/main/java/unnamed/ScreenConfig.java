package unnamed;

public final class ScreenConfig
{
	public static CharSource charSource;
	public static int screenWidth;
	public static int screenHeight;

	public static final char charAt( int index )
	{
		// Reads charSource on every call, so reassigning the public field redirects later lookups.
		return charSource.charAt( index );
	}

	/**
	 * Runs once at class load; later assignments replace these defaults.
	 */
	static
	{
		charSource = new DefaultCharSource();
		screenWidth = 128;
		screenHeight = 116;
	}
}
