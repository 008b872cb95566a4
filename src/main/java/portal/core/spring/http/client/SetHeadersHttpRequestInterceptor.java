/*
 * Adds a fixed set of headers to every outgoing HTTP client request before passing it on. The
 * headers are given once at construction and applied again to each request.
 */
package portal.core.spring.http.client;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class SetHeadersHttpRequestInterceptor implements ClientHttpRequestInterceptor {

    private final HttpHeaders httpHeaders;

    public SetHeadersHttpRequestInterceptor(final HttpHeaders httpHeaders) {
        // Stores the given instance by reference, so changes made to it later affect the requests
        // that follow.
        this.httpHeaders = httpHeaders;
    }

    @Override
    public ClientHttpResponse intercept(
            final HttpRequest request,
            final byte[] body,
            final ClientHttpRequestExecution execution) throws IOException {
        // A header already present on the request under the same name has its values replaced by
        // the configured ones, not added to.
        request.getHeaders().putAll(httpHeaders);
        return execution.execute(request, body);
    }
}
