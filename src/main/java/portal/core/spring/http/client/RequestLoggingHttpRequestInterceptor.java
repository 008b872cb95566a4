/*
 * Logs each outgoing HTTP client request at trace level before it proceeds, showing its method,
 * host, path and headers. A non-empty body is decoded as UTF-8 and logged too. Header values are
 * written from a redacted copy of the headers, so the request that is sent is not altered. The
 * constructor fixes the set of header names to redact, and isRedacted compares names against that
 * set case-insensitively.
 */
package portal.core.spring.http.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class RequestLoggingHttpRequestInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(RequestLoggingHttpRequestInterceptor.class);

    /**
     * Each redacted header is shown with this single placeholder value in place of all its values.
     */
    private static final List<String> REDACTED_HEADER_VALUE = List.of("<REDACTED>");

    private final Set<String> redactedHeaderNames;

    /**
     * @param redactedHeaderNames Headers that should not be output. "Authorization" and "Cookie" are always redacted.
     */
    public RequestLoggingHttpRequestInterceptor(String... redactedHeaderNames) {
        // The set collapses duplicates, so also passing "Authorization" makes no difference.
        this.redactedHeaderNames = new HashSet<>(Arrays.asList(redactedHeaderNames));
        this.redactedHeaderNames.add("Authorization");
        this.redactedHeaderNames.add("Cookie");
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
          throws IOException {
        if (logger.isTraceEnabled()) {
            // A null or empty body selects the shorter message without a body.
            if (body == null || body.length == 0) {
                logger.trace("HTTP call {} {}{} with headers: {}", request.getMethod(), request.getURI().getHost(),
                             request.getURI().getPath(), redactHeaders(request.getHeaders()));
            }
            else {
                logger.trace("HTTP call {} {}{} with headers: {} and body: {}", request.getMethod(), request.getURI().getHost(),
                             request.getURI().getPath(), redactHeaders(request.getHeaders()), new String(body, StandardCharsets.UTF_8));
            }
        }
        return execution.execute(request, body);
    }

    public HttpHeaders redactHeaders(HttpHeaders headers) {
        // Builds a new HttpHeaders instance rather than editing the given one. For example, with
        // "X-Api-Key" redacted, a header "x-api-key: abc" appears as "x-api-key: <REDACTED>",
        // while other headers keep their original values.
        HttpHeaders redactedHeaders = new HttpHeaders();
        for (Map.Entry<String, List<String>> entry : headers.headerSet()) {
            redactedHeaders.put(entry.getKey(), isRedacted(entry.getKey()) ? REDACTED_HEADER_VALUE : entry.getValue());
        }
        return redactedHeaders;
    }

    // HTTP header names are case-insensitive
    private boolean isRedacted(String headerName) {
        // The HashSet lookup is case-sensitive, so the names are scanned linearly to get the
        // case-insensitive match.
        return redactedHeaderNames.stream().anyMatch(headerName::equalsIgnoreCase);
    }

}
