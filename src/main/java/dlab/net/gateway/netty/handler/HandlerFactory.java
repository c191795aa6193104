/*
 * Creates a fresh inbound or outbound handler for a gateway. An empty class name selects a default
 * by protocol code; otherwise the named class is loaded by reflection and cast to the base handler
 * type.
 */
package dlab.net.gateway.netty.handler;

import dlab.core.util.StringUtil;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public class HandlerFactory {
	
	public static BaseInboundHandler getInboundHandler(String clazz, String protocol) throws Exception {
		BaseInboundHandler inHandler = null;
		
		if(StringUtil.isEmpty(clazz)) {
			// H and L get the HTTP handler, and every other code, listed or not, gets
			// BaseInboundHandler. A null protocol throws NullPointerException from the string
			// switch.
			switch (protocol) {
	        case "H":
	        case "L":
	        	inHandler = BeanUtils.instantiateClass( BaseHttpInboundHandler.class );
	            break;
	        case "S":
	        case "A":
	        case "T":
	        case "N":
	        case "E":
	        	inHandler = BeanUtils.instantiateClass( BaseInboundHandler.class );
	            break;
	        default:
	        	inHandler = BeanUtils.instantiateClass( BaseInboundHandler.class );
	            break;
	    }
		} else {
			// The named class needs a public no-arg constructor and must extend
			// BaseInboundHandler, otherwise the cast throws ClassCastException.
			inHandler = (BaseInboundHandler)Class.forName(clazz).newInstance();
		}
		
		return inHandler;
	}

	public static BaseOutboundHandler getOutboundHandler(String clazz, String protocol) throws Exception {
		BaseOutboundHandler outHandler = null;
		
		if(StringUtil.isEmpty(clazz)) {
			// The outbound default ignores the protocol code.
			outHandler = BeanUtils.instantiateClass( BaseOutboundHandler.class );
		} else {
			outHandler = (BaseOutboundHandler)Class.forName(clazz).newInstance();
		}
		
		return outHandler;
	}
}
