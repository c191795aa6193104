/*
 * One property value for an instance, group and key; PropertyManager folds these rows into group
 * -> key -> value maps.
 */
package dlab.core.model.db.property;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class InstanceProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	private String instanceId;
	private String propertyGroupId;
	private String propertyId;
	private String propertyValue;
}
