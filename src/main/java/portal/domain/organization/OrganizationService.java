package portal.domain.organization;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import portal.domain.email.EmailService;
import portal.domain.multitenancy.TenantIdentifierResolver;
import portal.domain.systemsetting.ArmrPushPolicy;
import portal.domain.systemsetting.SystemSettingCode;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.AuthenticationType;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;
import portal.domain.useraccount.UserRole;
import portal.domain.useraccount.UserRoleRepository;

/**
 * Sets up a new organization inside its own tenant schema, which the caller has made the current
 * tenant: its first user, its settings, and the onboarding mail to that user.
 */
@Service
public class OrganizationService {

    private static final Logger LOG = LoggerFactory.getLogger(OrganizationService.class);

    /**
     * The name the migrations give the role that holds every permission.
     */
    static final String ADMINISTRATOR_ROLE = "Administrator";

    private final UserAccountRepository userAccountRepository;
    private final UserRoleRepository userRoleRepository;
    private final SystemSettingService systemSettingService;
    private final EmailService emailService;
    private final TenantIdentifierResolver tenantIdentifierResolver;

    public OrganizationService(UserAccountRepository userAccountRepository, UserRoleRepository userRoleRepository,
                               SystemSettingService systemSettingService, EmailService emailService,
                               TenantIdentifierResolver tenantIdentifierResolver) {
        this.userAccountRepository = userAccountRepository;
        this.userRoleRepository = userRoleRepository;
        this.systemSettingService = systemSettingService;
        this.emailService = emailService;
        this.tenantIdentifierResolver = tenantIdentifierResolver;
    }

    /**
     * Runs in a transaction of its own, so its session opens on the tenant set by the caller.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void create(String organizationName, String email, Optional<ArmrPushPolicy> armrPushPolicy) {
        String organizationId = tenantIdentifierResolver.resolveCurrentTenantIdentifier();
        LOG.info("Creating organization '{}' in {}", organizationName, organizationId);

        UserRole administrator = userRoleRepository.findAll().stream()
                .filter(role -> ADMINISTRATOR_ROLE.equals(role.getName()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No administrator role in " + organizationId));
        UserAccount user = new UserAccount();
        user.setUsername(email);
        user.setEmail(email);
        user.setRole(administrator);
        user.setAuthenticationType(AuthenticationType.DATABASE);
        // The user chooses a password through the onboarding link, which carries this token.
        user.setResetPasswordToken(UUID.randomUUID().toString());
        userAccountRepository.save(user);

        armrPushPolicy.ifPresent(policy -> systemSettingService.setValue(SystemSettingCode.ARMR_PUSH_POLICY,
                policy.name()));

        emailService.sendOnboardingEmail(user, organizationId);
    }
}
