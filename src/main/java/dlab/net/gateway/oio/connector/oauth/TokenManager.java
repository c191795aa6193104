/*
 * Keeps one shared map from a client id and secret pair to an OAuth2Token, and looks tokens up by
 * that pair. getInstance hands out the instance created when the class loads, and all state is
 * static, so every caller sees the same map. Each lookup returns null when no token is stored for
 * the pair.
 */
package dlab.net.gateway.oio.connector.oauth;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenManager {
    
    private static final Logger           log     = LoggerFactory.getLogger(TokenManager.class);
    
    private static TokenManager           instance = new TokenManager();
    private static Object                 monitor = new Object();
    private static MultiKeyMap<String, OAuth2Token> tokenMap = new MultiKeyMap<String, OAuth2Token>();
    
    public static TokenManager getInstance() {
        if (instance == null ) {
            synchronized (monitor) {
                instance = new TokenManager();
            }
        }
        
        return instance;
    }

    private TokenManager() {
        this.init();
    }
    
    private void init() {
        if (tokenMap == null) {
            tokenMap = new MultiKeyMap<String, OAuth2Token>();
        }
    }
    
    /**
     * TokenId, TokenSecret을 키값으로 TokenInfo 조회
     * @param appKey
     * @param appSecret
     * @return
     */
    public OAuth2Token getToken(String appKey, String appSecret) {
        // MultiKeyMap matches on both keys together, so the same id with a different secret is a
        // separate entry.
        return tokenMap.get(appKey, appSecret);
    }
    
    /**
     * TokenId, TokenSecret을 키값으로 accessToken 조회
     * @param appKey
     * @param appSecret
     * @return
     */
    public String getTokenStr(String appKey, String appSecret) {
        OAuth2Token token = tokenMap.get(appKey, appSecret);
        if (token != null) {
            return token.getAccessToken();
        }
        return null;
    }
    
    /**
     * TokenId, TokenSecret을 키값으로 refreshToken 조회
     * @param appKey
     * @param appSecret
     * @return
     */
    public String getRefreshTokenStr(String appKey, String appSecret) {
        OAuth2Token token = tokenMap.get(appKey, appSecret);
        if (token != null) {
            return token.getRefreshToken();
        }
        return null;
    }
}
