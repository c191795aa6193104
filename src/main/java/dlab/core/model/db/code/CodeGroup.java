package dlab.core.model.db.code;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CodeGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	private String codeGroupId;
	private String codeGroupName;

	// codeId -> codeValue, filled by CodeManager from the Code rows (not a column, not written to XML)
	@XmlTransient
	private Map<String, String> codeMap = new LinkedHashMap<>();

	public String getCode(String codeId) {
		return codeMap.get(codeId);
	}
}
