package portal.domain.login;

import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

import portal.core.config.Constants;
import portal.domain.useraccount.AuthenticationType;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;

/**
 * Finds the user accounts that sign in: by password (login endpoint, actuator HTTP Basic) or by a
 * token the portal issued to them.
 */
@Service
public class UserAccountDetailsService implements UserDetailsService {

    private final UserAccountRepository userAccountRepository;

    public UserAccountDetailsService(UserAccountRepository userAccountRepository) {
        this.userAccountRepository = userAccountRepository;
    }

    /**
     * Only accounts whose password is kept in the database sign in with a password; the
     * password and the enabled flag are checked by the caller.
     */
    @Override
    public UserAccount loadUserByUsername(String username) throws UsernameNotFoundException {
        UserAccount user = load(username);
        // An account of any other type is reported as not found, so a password sign-in fails just
        // as it does for an unknown user.
        if (user.getAuthenticationType() != AuthenticationType.DATABASE) {
            throw new UsernameNotFoundException(String.format(Constants.ErrorMessages.INVALID_AUTH_TYPE, username));
        }
        return user;
    }

    /**
     * The account a token was issued to, if it still exists and is enabled.
     */
    public UserAccount loadEnabledUser(String username) {
        // Unlike loadUserByUsername, this accepts any authentication type, as tokens are issued to
        // SAML users too.
        UserAccount user = load(username);
        if (!user.isEnabled()) {
            throw new DisabledException(String.format(Constants.ErrorMessages.USER_DISABLED, username));
        }
        return user;
    }

    private UserAccount load(String username) {
        // The match ignores case and skips deleted accounts, so a deleted user's name matches
        // nothing.
        return userAccountRepository.findByUsernameIgnoreCaseAndDeletedFalse(username)
                .orElseThrow(() -> new UsernameNotFoundException(
                        String.format(Constants.ErrorMessages.USERNAME_NOT_FOUND, username)));
    }
}
