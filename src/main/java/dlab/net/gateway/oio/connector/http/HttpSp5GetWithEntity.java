/*
 * Declares a GET request type built on HttpClient 5's HttpUriRequestBase that can carry a request
 * entity; the String constructor parses with URI.create.
 */
package dlab.net.gateway.oio.connector.http;

import java.net.URI;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;

public class HttpSp5GetWithEntity
        extends HttpUriRequestBase {

    private static final long serialVersionUID = 1L;
    public final static String METHOD_NAME = "GET";

    public HttpSp5GetWithEntity(final URI uri) {
        super(METHOD_NAME, uri);
    }


    public HttpSp5GetWithEntity(final String uri) {
        this(URI.create(uri));
    }

}
