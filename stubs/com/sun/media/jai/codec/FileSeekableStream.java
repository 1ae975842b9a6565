/*
 * Stand-in for JAI's com.sun.media.jai.codec.FileSeekableStream: an input stream over a file, the
 * source of the "tiff" operation.
 */
package com.sun.media.jai.codec;

import java.io.FileInputStream;
import java.io.IOException;

public class FileSeekableStream extends FileInputStream {

	public FileSeekableStream(String name) throws IOException {
		super(name);
	}
}
