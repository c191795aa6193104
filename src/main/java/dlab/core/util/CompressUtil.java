/*
 * Inflates a whole GZIP byte array into memory in one call. Data without a valid GZIP header
 * throws IOException, and the stream is closed in every case.
 */
package dlab.core.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class CompressUtil {

	private CompressUtil() {
	}

	/** GZIP 압축 해제 */
	public static byte[] decompress(byte[] data) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		}
	}
}
