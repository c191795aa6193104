/*
 * Message definition per organisation, with an optional parent message, a type, a header flag and
 * a log level.
 */
package dlab.core.model.db.message;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	private String orgId;
	private String messageId;
	private String parentMessageId;
	private String messageType;
	private String headerYn;
	private String logLevel;

	// MessageStructurePool key: messageId@orgId
	public String getStructureId() {
		// messageId M01 and orgId KB give M01@KB, the same form MessageFieldMap.getStructureId
		// builds for the same ids.
		return messageId + "@" + orgId;
	}
}
