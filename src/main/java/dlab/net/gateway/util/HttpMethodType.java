/*
 * Lists the three HTTP request kinds the gateway code can choose between.
 */
package dlab.net.gateway.util;

import java.io.Serializable;

/**
 * HTTP method type
 */
public enum HttpMethodType implements Serializable
{
	GET, POST, GETWITHENTITY;
}
