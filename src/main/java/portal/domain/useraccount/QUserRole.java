/*
 * Gives Querydsl typed paths for querying UserRole. userRole is the default alias, and id, name,
 * teamRole and editor match the entity's fields; _super carries the BaseEntity paths. The
 * permissions collection has no path in this type. The constructors take a variable name, an
 * existing path or path metadata.
 */
package portal.domain.useraccount;

import static com.querydsl.core.types.PathMetadataFactory.forVariable;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import portal.domain.QBaseEntity;

/**
 * QUserRole is a Querydsl query type for UserRole
 */
public class QUserRole extends EntityPathBase<UserRole> {

    private static final long serialVersionUID = 1873520443L;

    public static final QUserRole userRole = new QUserRole("userRole");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final StringPath name = createString("name");

    public final BooleanPath teamRole = createBoolean("teamRole");

    public final BooleanPath editor = createBoolean("editor");

    public QUserRole(String variable) {
        super(UserRole.class, forVariable(variable));
    }

    public QUserRole(Path<? extends UserRole> path) {
        super(path.getType(), path.getMetadata());
    }

    public QUserRole(PathMetadata metadata) {
        super(UserRole.class, metadata);
    }
}
