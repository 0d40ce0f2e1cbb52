package com.mivorio.rhomairama.car;

/**
 * Resource tables the views read by index.
 */
final class AppResources {

    private AppResources() {
    }

    static final class Styleable {
        /** 0 ratio mode, 1 height ratio, 2 reference view id, 3 width ratio. */
        static final int[] AspectRatioImageView = {
                R.attr.aspectMode, R.attr.heightRatio, R.attr.relativeTo, R.attr.widthRatio
        };

        private Styleable() {
        }
    }
}
