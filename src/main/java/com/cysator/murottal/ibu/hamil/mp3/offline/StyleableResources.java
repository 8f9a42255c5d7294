package com.cysator.murottal.ibu.hamil.mp3.offline;

final class StyleableResources {
    static final class Styleable {
        /**
         * 0 constraint flags (width=1, height=2), 1 heightRatio, 2 ancestor id, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
