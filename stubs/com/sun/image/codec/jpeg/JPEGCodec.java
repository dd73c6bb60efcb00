/*
 * Stand-in for the JPEG codec of old Sun JDKs, which JDK 17 and no package registry have: makes
 * the encoder that writes through javax.imageio's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public final class JPEGCodec {
    private JPEGCodec() {
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
