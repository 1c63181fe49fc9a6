package com.mivorio.dev622020.app1024791;

/**
 * The app's styleable attribute arrays and their indexes, as aapt generates them in R.styleable.
 */
public final class Styleables {
    /**
     * One field per declare-styleable in res/values, named as in R.styleable.
     */
    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        public static final int AspectRatioImageView_fit = R.styleable.AspectRatioImageView_fit;
        public static final int AspectRatioImageView_heightRatio = R.styleable.AspectRatioImageView_heightRatio;
        public static final int AspectRatioImageView_parentId = R.styleable.AspectRatioImageView_parentId;
        public static final int AspectRatioImageView_widthRatio = R.styleable.AspectRatioImageView_widthRatio;
    }
}
