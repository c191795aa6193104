/*
 * Links a listener gateway system to a connector gateway system for a given identifier; all five
 * keys are plain strings.
 */
package dlab.core.model.db.gateway;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ListenerConnectorMapping implements Serializable {
	private static final long serialVersionUID = 1L;

	private String listenerGwId;
	private String listenerSystemId;
	private String identifier;
	private String connectorGwId;
	private String connectorSystemId;
}
