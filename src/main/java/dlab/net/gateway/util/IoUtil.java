/*
 * Reads an input stream fully into a byte array and logs its size and content at info level; a
 * read failure is logged and then rethrown unchanged.
 */
package dlab.net.gateway.util;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IoUtil
{
	private final static Logger log = LoggerFactory.getLogger(IoUtil.class);

	public static byte[] readData(InputStream in) throws Exception {
        byte[] recvData = null;
        try {
        	// Reads until end of stream; the stream is not closed here, so the caller keeps
        	// ownership of it.
        	recvData = IOUtils.toByteArray(in);
	        if(log.isInfoEnabled()) {
	        	// The bytes are turned into text with the platform default charset only for the
	        	// log line; the returned array is the raw bytes.
	        	log.info("RECEIVE DATA["+recvData.length+"]:" + new String(recvData));
	        }
        }catch(Exception e) {
        	log.error("데이터 읽기 오류:"+e.toString(), e);
        	throw e;
        }
        return recvData;
    }

}
