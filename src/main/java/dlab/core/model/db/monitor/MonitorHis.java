/*
 * One monitoring history row: the monitor and its status, the target and sub-target it checked, a
 * count, a value, the instance, and the condition description.
 */
package dlab.core.model.db.monitor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorHis implements Serializable {
	private static final long serialVersionUID = 1L;

	private String logDtime;
	private String monitorType;
	private String monitorId;
	private String monitorName;
	private String monitorStatus;
	private String targetId;
	private String targetName;
	private String subTargetId;
	/**
	 * An int, so a row without a count reads as 0.
	 */
	private int targetCount;
	private String targetValue;
	private String instanceId;
	private String conditionDesc;
}
