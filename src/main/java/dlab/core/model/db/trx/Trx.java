/*
 * Transaction definition: id, name, type, and a stop flag kept as text.
 */
package dlab.core.model.db.trx;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class Trx implements Serializable {
	private static final long serialVersionUID = 1L;

	private String trxId;
	private String trxName;
	private String trxType;
	private String trxStopYn;
}
