package com.talvato.sdk;

/**
 * Capture event read by CMI.readEvent: an event code plus the images that come with it.
 * The native side fills an int array laid out as: event, then the twelve ImageInfo values in
 * the order of ImageInfo's long constructor (left image, width, height, right image, width,
 * height, left iris center x, y, radius, right iris center x, y, radius).
 */
public class Event
{
	public static final int PREVIEW           = 0;
	public static final int CAPTURE_DONE      = 1;
	public static final int IMAGES_UNSELECTED = 2;
	public static final int IMAGES_SELECTED   = 3;

	/**
	 * Has to match the layout the native readEvent fills.
	 */
	private static final int NUMBER_OF_INTS = 13;

	public int event;
	public ImageInfo imageInfo;

	/**
	 * An array for CMI.readEvent to fill; no event and no images.
	 */
	public static int[] createIntsArray()
	{
		// The event code plus the twelve ImageInfo values.
		int[] ints = new int[NUMBER_OF_INTS];
		// -1 marks an unfilled array, so it cannot be read as PREVIEW, which is 0.
		ints[0] = -1;
		return ints;
	}

	/**
	 * Reads the event code and the image info from an array laid out as createIntsArray's.
	 */
	public Event( int[] ints )
	{
		// The array must have at least 13 entries, or an ArrayIndexOutOfBoundsException is thrown.
		event = ints[0];
		imageInfo = new ImageInfo(
				ints[1], ints[2], ints[3],
				ints[4], ints[5], ints[6],
				ints[7], ints[8], ints[9],
				ints[10], ints[11], ints[12] );
	}
}
