/*
 * Stand-in for the JPEG codec of old Sun JDKs, which JDK 17 and no package registry have: the
 * settings of a JPEGImageEncoder. Only the quality is kept; javax.imageio's writer always uses
 * baseline tables, so forceBaseline changes nothing.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
    float quality = 0.75f;

    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
