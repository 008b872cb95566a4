/*
 * Querydsl path type for AuthorityMapping, used to build type-safe predicates over its id, name,
 * type, role and team. The static authorityMapping instance is the default root variable for
 * queries. Every constructor funnels into the last one, which passes the PathInits to the
 * superclass and creates the role and team sub-paths only when those inits mark them as
 * initialized. With the default DIRECT2 setting, these association paths are built ahead of time,
 * so expressions such as authorityMapping.team.id can be used directly.
 */
package portal.core.security.authority.mapping;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import portal.domain.QBaseEntity;
import portal.domain.team.QTeam;
import portal.domain.useraccount.QUserRole;

/**
 * QAuthorityMapping is a Querydsl query type for AuthorityMapping
 */

public class QAuthorityMapping extends EntityPathBase<AuthorityMapping> {

    private static final long serialVersionUID = 1097193591L;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QAuthorityMapping authorityMapping = new QAuthorityMapping("authorityMapping");

    /**
     * Path view of the inherited BaseEntity properties.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final StringPath name = createString("name");

    public final QUserRole role;

    public final QTeam team;

    public final EnumPath<portal.domain.useraccount.AuthenticationType> type = createEnum("type", portal.domain.useraccount.AuthenticationType.class);

    public QAuthorityMapping(String variable) {
        this(AuthorityMapping.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QAuthorityMapping(Path<? extends AuthorityMapping> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QAuthorityMapping(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QAuthorityMapping(PathMetadata metadata, PathInits inits) {
        this(AuthorityMapping.class, metadata, inits);
    }

    public QAuthorityMapping(Class<? extends AuthorityMapping> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // When the inits leave an association uninitialized, its field stays null, and
        // dereferencing it in a query fails.
        this.role = inits.isInitialized("role") ? new QUserRole(forProperty("role")) : null;
        this.team = inits.isInitialized("team") ? new QTeam(forProperty("team")) : null;
    }

}
