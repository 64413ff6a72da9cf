// Stand-in written for this project for the vendor QR scanner library (com.mividex.esqrscanner),
// which can't be had here. It has only the members the app calls, plus the getters that
// QRScannerActivity reads.
package com.mividex.esqrscanner;

import java.io.Serializable;

/** Look of the scanner's title bar; passed to QRScannerActivity as the "EXTRA_NEED_TOOL_BAR" extra. */
public final class TitleBarSetting implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int navigationIcon;
    private final int backgroundColor;

    private TitleBarSetting(Builder builder) {
        this.navigationIcon = builder.navigationIcon;
        this.backgroundColor = builder.backgroundColor;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Drawable resource id of the navigation (back) icon; 0 means no icon. */
    public int getNavigationIcon() {
        return navigationIcon;
    }

    /** ARGB colour of the title bar; 0 (transparent) by default. */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public static final class Builder {
        private int navigationIcon;
        private int backgroundColor;

        private Builder() {
        }

        public Builder navigationIcon(int drawableRes) {
            this.navigationIcon = drawableRes;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public TitleBarSetting build() {
            return new TitleBarSetting(this);
        }
    }
}
