/*
 * One field of a message layout. It holds the field's sequence and id, data type, length and
 * scale, alignment and filler, default, tag, usage mode, required and log flags, a remark, and an
 * optional code-group mapping.
 */
package dlab.core.model.db.message;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageFieldMap implements Serializable {
	private static final long serialVersionUID = 1L;

	private String orgId;
	private String messageId;
	private int fieldSeq;
	private String messageFieldId;
	private String fieldAttr;
	private String dataType;
	private int dataLength;
	private int scale;
	private String align;
	private String filler;
	private String defaultValue;
	private String fieldTag;
	private String useMode;
	private String requiredYn;
	private String logYn;
	private String remark;
	private String codeMappingYn;
	private String codeGroup;

	// MessageStructurePool key: messageId@orgId
	public String getStructureId() {
		return messageId + "@" + orgId;
	}

	// The XML digester trims body text, so the filler <filler> </filler> that DBToFile writes reads back as "".
	public String getFiller() {
		// Only an exactly empty filler becomes a single space; null and any other value pass
		// through unchanged, so "0" stays "0".
		return "".equals(filler) ? " " : filler;
	}

	public boolean isLogY() {
		// Only an exact upper-case Y counts; "y", "N" and null all give false.
		return "Y".equals(logYn);
	}
}
