/*
 * A Glide module whose only change is to ask Glide to decode images as ARGB_8888, using more
 * memory per pixel for full colour and alpha, while keeping all of Glide's default components.
 */
package com.mivorio.rhomairama.car;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
		// No components of its own: Glide's defaults stay.
	}

}
