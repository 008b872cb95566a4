/*
 * Administrative endpoints to create a tenant and to list existing tenants, delegating both to
 * TenantManagementService. The controller exists only when both portal.multitenancy.enabled and
 * spring.flyway.enabled are true. The create body is bean-validated, so the tenant and email
 * fields must be non-blank, while the push policy may be omitted. Create answers 201 with the id
 * the service generates for the new organization.
 */
package portal.domain.multitenancy;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.domain.systemsetting.ArmrPushPolicy;

/**
 * Administrative endpoints for creating and listing tenants
 */
@RestController
@RequestMapping("/admin/api/tenants")
@ConditionalOnProperty(name = {"portal.multitenancy.enabled", "spring.flyway.enabled"}, havingValue = "true")
public class TenantManagementController {

    private static final Logger logger = LoggerFactory.getLogger(TenantManagementController.class);

    private final TenantManagementService tenantManagementService;

    public TenantManagementController(TenantManagementService tenantManagementService) {
        this.tenantManagementService = tenantManagementService;
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public CreateTenantResponse createTenant(@Valid @RequestBody CreateTenantRequest createTenantRequest) {
        logger.info("Create tenant request: {}", createTenantRequest);
        // The returned id is the identifier generated by the service, and it is the only value the
        // caller gets back.
        String organizationId = tenantManagementService.createTenant(
                createTenantRequest.tenant(),
                createTenantRequest.email(),
                createTenantRequest.armrPushPolicy());
        var createTenantResponse = new CreateTenantResponse(organizationId);
        logger.info("Create tenant response: {}", createTenantResponse);
        return createTenantResponse;
    }

    @GetMapping
    public List<TenantDto> getTenants() {
        // Maps each service-level Tenant to the response DTO, whose constructor rounds the
        // creation time down to whole seconds.
        return tenantManagementService.getTenants().stream()
                .map(t -> new TenantDto(t.id(), t.name(), t.creationDate()))
                .toList();
    }

    // armrPushPolicy has no constraint and may be null, and the service wraps it in an Optional.
    private record CreateTenantRequest(@NotBlank String tenant, @NotBlank String email, ArmrPushPolicy armrPushPolicy) {
    }

    private record CreateTenantResponse(String id) {
    }

    private record TenantDto(String id, String name, Instant creationDate) {
        TenantDto {
            // Drops the sub-second part, so a time of 12:30:45.678 is returned as 12:30:45. A null
            // creationDate throws NullPointerException here.
            creationDate = creationDate.truncatedTo(ChronoUnit.SECONDS);
        }
    }

}
