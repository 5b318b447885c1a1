/*
 * Builds the watermark parameter string appended to image URLs. It writes either an image
 * watermark (an encoded image URL and an optional scale) or a text watermark (encoded text, font,
 * size and fill), followed by shared placement options. A field left null or at -1 is left out, so
 * only options that were set appear. Setters return the builder for chaining, and reset restores
 * the unset state.
 */
package com.qiniu;

import android.text.TextUtils;

import com.qiniu.android.utils.UrlSafeBase64;

public class WatermarkBuilder {

    enum Gravity {

        NORTHWEST("NorthWest"),
        NORTH("North"),
        NORTHEAST("NorthEast"),
        WEST("West"),
        CENTER("Center"),
        EAST("East"),
        SOUTHWEAST("SouthWest"),
        SOUTH("South"),
        SOUTHEAST("SouthEast"),
        ;

        /**
         * The exact text written after /gravity/.
         */
        String label;

        Gravity(String label) {
            this.label = label;
        }

        String getLabel() {
            return label;
        }

    }

    enum WatermarkType {

        TEXT,
        IMAGE,
    }

    private String text;
    private String font;
    private String fill;
    private int dissolve;
    private Gravity gravity;

    /**
     * -1 marks a numeric option as unset; buildUrl writes the option only when its value differs
     * from -1.
     */
    private int dx = -1;
    private int dy = -1;
    private float scale;
    private int fontSize;

    private WatermarkType type;

    public WatermarkBuilder() {
        scale = -1;
        dissolve = -1;
        fontSize = -1;
    }

    public WatermarkBuilder setType(WatermarkType type) {
        this.type = type;
        return this;
    }

    public WatermarkBuilder setGravity(Gravity gravity) {
        this.gravity = gravity;
        return this;
    }

    public WatermarkBuilder setDissolve(int dissolve) {
        this.dissolve = dissolve;
        return this;
    }

    public WatermarkBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public WatermarkBuilder setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public String buildUrl() {
        StringBuilder ret = new StringBuilder();
        // Any type other than IMAGE, including null, produces a text watermark.
        if (type == WatermarkType.IMAGE) {
            ret.append("/image/");
            // Strings are URL-safe base64 encoded so they can sit inside a path segment; numbers
            // are written in plain decimal.
            ret.append(UrlSafeBase64.encodeToString(text));
            if (scale != -1) {
                ret.append("/ws/");
                // String.valueOf on a float, so a scale of 0.64 is written as "0.64".
                ret.append(String.valueOf(scale));
            }
        } else {
            ret.append("/text/");
            ret.append(UrlSafeBase64.encodeToString(text));
            if (!TextUtils.isEmpty(font)) {
                ret.append("/font/");
                ret.append(UrlSafeBase64.encodeToString(font));
            }
            if (fontSize != -1) {
                ret.append("/fontsize/");
                ret.append(String.valueOf(fontSize));
            }
            if (!TextUtils.isEmpty(fill)) {
                ret.append("/fill/");
                ret.append(UrlSafeBase64.encodeToString(fill));
            }
        }

        // The shared options follow the type-specific ones in a fixed order: dissolve, dx, dy,
        // then gravity.
        if (dissolve != -1) {
            ret.append("/dissolve/");
            ret.append(String.valueOf(dissolve));
        }
        if (dx != -1) {
            ret.append("/dx/");
            ret.append(String.valueOf(dx));
        }
        if (dy != -1) {
            ret.append("/dy/");
            ret.append(String.valueOf(dy));
        }
        if (gravity != null) {
            ret.append("/gravity/");
            ret.append(gravity.getLabel());
        }
        return ret.toString();
    }

    public void reset() {
        type = null;
        dissolve = -1;
        dx = -1;
        dy = -1;
        fill = null;
        font = null;
        fontSize = -1;
        gravity = null;
        text = null;
        scale = -1;
    }

    @Override
    public String toString() {
        return buildUrl();
    }
}
