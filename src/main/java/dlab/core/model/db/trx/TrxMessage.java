package dlab.core.model.db.trx;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class TrxMessage implements Serializable {
	private static final long serialVersionUID = 1L;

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
