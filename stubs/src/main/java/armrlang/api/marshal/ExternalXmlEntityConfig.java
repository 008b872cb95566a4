/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * external XML entity settings of a marshal rule, as far as the XXE rules wizard reads them.
 */
package armrlang.api.marshal;

import armrlang.api.ArmrInteger;
import armrlang.api.ArmrList;
import armrlang.api.ArmrString;

/**
 * Which URIs external entities may be resolved from, and the entity reference limits; a limit
 * that is not set reads -1, unset URIs read as an empty list.
 */
public final class ExternalXmlEntityConfig {

    private final ArmrList<ArmrString> uris;
    private final ArmrInteger referenceLimit;
    private final ArmrInteger referenceExpansionLimit;

    public ExternalXmlEntityConfig(ArmrList<ArmrString> uris, ArmrInteger referenceLimit,
                                   ArmrInteger referenceExpansionLimit) {
        this.uris = uris;
        this.referenceLimit = referenceLimit;
        this.referenceExpansionLimit = referenceExpansionLimit;
    }

    public ArmrList<ArmrString> getUris() {
        return uris;
    }

    public ArmrInteger getReferenceLimit() {
        return referenceLimit;
    }

    public ArmrInteger getReferenceExpansionLimit() {
        return referenceExpansionLimit;
    }
}
