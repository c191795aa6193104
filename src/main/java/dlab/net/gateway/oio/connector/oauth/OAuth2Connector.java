/*
 * Calls an HTTP endpoint with an OAuth2 bearer token, and fetches that token itself from a
 * configured token URL. init reads the token settings from config after the parent's setup.
 * execute fetches a token when none is held or the held one reports expiry, then runs the parent's
 * call. setHttpHeader adds the Authorization header from the held token. The token fetch posts a
 * form body, passes the client id and secret to setHttpTokenHeader, logs the reply, and parses its
 * JSON into an OAuth2Token kept in the oAuth2Token field, so one token is reused across calls on
 * the same connector instance.
 */
package dlab.net.gateway.oio.connector.oauth;

import dlab.core.exception.SysException;
import dlab.core.util.JsonUtil;
import dlab.core.util.NumberUtils;
import dlab.core.util.StringUtil;
import dlab.net.core.context.MessageInstance;
import dlab.net.gateway.oio.connector.http.ApacheHttpSyncConnector;
import dlab.net.log.MessageInstanceLogger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth2Connector extends ApacheHttpSyncConnector {
    private static final Logger log = LoggerFactory.getLogger(OAuth2Connector.class);

    /** oAuth2 config key */
    protected final String KEY_TOKEN_URL           = "tokenUrl";
    protected final String KEY_TOKEN_ID            = "tokenId";
    protected final String KEY_TOKEN_SECRET        = "tokenSecret";
    protected final String KEY_TOKEN_SCOPE         = "tokenScope";
    protected final String KEY_TOKEN_GRANT_TYPE    = "tokenGrantType";
    protected final String KEY_TOKEN_BODY          = "tokenBody";
    protected final String KEY_ACCESS_TOKEN        = "accessToken";
    protected final String KEY_EXPIRES_IN          = "expiresIn";

    /**
     * Token shared by every execute on this instance; null until the first fetch succeeds.
     */
    protected OAuth2Token oAuth2Token;
    protected String oAuth2TokenUrl;
    protected String oAuth2ClientId;
    protected String oAuth2ClientSecret;
    protected String oAuth2Scope;
    protected String oAuth2GrantType;
    /**
     * Extra form fields as key:value pairs separated by |, sent in the token request body.
     */
    protected String oAuth2Body;
    /**
     * Name of the JSON field that holds the access token in the token reply; it defaults to
     * access_token.
     */
    protected String oAuth2AccessToken;
    /**
     * Name of the JSON field that holds the lifetime in the token reply; it defaults to
     * expires_in.
     */
    protected String oAuth2ExpiresIn;
    
    @Override
    public void init() {
        super.init();
        
        if (config != null) {
            oAuth2TokenUrl = config.getValue(KEY_TOKEN_URL);
            oAuth2ClientId = config.getValue(KEY_TOKEN_ID);
            oAuth2ClientSecret = config.getValue(KEY_TOKEN_SECRET);
            oAuth2Scope = config.getValue(KEY_TOKEN_SCOPE);
            oAuth2GrantType = config.getValue(KEY_TOKEN_GRANT_TYPE);
            oAuth2Body = config.getValue(KEY_TOKEN_BODY);
            oAuth2AccessToken = config.getValue(KEY_ACCESS_TOKEN, "access_token");
            oAuth2ExpiresIn = config.getValue(KEY_EXPIRES_IN, "expires_in");
        
            if (log.isInfoEnabled()) {
                log.info("================================================================");
                log.info("  " + this.getClass().getSimpleName() + " Token configuration");
                log.info("================================================================");
                log.info("  TOKEN_URL : " + oAuth2TokenUrl);
                log.info("  TOKEN_ID : " + oAuth2ClientId);
                // the secret itself is never written to the log
                log.info("  TOKEN_SECRET : " + (StringUtil.isNotEmpty(oAuth2ClientSecret) ? "********" : oAuth2ClientSecret));
                log.info("  TOKEN_SCOPE : " + oAuth2Scope);
                log.info("  TOKEN_GRANT_TYPE : " + oAuth2GrantType);
                log.info("  TOKEN_BODY : " + oAuth2Body);
                log.info("  ACCESS_TOKEN : " + oAuth2AccessToken);
                log.info("  EXPIRES_IN : " + oAuth2ExpiresIn);
                log.info("================================================================");
            }
        }
    }

    @Override
    public void execute(MessageInstance instance) throws Exception {
        // A new token is fetched only when none is held or the held one reports expiry; otherwise
        // the cached token is reused.
        if (oAuth2Token == null || oAuth2Token.expiredAccessToken()) {
            oAuth2Token = getOAuth2Token(instance);
        }
        super.execute(instance);
    }

    @Override
    public void setHttpHeader(HttpUriRequestBase requestBase, MessageInstance instance) throws Exception {
        super.setHttpHeader(requestBase, instance);

        // Reads oAuth2Token without a null check, so it relies on execute having set a token
        // first.
        requestBase.setHeader("Authorization", "Bearer " + this.oAuth2Token.getAccessToken());
    }
    
    /**
     * oauth token fetch
     */
    protected OAuth2Token getOAuth2Token(MessageInstance instance)
    {
        CloseableHttpResponse response = null;

        try {
            Map<Object, Object> msgMap = instance.getRequestMap();

            HttpUriRequestBase requestBase = getHttpPost(oAuth2TokenUrl, null);
            List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

            if (StringUtil.isNotEmpty(oAuth2Body)) {
                // The pattern [|] is a character class, so the pipe is matched literally;
                // grant_type:client_credentials|scope:read gives two pairs.
                String[] paramList = oAuth2Body.split("[|]");
                
                for (String param : paramList) {
                    // Splits at the first colon only, so a:b:c gives name a and value b:c. A piece
                    // with no colon makes indexOf return -1 and substring throw, which the catch
                    // below turns into a SysException.
                    postParameters.add(new BasicNameValuePair(param.substring(0, param.indexOf(":")), param.substring(param.indexOf(":") + 1)));
                }
            }
            // With no configured body the list is empty and an empty form is still posted.
            requestBase.setEntity(new UrlEncodedFormEntity(postParameters, Charset.forName(REQUEST_ENCODING)));

            //set timeOut for RequestConfig
            RequestConfig requestConfig = RequestConfig.copy(defaultRequestConfig)
                    .setConnectionRequestTimeout(Timeout.ofSeconds(CONNECT_TIMEOUT))
                    .setConnectTimeout(Timeout.ofSeconds(CONNECT_TIMEOUT))
                    .setResponseTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
                    .build();

            // The default config is copied, so only this request gets the connect and response
            // timeouts, both read as seconds.
            requestBase.setConfig(requestConfig);

            // The Basic credential is the Base64 of id:secret; getBytes uses the platform default
            // charset, and a null id or secret is joined as the text null.
            String basicToken = Base64.getEncoder().encodeToString((oAuth2ClientId + ":" + oAuth2ClientSecret).getBytes());
            setHttpTokenHeader(requestBase, instance, basicToken);

            // Builds the client on demand when the token fetch runs before one exists.
            if (httpClient == null) {
                initHttpClient();
            }

            response = httpClient.execute(requestBase);

            int statusCode = response.getCode();
            HttpEntity entity = response.getEntity();
            byte[] responseBody = EntityUtils.toByteArray(entity);
            
            // The reply is logged before the status check, so failed token replies are recorded
            // too.
            MessageInstanceLogger
            .getInstance()
            .log(instance,
                    msgMap,
                    responseBody,
                    "S",
                    "O",
                    statusCode + "",
                    "-T"
                    );

            // Only 200 is accepted; any other status, including other 2xx codes, fails the fetch.
            if (HttpStatus.SC_OK != statusCode) {
                throw new SysException("oauth token fetch failed! httpStatusCode=[" + statusCode + "]");
            }

            Map<?, ?> resultMap = JsonUtil.getObjectMapper().readValue(responseBody, Map.class);

            // The field names come from the configured oAuth2AccessToken and oAuth2ExpiresIn keys,
            // not from fixed names.
            String accessToken = StringUtil.getString(resultMap.get(oAuth2AccessToken));
            int expiresIn = NumberUtils.getInt(resultMap.get(oAuth2ExpiresIn));

            if (StringUtil.isNull(accessToken)) {
                log.error("oauth token fetch failed! access_token=[" + accessToken + "]");
                throw new SysException("oauth token fetch failed! access_token=[" + accessToken + "]");
            }
            return new OAuth2Token(accessToken, expiresIn);

        } catch (SysException e) {
            // A SysException is rethrown as is so its message is not wrapped again; any other
            // exception is logged and then wrapped.
            throw e;
        } catch (Exception e) {
            log.error("oauth token fetch failed! error: " + e.getClass().getName() + ": " + e.getMessage());
            throw new SysException("oauth token fetch failed!", e);
        } finally {
            // Closes the response on every path; a close failure is dropped so it cannot hide the
            // result or the first exception.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }
}
