/*
 * Checks whether a gateway's target system can be reached. testConnection looks up the system in
 * the MessageCoreContext gateway map, derives host and port, opens a plain TCP socket, and reports
 * the result in the caller's params map or as a SysException. gatewayCheckConnection instead asks
 * GatewayMonitor about a registered gateway instance and stores the result as a string.
 */
package dlab.manage.common;

import dlab.core.exception.SysException;
import dlab.core.util.StringUtil;
import dlab.manage.monitor.gateway.GatewayMonitor;
import dlab.net.core.context.MessageCoreContext;
import dlab.net.core.context.SystemGroup;
import dlab.net.core.context.SystemInfo;
import dlab.net.gateway.BaseGateway;
import dlab.net.gateway.service.GatewayManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class GatewaySystemChecker {

	/**
	 * The value is in milliseconds, so Socket.connect waits up to 60 seconds before failing.
	 */
	final private static int CONNECT_TIMEOUT = 60000;

	/**
	 * gwId and systemId are both required; a missing one raises NullPointerException naming the
	 * key. Success means only that the TCP handshake completed. No data is sent, and
	 * try-with-resources closes the socket at once.
	 */
	public void testConnection(Map<String, String> params) throws Exception {
		String gwId = Objects.requireNonNull(params.get("gwId"), "gwId");
		String systemId = Objects.requireNonNull(params.get("systemId"), "systemId");

		SystemInfo targetSystem = getTargetSystem(gwId, systemId);

		SocketAddress endpoint = getSocketAddress(targetSystem);
		try (Socket socket = new Socket()) {
			socket.connect(endpoint, CONNECT_TIMEOUT);

			params.put("message", "연결 정상 [" + endpoint + "]");
		}
		catch (IOException ioe) {
			throw new SysException("연결 오류 [" + endpoint + "] - " + ioe.getClass().getName() + ": " + ioe.getMessage(), ioe);
		}
	}

	private SystemInfo getTargetSystem(String gwId, String systemId) {
		SystemInfo targetSystem = null;

		SystemGroup systemGroup = MessageCoreContext.getInstance().getGatewaySystemMap().get(gwId);
		if (systemGroup != null) {
			// The loop does not stop at a match, so if several entries share the systemId, the
			// last one wins.
			for (SystemInfo system: systemGroup) {
				if (systemId.equals(system.getSystemId())) {
					targetSystem = system;
				}
			}
		}

		if (targetSystem == null) {
			throw new SysException("시스템 정보가 없습니다. gwId=[" + gwId + "] systemId=[" + systemId + "]");
		}

		return  targetSystem;
	}

	private SocketAddress getSocketAddress(SystemInfo system) {
		String host;
		int port;

		String systemUri = system.getSystemUri();
		// A URI without "://" is treated as a bare host: the host is the trimmed system IP, with
		// the URI as the nvl fallback, and the port must parse as an integer.
		if (StringUtil.isNull(systemUri) || !systemUri.contains("://")) {
			host = StringUtil.nvl(StringUtil.nvl(system.getSystemIp()).trim(), systemUri);
			if (StringUtil.isNull(host)) {
				throw new SysException("지정된 시스템 IP 또는 URI가 없습니다.");
			}

			String portString = StringUtil.nvl(system.getSystemPort()).trim();
			try {
				port = Integer.parseInt(portString);
			} catch (NumberFormatException e) {
				throw new SysException("시스템 PORT가 올바르지 않습니다. ["+portString+"]]");
			}
		} else {
			try {
				URL url = new URL(systemUri.trim());
				host = url.getHost();
				port = (url.getPort() > 0 ? url.getPort() : url.getDefaultPort());
			} catch (MalformedURLException e) {
				throw new SysException("시스템 URI가 올바르지 않습니다. ["+systemUri+"]]");
			}
		}

		// InetSocketAddress resolves the host name here; an unknown host makes connect fail with
		// UnknownHostException, which testConnection reports.
		return(new InetSocketAddress(host, port));
	}
	
	public void gatewayCheckConnection(Map<String, Object> params) {
		
		int gatewayConnection = 0;
		String gwId = StringUtil.getString(params.get("gwId"));
		String systemId = StringUtil.getString(params.get("systemId"));
		
		BaseGateway gateway = GatewayManager.getInstance().getGateway(gwId, systemId);
		if(gateway != null) {
			gatewayConnection = GatewayMonitor.getInstance().checkConnection(gateway, false);
		}
		
		// "0" means no gateway is registered for this gwId and systemId; otherwise the value
		// returned by checkConnection is stored.
		params.put("gatewayConnection", String.valueOf(gatewayConnection));
	}
	
}
