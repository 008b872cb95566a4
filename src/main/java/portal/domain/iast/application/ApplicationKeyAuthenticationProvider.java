/*
 * Checks agent logins that arrive as a username and password pair. The username must be the
 * numeric application id and the password the key value. On success it swaps the input for an
 * ApplicationKeyAuthenicationToken whose principal is the key.
 */
package portal.domain.iast.application;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

import portal.core.exception.NotFoundException;

@Component
public class ApplicationKeyAuthenticationProvider implements AuthenticationProvider {

	private final ApplicationService applicationService;

	public ApplicationKeyAuthenticationProvider(ApplicationService applicationService) {
		this.applicationService = applicationService;
	}

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		// The cast holds because supports() accepts only this token type and its subclasses.
		UsernamePasswordAuthenticationToken usernamePasswordToken = (UsernamePasswordAuthenticationToken) authentication;
		int applicationId;
		try {
			// A username such as "abc" fails to parse and is rejected before any lookup.
			applicationId = Integer.parseInt(usernamePasswordToken.getName());
		} catch (NumberFormatException nfe) {
			throw new BadCredentialsException("Invalid applicationId: " + usernamePasswordToken.getName());
		}

		String keyValue = usernamePasswordToken.getCredentials().toString();
		ApplicationKey applicationKey;
		try {
			applicationKey = this.applicationService.getKeyByValue(applicationId, keyValue);
		} catch (NotFoundException nfe) {
			throw new BadCredentialsException("Invalid applicationId / accessKey combination");
		} catch (Exception e) {
			throw new BadCredentialsException("Unable to get application key from database - bad tenant id?", e);
		}
		// A key that was found but is disabled is refused; deleted keys are disabled too, so they
		// also fail here.
		if (!applicationKey.isEnabled()) {
			throw new BadCredentialsException("Invalid accessKey");
		}
		return new ApplicationKeyAuthenicationToken(applicationKey);
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Accepts UsernamePasswordAuthenticationToken or any of its subclasses, matching the cast
		// above.
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}
}
