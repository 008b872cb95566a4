/*
 * Builds the `RestTemplate` used to call the Tenable API. Relative request URIs are resolved
 * against a configured base URL, and a JSON converter that also accepts `application/octet-stream`
 * is appended. Three interceptors run in registration order on each request: fixed default headers
 * (Accept and a `User-Agent` naming the tenancy mode and build version), timing logs, and request
 * logs.
 */
package portal.core.config;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

import portal.core.spring.http.client.PerformanceLoggingHttpRequestInterceptor;
import portal.core.spring.http.client.RequestLoggingHttpRequestInterceptor;
import portal.core.spring.http.client.SetHeadersHttpRequestInterceptor;
import portal.domain.multitenancy.MultiTenancyService;

@Configuration
public class TenableApiClientConfig {

    /**
     * First placeholder: "Portal" or "Dedicated". Second placeholder: the build version.
     */
    private static final String USER_AGENT_PATTERN = "Integration/1.0 (Examplecorp; %s; Build/%s)";

    /**
     * No default is given, so startup fails if the property is missing.
     */
    @Value("${portal.integration.tenable.api.base_url}")
    private String tenableApiBase;

    @Bean
    public RestTemplate tenableApiClient(final BuildProperties buildProperties, MultiTenancyService multiTenancyService) {

        final RestTemplate restTemplate = new RestTemplate();
        // A path such as "/scans" is resolved against this base URL.
        restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(tenableApiBase));
        // Appended after the built-in converters, so they are tried first; this one lets
        // octet-stream bodies be read as JSON.
        restTemplate.getMessageConverters().add(octetStreamAsJsonConverter());

        // The live interceptor list is returned, so adding to it registers each interceptor.
        // Headers are set first, so both loggers see them.
        final List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
        interceptors.add(new SetHeadersHttpRequestInterceptor(
                defaultHeaders(
                        multiTenancyService.isMultiTenantMode(),
                        buildProperties.getVersion())));
        interceptors.add(new PerformanceLoggingHttpRequestInterceptor());
        interceptors.add(new RequestLoggingHttpRequestInterceptor("X-ApiKeys"));

        return restTemplate;

    }

    /**
     * Built once when the bean is created, so a later change of tenancy mode or version is not
     * reflected.
     */
    private static HttpHeaders defaultHeaders(boolean isMultiTenantMode, String version) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(List.of(MediaType.APPLICATION_JSON));
        httpHeaders.set("User-Agent", String.format(
                USER_AGENT_PATTERN,
                (isMultiTenantMode) ? "Portal" : "Dedicated",
                version));
        return httpHeaders;
    }

    private HttpMessageConverter octetStreamAsJsonConverter() {
        final MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        converter.setSupportedMediaTypes(Arrays.asList(MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM));
        return converter;
    }

}
