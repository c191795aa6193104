/*
 * Assigns a gateway system, keyed by gwId and systemId, to a runtime instance id.
 */
package dlab.core.model.db.gateway;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemInstance implements Serializable {
	private static final long serialVersionUID = 1L;

	private String gwId;
	private String systemId;
	private String instanceId;
}
