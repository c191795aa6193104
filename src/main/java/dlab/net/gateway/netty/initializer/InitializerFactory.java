/*
 * Chooses and instantiates the channel initializer for a gateway. A non-empty class name is loaded
 * by reflection and cast, so it must name a BaseChannelInitializer subclass with a public
 * no-argument constructor. Otherwise the protocol code picks HttpServerInitializer for "H" or "L"
 * and FixedLengthMsgInitializer for every other code.
 */
package dlab.net.gateway.netty.initializer;

import dlab.core.util.StringUtil;
import dlab.net.gateway.netty.initializer.http.HttpServerInitializer;

import org.springframework.beans.BeanUtils;

public class InitializerFactory {

	public static BaseChannelInitializer getInitializer(String initializerClazz, String protocol) throws Exception {
		BaseChannelInitializer initializer = null;
		if (StringUtil.isEmpty(initializerClazz)) {
			// Switching on a String throws NullPointerException when protocol is null and no class
			// name was given.
			switch (protocol) {
			case "H":
			case "L":
				initializer = BeanUtils.instantiateClass(HttpServerInitializer.class);
				break;
				
			case "S":
			case "A":
			case "T":
			case "N":
			case "E":
				initializer = BeanUtils.instantiateClass(FixedLengthMsgInitializer.class);
				break;

			default:
				initializer = BeanUtils.instantiateClass(FixedLengthMsgInitializer.class);
				
				break;
			}
			
		} else {
			initializer = (BaseChannelInitializer) Class.forName(initializerClazz).newInstance();
		}
		
		return initializer;
	}
	
	/**
	 * Only creates the instance; the caller must still set gateway, config and system.
	 */
	public static BaseChannelInitializer getInitializerClass(Class<? extends BaseChannelInitializer> clazz) {
		
		return BeanUtils.instantiateClass(clazz);
	}
}
