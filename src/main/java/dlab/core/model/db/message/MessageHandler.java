/*
 * Handler setting per organisation, transaction type and I/O type: a handler name, its properties
 * text and a stop flag.
 */
package dlab.core.model.db.message;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageHandler implements Serializable {
	private static final long serialVersionUID = 1L;

	private String orgId;
	private String trxType;
	private String ioType;
	private String handler;
	private String handlerProperties;
	private String stopYn;
}
