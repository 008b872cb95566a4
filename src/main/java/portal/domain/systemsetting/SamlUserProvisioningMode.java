package portal.domain.systemsetting;

/**
 * How SAML sign-in treats accounts: only those set up beforehand, or created from the assertion.
 */
public enum SamlUserProvisioningMode {
    /**
     * Stored by name and read with valueOf, so names must match exactly.
     */
    USERS_PRECONFIGURED,
    USERS_CREATED
}
