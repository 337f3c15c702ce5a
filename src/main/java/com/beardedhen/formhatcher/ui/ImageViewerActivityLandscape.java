/*
 * Landscape image viewer that behaves exactly like the portrait viewer it extends.
 */
package com.beardedhen.formhatcher.ui;

import android.os.Bundle;

public class ImageViewerActivityLandscape
	extends ImageViewerActivityPortrait
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
