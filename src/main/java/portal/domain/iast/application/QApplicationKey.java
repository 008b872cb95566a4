/*
 * Querydsl query type for ApplicationKey, giving a typed path for each property so that queries
 * such as applicationKey.enabled.isTrue() can be built. The path to the owning application is
 * created only when the PathInits passed to the constructor mark it as initialised; the default
 * INITS of DIRECT2 does so. Every constructor funnels into the last one, which sets up these
 * paths.
 */
package portal.domain.iast.application;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import java.time.ZonedDateTime;

import portal.domain.QBaseEntity;

/**
 * QApplicationKey is a Querydsl query type for ApplicationKey
 */
public class QApplicationKey extends EntityPathBase<ApplicationKey> {

    private static final long serialVersionUID = 1805967258L;

    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Default instance, with "applicationKey" as its query variable alias.
     */
    public static final QApplicationKey applicationKey = new QApplicationKey("applicationKey");

    /**
     * Gives access to the paths of properties inherited from the base entity.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final QApplication application;

    public final DateTimePath<ZonedDateTime> creationDate = createDateTime("creationDate", ZonedDateTime.class);

    public final BooleanPath deleted = createBoolean("deleted");

    public final BooleanPath enabled = createBoolean("enabled");

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final StringPath key = createString("key");

    public final StringPath name = createString("name");

    public QApplicationKey(String variable) {
        this(ApplicationKey.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QApplicationKey(Path<? extends ApplicationKey> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QApplicationKey(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QApplicationKey(PathMetadata metadata, PathInits inits) {
        this(ApplicationKey.class, metadata, inits);
    }

    public QApplicationKey(Class<? extends ApplicationKey> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // This stays null when the inits exclude "application", so chaining through it would throw
        // NullPointerException.
        this.application = inits.isInitialized("application") ? new QApplication(forProperty("application")) : null;
    }

}
