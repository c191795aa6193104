/*
 * Holds one system's gateway and address settings as strings; Lombok @Data adds accessors, equals
 * and hashCode.
 */
package dlab.net.core.context;

import lombok.Data;

@Data
public class SystemInfo {
	private String gwId;
	private String systemId;
	private String systemIp;
	private String systemPort;
	private String systemUri;
	private String resGwId;
	private String resSystemId;
	private String stopYn;
	public int index;
	
}
