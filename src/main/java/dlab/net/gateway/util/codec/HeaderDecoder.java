/*
 * Contract for pulling a message's group id, message id, UID and their health-check counterparts
 * out of raw bytes, and for splitting header from body; setData and setGatewayConfig supply what
 * the getters read.
 */
package dlab.net.gateway.util.codec;

import dlab.net.core.context.GatewayConfig;

/**
 * 전문 헤더 정보를 처리하는 코덱
 *
 */
public interface HeaderDecoder
{
	public String getMsgGroupId();
	public String getMsgId();
	public String getHealthMessageId();
	public String getMessageUID();
	public String getHealthMessageUID();
	public byte[] getData();
	public byte[] getHeader();
	public byte[] getBody();
	public void setData(byte[] data);
	public void setGatewayConfig(GatewayConfig paramConfig);
}
