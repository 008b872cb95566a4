/*
 * Measures the wall-clock time of each outgoing HTTP client call and logs it at trace level with
 * the target host and path. The log line sits in a finally block, so a call that throws is timed
 * and logged as well, and the exception still propagates.
 */
package portal.core.spring.http.client;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class PerformanceLoggingHttpRequestInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(PerformanceLoggingHttpRequestInterceptor.class);

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
          throws IOException {
        Instant start = Instant.now();
        try {
            return execution.execute(request, body);
        }
        finally {
            // The end time is read only when trace logging is on. The query string is not logged
            // because only the URI path is used.
            if (logger.isTraceEnabled()) {
                Instant finish = Instant.now();
                long timeElapsed = Duration.between(start, finish).toMillis();
                logger.trace("HTTP call to {}{} took {}ms", request.getURI().getHost(), request.getURI().getPath(), timeElapsed);
            }
        }
    }
}
