package portal.domain.useraccount;

/**
 * Where a user account's credentials are checked.
 */
public enum AuthenticationType {
    DATABASE,
    LDAP,
    /**
     * SAML sign-in creates accounts with this type.
     */
    SAML
}
