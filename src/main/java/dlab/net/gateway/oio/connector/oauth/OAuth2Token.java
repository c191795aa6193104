package dlab.net.gateway.oio.connector.oauth;

/**
 * OAuth2 access token 과 발급시각
 */
public class OAuth2Token {

	/** renew this long before the server-side expiry */
	private static final long EXPIRY_MARGIN_MILLIS = 10_000L;

	private final String accessToken;

	private final long expiresAt;

	/**
	 * @param expiresIn lifetime in seconds; 0 (missing) means the token is refetched on every call
	 */
	public OAuth2Token(String accessToken, int expiresIn) {
		this.accessToken = accessToken;
		this.expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
	}

	public boolean expiredAccessToken() {
		return System.currentTimeMillis() >= expiresAt - EXPIRY_MARGIN_MILLIS;
	}

	public String getAccessToken() {
		return accessToken;
	}

	// the token response's refresh token is not kept: nothing uses it
	public String getRefreshToken() {
		return null;
	}
}
