/*
 * Maps a source message, by organisation and message id, to one field of a target message through
 * a mapping expression held as text.
 */
package dlab.core.model.db.message;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageFieldMapper implements Serializable {
	private static final long serialVersionUID = 1L;

	private String srcOrgId;
	private String srcMessageId;
	private String targetOrgId;
	private String targetMessageId;
	private String targetMessageFieldId;
	private String mappingExpr;
}
