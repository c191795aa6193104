/*
 * Sends SOAP requests through the parent HTTP connector, adding a SOAPAction header and treating
 * every HTTP status as a normal reply. The header value is read from the request map under
 * _$$soapAction. The status override only logs the status with the tracking number from the
 * request context, so fault replies reach the caller as the response body.
 */
package dlab.net.gateway.oio.connector.soap;

import dlab.core.context.Context;
import dlab.core.util.MapUtil;
import dlab.net.core.context.MessageInstance;
import dlab.net.gateway.oio.connector.http.ApacheHttpSyncConnector;

import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientSoapConnector extends ApacheHttpSyncConnector {

    private static final Logger log = LoggerFactory.getLogger(HttpClientSoapConnector.class);
    
    @Override
    public void setHttpHeader(HttpUriRequestBase requestBase, MessageInstance ctx)
            throws Exception {

        super.setHttpHeader(requestBase, ctx);
        
        Map<?, ?> map = ctx.getRequestMap();
        // The cast fails with ClassCastException if the entry is not a String.
        String soapAction = (String) map.get("_$$soapAction");

        requestBase.setHeader("SOAPAction", soapAction);
    }

    /**
     * Exception을 발생시키지 않음 Fault Message에도 응답 메시지를 Body로 보내준다.
     */
    @Override
    protected void checkHttpStatus(MessageInstance ctx,
            int statusCode,
            HttpEntity responseEntity) {

        if (log.isInfoEnabled()) {
            String trackingNo = null;

            Context context = MapUtil.getContext(ctx.getRequestMap());
            if (context != null) {
                trackingNo = context.getTrackingNo();
            }

            log.info("{}|Response Http Status=[{}]", trackingNo, statusCode);
        }
    }
}
