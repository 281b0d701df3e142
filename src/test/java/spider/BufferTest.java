/*
 * Checks that spider.buffer keeps the bytes before and after an insert or delete at an offset.
 */
package spider;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferTest {

	@Test
	public void insertAndDeleteKeepTheBytesAroundThem() {
		buffer buf = new buffer();
		buf.insert("hello world");
		buf.insert(5, ",");
		assertEquals("hello, world", buf.toString());
		buf.delete(5, 1);
		assertEquals("hello world", buf.toString());
		buf.clear();
		for (int i=0; i < buffer.bufsize; i++)
			buf.insert((byte) i);
		// After filling exactly bufsize bytes 0,1,2,..., deleting 10 at offset 5 moves byte 15
		// down to index 5, and the last byte is still bufsize-1 cast to byte.
		buf.delete(5, 10);
		assertEquals(buffer.bufsize - 10, buf.size);
		assertEquals(15, buf.buf[5]);
		assertEquals((byte) (buffer.bufsize - 1), buf.buf[buf.size - 1]);
	}
}
