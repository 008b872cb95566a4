/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * builder of a marshal rule's external XML entity settings.
 */
package armrlang.java.builder;

import armrlang.api.ArmrInteger;
import armrlang.api.ArmrList;
import armrlang.api.ArmrString;
import armrlang.api.core.ArmrActionType;
import armrlang.api.core.ArmrVersion;
import armrlang.api.marshal.ExternalXmlEntityConfig;

import java.util.List;
import java.util.Objects;

/**
 * Builds an ExternalXmlEntityConfig; what is not set stays unset (no URIs, limits -1). The version
 * and action type the settings are written for are required; this stand-in keeps neither.
 */
public class ArmrExternalXmlEntityConfigBuilder {

    private static final ArmrInteger UNSET = new ArmrInteger(-1);

    private ArmrList<ArmrString> uris = new ArmrList<>(List.of());
    private ArmrInteger referenceLimit = UNSET;
    private ArmrInteger referenceExpansionLimit = UNSET;

    public ArmrExternalXmlEntityConfigBuilder(ArmrVersion version, ArmrActionType actionType) {
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(actionType, "actionType");
    }

    public ArmrExternalXmlEntityConfigBuilder setUris(ArmrList<ArmrString> uris) {
        this.uris = Objects.requireNonNull(uris, "uris");
        return this;
    }

    public ArmrExternalXmlEntityConfigBuilder setReferenceLimit(ArmrInteger referenceLimit) {
        this.referenceLimit = notNegative(referenceLimit, "reference limit");
        return this;
    }

    public ArmrExternalXmlEntityConfigBuilder setReferenceExpansionLimit(ArmrInteger referenceExpansionLimit) {
        this.referenceExpansionLimit = notNegative(referenceExpansionLimit, "reference expansion limit");
        return this;
    }

    public ExternalXmlEntityConfig createArmrObject() {
        return new ExternalXmlEntityConfig(uris, referenceLimit, referenceExpansionLimit);
    }

    private static ArmrInteger notNegative(ArmrInteger value, String what) {
        if (value.longValue() < 0) {
            throw new IllegalArgumentException("The " + what + " cannot be negative: " + value);
        }
        return value;
    }
}
