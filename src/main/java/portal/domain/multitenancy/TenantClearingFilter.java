package portal.domain.multitenancy;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Clears the tenant that the sign-in filters set for a request once the request ends, so the
 * server thread takes no tenant into the next request it serves.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
@ConditionalOnProperty(name = "portal.multitenancy.enabled", havingValue = "true")
public class TenantClearingFilter extends OncePerRequestFilter {

    private final MultiTenancyService multiTenancyService;

    public TenantClearingFilter(MultiTenancyService multiTenancyService) {
        this.multiTenancyService = multiTenancyService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        try {
            filterChain.doFilter(request, response);
        } finally {
            multiTenancyService.clearTenant();
        }
    }
}
