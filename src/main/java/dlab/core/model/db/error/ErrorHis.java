/*
 * One error-history row as ErrorHisLogger fills it: occurrence time, instance id, the message's
 * ids when known, and the error code and message.
 */
package dlab.core.model.db.error;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorHis implements Serializable {
	private static final long serialVersionUID = 1L;

	private String errorOccurDtime;
	private String guid;
	private String instanceId;
	private String orgId;
	private String trxId;
	private String messageId;
	private String errorCode;
	private String errorMessage;
}
