package com.cysator.murottal.ibu.hamil.mp3.offline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder)
    {
        // Asks Glide to prefer ARGB_8888 when decoding images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
