/*
 * Gateway definition per organisation, transaction type, I/O type and request/response type. It
 * holds the gateway's ids, type and protocol, its group and worker counts, and the names
 * configured for its initializer, in and out handlers, encoder, decoder and app, plus a properties
 * string.
 */
package dlab.core.model.db.gateway;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class GatewayMapping implements Serializable {
	private static final long serialVersionUID = 1L;

	private String orgId;
	private String trxType;
	private String ioType;
	private String reqResType;
	private String gwId;
	private String gwName;
	private String gwType;
	private String ioProtocol;
	/**
	 * groupCount and workerCount are ints, so an absent value reads as 0.
	 */
	private int groupCount;
	private int workerCount;
	private String gwInitializer;
	private String gwInHandler;
	private String gwOutHandler;
	private String gwEncoder;
	private String gwDecoder;
	private String gwAppName;
	private String gwProperties;
}
