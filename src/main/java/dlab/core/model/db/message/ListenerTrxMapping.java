/*
 * Maps a request on a listener gateway, by its request id code, to an organisation and
 * transaction, a biz app id and type, and a target organisation and transaction.
 */
package dlab.core.model.db.message;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ListenerTrxMapping implements Serializable {
	private static final long serialVersionUID = 1L;

	private String gwId;
	private String reqIdCode;
	private String orgId;
	private String trxId;
	private String bizAppId;
	private String bizType;
	private String targetOrgId;
	private String targetTrxId;
}
