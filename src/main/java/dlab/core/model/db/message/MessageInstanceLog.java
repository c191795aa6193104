/*
 * One logged message instance: log and trade times, global and organisation ids, transaction,
 * direction and request/response type, message id, tracking number, user, last return code,
 * instance, retry flag, channel, URI, and the message and log data as text.
 */
package dlab.core.model.db.message;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageInstanceLog implements Serializable {
	private static final long serialVersionUID = 1L;

	private String logDtime;
	private String guid;
	private String orgGuid;
	private String trxId;
	private String orgId;
	private String ioType;
	private String reqResType;
	private String messageId;
	private String trxTrackingNo;
	private String userId;
	private String lastRtCode;
	private String instanceId;
	private String retryTrxYn;
	private String messageData;
	private String trxDtime;
	private String channelType;
	private String uri;
	private String logData;
}
