/*
 * Per organisation, transaction and I/O type: request and response message ids, their standard
 * counterparts, a timeout in seconds, and an optional canned proxy response.
 */
package dlab.core.model.db.trx;

import java.io.Serializable;
import java.util.Base64;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class TrxMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	// The XML digester sets proxyResData from the base64 text that DBToFile (JAXB) writes.
	static {
		// Registered once when the class loads. The registration is global to Commons BeanUtils,
		// so every byte[] conversion in the process goes through this base64 decoder. The MIME
		// decoder skips line breaks, so wrapped base64 text still decodes.
		ConvertUtils.register((Converter) (type, value) -> Base64.getMimeDecoder().decode(value.toString()), byte[].class);
	}

	private String orgId;
	private String trxId;
	private String ioType;
	private String messageId;
	private String resMessageId;
	private String stdMessageId;
	private String stdResMessageId;
	private int timeoutSec;
	private String proxyResYn;
	private byte[] proxyResData;
}
