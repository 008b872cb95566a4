/*
 * Binds settings under elasticsearch.cluster into a record and appends * to either prefix to form
 * an index pattern, e.g. prefix event gives event*; a null prefix yields null*.
 */
package portal.core.config;

import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("elasticsearch.cluster")
public record ElasticsearchProperties(
        Set<String> urls,
        String username,
        String password,
        String idxPrefix,
        String discoveryPrefix) {

    public String getIdxPrefixWithWildcard() {
        return idxPrefix + Constants.Elasticsearch.Common.WILDCARD;
    }

    public String getDiscoveryPrefixWithWildcard() {
        return discoveryPrefix + Constants.Elasticsearch.Common.WILDCARD;
    }
}
