/*
 * Organisation row holding an id and a display name.
 */
package dlab.core.model.db.org;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class Org implements Serializable {
	private static final long serialVersionUID = 1L;

	private String orgId;
	private String orgName;
}
