/*
 * Fixed 2048-byte array with a fill count, used by FetchURL to copy a stream in chunks through
 * readStream and writeStream. The insert and delete helpers edit in place and never grow the
 * array, so callers must keep size within 2048. readStream stores whatever read returned,
 * including -1 at end of stream.
 */
package spider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class buffer {
	
	static int bufsize = 2048;
	
	byte[] buf = new byte[bufsize];
	int size = 0;

	public void clear() {
		size = 0;
	}

	/**
	 * Shifts the tail left: for "abcdef", delete(1,2) leaves "adef" with size 4.
	 */
	public void delete(int offset, int length) {
		size -= length;
		System.arraycopy(buf, offset + length, buf, offset, size - offset);
	}

	public void insert(byte c) {
		buf[size++] = c;
	}

	public void insert(byte[] b) {
		System.arraycopy(b, 0, buf, size, b.length);
		size += b.length;
	}

	public void insert(String string) {
		insert(string.getBytes());
	}

	/**
	 * Shifts the tail right before copying in, so "adef" with insert(1,"bc") gives "abcdef".
	 */
	public void insert(int offset, byte[] b) {
		System.arraycopy(buf, offset, buf, offset + b.length, size - offset);
		System.arraycopy(b, 0, buf, offset, b.length);
		size += b.length;
	}

	public void insert(int offset, String string) {
		insert(offset, string.getBytes());
	}

	public void insert(buffer b) {
		System.arraycopy(b.buf, 0, buf, size, b.size);
		size += b.size;
	}

	public int readStream(InputStream is) throws IOException {
		return size = is.read(buf);
	}
	
	public void writeStream(OutputStream os) throws IOException {
		os.write(buf, 0, size);
	}
	
	public void print() {
		for (int i=0; i < size; i++)
			System.out.println(buf[i]);
	}
	
	public String toString() {
		return new String(buf, 0, size);
	}
}
