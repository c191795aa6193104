/*
 * One code row. CodeManager files its codeValue under codeId within codeGroupId; codeName and
 * sortSeq are carried but not read there.
 */
package dlab.core.model.db.code;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class Code implements Serializable {
	private static final long serialVersionUID = 1L;

	private String codeGroupId;
	private String codeId;
	private String codeValue;
	private String codeName;
	private int sortSeq;
}
