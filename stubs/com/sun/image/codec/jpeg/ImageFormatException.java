/*
 * Stand-in for the JPEG codec of old Sun JDKs, which JDK 17 and no package registry have: thrown
 * when an image cannot be encoded as a JPEG.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ImageFormatException(String message) {
        super(message);
    }
}
