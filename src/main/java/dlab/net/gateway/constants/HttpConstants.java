/*
 * Shared constants for the HTTP gateway: lookup keys for gateway settings, HTTP header names and
 * media types, defaults, and HTTP method names. The class holds only static final fields and keeps
 * no state. The controllers read KEY_CONTENT_TYPE from a GatewayConfig, using CONTENT_TYPE_JSON as
 * the fallback. Only an exact match with CONTENT_TYPE_JSON gives a JSON response header; any other
 * value gives an octet-stream header.
 */
package dlab.net.gateway.constants;

public class HttpConstants {
	public static final String	KEY_URL_PATTERN						= "urlPattern";
	
	public static final String	KEY_CONNECTION_TIMEOUT				= "connectionTimeout";
	
	public static final String	KEY_SO_TIMEOUT						= "soTimeout";
	public static final String	KEY_TCP_NO_DELAY					= "tcpNoDelay";
	public static final String	KEY_SO_KEEP_ALIVE					= "soKeepAlive";
	public static final String	KEEP_ALIVE_TIMES					= "keepAliveTime";
	
	public static final String	KEY_DEFAULT_MAX_CONNECTIONS_PER_HOST	= "defaultMaxConnectionsPerHost";
	public static final String	KEY_MAX_TOTAL_CONNECTIONS				= "maxConnection";
	
	public static final String	KEY_IDLE_TIMEOUT						= "idleTimeout";
	public static final String	READ_TIME_OUT							= "readTimeout";
	public static final String	KEY_IDLE_CONNECTIONS_CLOSE_INTERVAL		= "idleCloseInterval";
	
	public static final String	KEY_ENCODING						= "encoding";
	/**
	 * The configured value for this key chooses the response Content-Type in both controllers. The
	 * comparison is exact string equality, so a value such as "application/json; charset=UTF-8"
	 * does not match and the response is sent as octet-stream.
	 */
	public static final String	KEY_CONTENT_TYPE					= "contentType";
	
																					
	public static final String	HTTP_HEADER_CONTENT_TYPE			= "Content-Type";
	public static final String	CONTENT_TYPE_PARAM					= "application/x-www-form-urlencoded";
	/**
	 * Also the fallback when a gateway's config has no contentType value, so such a gateway
	 * answers with a JSON Content-Type. This only applies when a config object exists; with a null
	 * config, no Content-Type header is set.
	 */
	public static final String	CONTENT_TYPE_JSON					= "application/json";
	public static final String	CONTENT_TYPE_PLAIN					= "text/plain";
	public static final String	CONTENT_TYPE_HTML					= "text/html";
	public static final String	CONTENT_TYPE_XML					= "text/xml";
	// WML
	public static final String	CONTENT_TYPE_VND_WAP_SL				= "text/vnd.wap.sl";
	public static final String	CONTENT_TYPE_MULTIPART_RELATED		= "multipart/related";
	public static final String	CONTENT_LENGTH						= "Content-Length";
	
	
	// AUTHENTICAION INFORMATION
	public static final String	HTTP_HEADER_AUTHORIZATION			= "Authorization";
	
	
	// TIMEOUT UNIT 
	public static final int		TIME_UNIT_SECOND					= 1;
	/**
	 * The two units differ by a factor of 1000, the number of milliseconds in one second.
	 */
	public static final int		TIME_UNIT_MILLISECOND					= 1000;
	
	
	public static final String	DEFAULT_CONTEXT_PATTERN				= "/{0}";		// system
	public static final String	DEFAULT_HTTP_URL_PATTERN				= "http://{0}:{1}";
	// connection timeout
	public static final int		DEFAULT_CONNECTION_TIMEOUT				= 60;
	// socket timeout
	public static final int		DEFAULT_SO_TIMEOUT					= 60;
	// tcp no delay
	public static final String	DEFAULT_TCP_NO_DELAY				= "false";
	// so keep alive 
	public static final String	DEFAULT_SO_KEEP_ALIVE				= "true";
	
    // default maximum connections per host
    public static final int		DEFAULT_MAX_CONNECTIONS_PER_HOST	= 100;
    // default maximum total connections
    public static final int		DEFAULT_MAX_TOTAL_CONNECTIONS		= 100;
    // default time in seconds by which a connection can be idle before it is closed
    public static final int		DEFAULT_IDLE_TIMEOUT				= 10;
    // default interval at which idle connections are to be monitored and closed
    public static final int		DEFAULT_IDLE_CONNECTIONS_CLOSE_INTERVAL	= 600;  // 1 * 60 * 10 
    // default keepalive times
    public static final int		DEFAULT_KEEP_ALIVE_TIMES			= 100;
    public static final int		DEFAULT_READ_TIME_OUT				= 100;
    
    
    // HTTP METHOD
    public static final String  METHOD_GET                          = "GET";
    public static final String  METHOD_POST                         = "POST";
    public static final String  METHOD_PUT                          = "PUT";
    public static final String  METHOD_DELETE                       = "DELETE";
    public static final String  METHOD_SUBMIT                       = "SUBMIT";
}
