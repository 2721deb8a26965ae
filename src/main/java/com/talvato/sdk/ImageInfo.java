/*
 * Image values and sizes for the left and right eye, optionally with each iris's centre
 * coordinates and radius.
 */
package com.talvato.sdk;

public class ImageInfo
{
	/**
	 * An int image value, matching the int image argument that CMI.fromImage takes along with a
	 * width and height.
	 */
	public int leftImage;
	public int leftWidth;
	public int leftHeight;
	public int rightImage;
	public int rightWidth;
	public int rightHeight;
	public int leftIrisCenterX;
	public int leftIrisCenterY;
	public int leftIrisRadius ;
	public int rightIrisCenterX;
	public int rightIrisCenterY;
	public int rightIrisRadius ;

	/**
	 * w and h go to the left image and w1 and h1 to the right image; the iris values follow as
	 * left x, y, radius and then right x, y, radius.
	 */
	public ImageInfo(
			int leftImage, int w, int h,
			int rightImage, int w1, int h1,
			int leftIrisCenterX, int leftIrisCenterY, int leftIrisRadius,
			int rightIrisCenterX, int rightIrisCenterY, int rightIrisRadius
	)
	{
		this.leftImage = leftImage;
		this.leftWidth = w;
		this.leftHeight = h;
		this.rightImage = rightImage;
		this.rightWidth = w1;
		this.rightHeight = h1;
		this.leftIrisCenterX = leftIrisCenterX;
		this.leftIrisCenterY = leftIrisCenterY;
		this.leftIrisRadius = leftIrisRadius;
		this.rightIrisCenterX = rightIrisCenterX;
		this.rightIrisCenterY = rightIrisCenterY;
		this.rightIrisRadius = rightIrisRadius;
	}

	/**
	 * Leaves all six iris fields at their default of 0.
	 */
	public ImageInfo(
			int leftImage, int w, int h,
			int rightImage, int w1, int h1
	)
	{
		this.leftImage = leftImage;
		this.leftWidth = w;
		this.leftHeight = h;
		this.rightImage = rightImage;
		this.rightWidth = w1;
		this.rightHeight = h1;
	}




};
