package portal.core.saml;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.ExceptionMappingAuthenticationFailureHandler;

/**
 * Ends a failed SAML login with a redirect to the UI error page mapped to the failure's exception
 * type (see SamlConfig), after logging the cause the redirect does not show.
 */
public class SamlAuthenticationFailureHandler extends ExceptionMappingAuthenticationFailureHandler {

  private static final Logger logger = LoggerFactory.getLogger(SamlAuthenticationFailureHandler.class);

  @Override
  public void onAuthenticationFailure(
      HttpServletRequest request, HttpServletResponse response, AuthenticationException exception)
      throws IOException, ServletException {
    // Logged at info because the redirect shows only the mapped page, not the cause.
    logger.info("SAML login failed: {}", exception.toString());
    // An exception type without a mapping falls back to the default failure URL, or to a 401 when
    // none is set.
    super.onAuthenticationFailure(request, response, exception);
  }
}
