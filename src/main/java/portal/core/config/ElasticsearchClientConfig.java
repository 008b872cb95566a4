package portal.core.config;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The low-level REST client of the Elasticsearch cluster that {@link ElasticsearchProperties}
 * names: one host per url, and basic authentication when a username is set. A refused connection
 * surfaces from its calls as a {@link java.net.ConnectException}.
 */
@Configuration
public class ElasticsearchClientConfig {

    @Bean
    public RestClient elasticsearchRestClient(ElasticsearchProperties properties) {
        Set<String> urls = properties.urls();
        // Null, empty or all-blank urls stop startup; blank entries among real ones are skipped
        // below.
        if (urls == null || urls.stream().allMatch(StringUtils::isBlank)) {
            throw new IllegalStateException(Constants.ErrorMessages.ELASTICSEARCH_URL_EMPTY);
        }
        RestClientBuilder builder = RestClient.builder(urls.stream()
                .filter(StringUtils::isNotBlank)
                .map(url -> HttpHost.create(url.trim()))
                .toArray(HttpHost[]::new));

        // An empty username turns authentication off; the password is then ignored.
        if (StringUtils.isNotEmpty(properties.username())) {
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY sends the same credentials to every host in the list.
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(properties.username(), properties.password()));
            builder.setHttpClientConfigCallback(httpClient ->
                    httpClient.setDefaultCredentialsProvider(credentialsProvider));
        }
        return builder.build();
    }
}
