/*
 * Querydsl path type for the generic BaseEntity, built from a variable name, an existing path or
 * path metadata; the raw Class casts let the wildcard-typed entity class serve as the path's type.
 */
package portal.domain;

import static com.querydsl.core.types.PathMetadataFactory.forVariable;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.dsl.EntityPathBase;

/**
 * QBaseEntity is a Querydsl query type for BaseEntity
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class QBaseEntity extends EntityPathBase<BaseEntity<?>> {

    private static final long serialVersionUID = 1L;

    // Shared default instance whose query variable is named baseEntity.
    public static final QBaseEntity baseEntity = new QBaseEntity("baseEntity");

    public QBaseEntity(String variable) {
        super((Class) BaseEntity.class, forVariable(variable));
    }

    public QBaseEntity(Path<? extends BaseEntity> path) {
        super((Class) path.getType(), path.getMetadata());
    }

    public QBaseEntity(PathMetadata metadata) {
        super((Class) BaseEntity.class, metadata);
    }
}
