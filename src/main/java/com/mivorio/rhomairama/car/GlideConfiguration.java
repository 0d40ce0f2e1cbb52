package com.mivorio.rhomairama.car;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Sets only this one builder field; every other builder setting is left unchanged.
 */
public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}

}
