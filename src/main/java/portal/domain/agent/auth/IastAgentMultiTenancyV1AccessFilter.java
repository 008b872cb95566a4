/*
 * Runs once per request to set the tenant in MultiTenancyService from the X-OrgId header before
 * the rest of the filter chain executes. In the finally block the tenant is cleared whether the
 * chain succeeds or throws, so the tenant set here does not outlive the request. An
 * AuthenticationException raised further down the chain becomes a 401 with an empty body instead
 * of propagating.
 */
package portal.domain.agent.auth;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.filter.OncePerRequestFilter;

import portal.domain.multitenancy.MultiTenancyService;

public class IastAgentMultiTenancyV1AccessFilter extends OncePerRequestFilter {
    private static final String ORG_ID_HEADER_NAME = "X-OrgId";

    private final MultiTenancyService multiTenancyService;

    public IastAgentMultiTenancyV1AccessFilter(MultiTenancyService multiTenancyService) {
        this.multiTenancyService = multiTenancyService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        logger.debug("In IastAgentMultiTenancyV1AccessFilter");

        try {
            String orgId = request.getHeader(ORG_ID_HEADER_NAME);

            // A missing header is passed on as an empty tenant id; the request is not rejected here.
            multiTenancyService.setTenantByTenantIdStr(Optional.ofNullable(orgId));

            // Everything downstream, including controllers, runs with the tenant from the header
            // already set.
            filterChain.doFilter(request, response);
        } catch (AuthenticationException ae) {
            logger.debug("Authentication failure", ae);
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            // Closing the output stream commits the 401 response with no body.
            response.getOutputStream().close();
        } finally {
            // Runs after both the normal path and the 401 path, so every request leaves the tenant
            // cleared.
            multiTenancyService.clearTenant();
        }
    }

}
