/*
 * Describes the properties of the Application entity as typed Querydsl paths, so queries can
 * filter and sort on them with compile-time types. The static instance is the default alias. The
 * constructors build a path from a variable name, from an existing path, or from metadata nested
 * under another path.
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
import com.querydsl.core.types.dsl.SetPath;
import com.querydsl.core.types.dsl.StringPath;

import java.time.ZonedDateTime;

import portal.domain.QBaseEntity;

/**
 * QApplication is a Querydsl query type for Application
 */
public class QApplication extends EntityPathBase<Application> {

    /**
     * Properties mirror the Application entity fields by name, so renaming an entity field needs
     * this type changed too.
     */
    private static final long serialVersionUID = -1392760614L;

    /**
     * Default root alias for queries on Application.
     */
    public static final QApplication application = new QApplication("application");

    /**
     * Gives access to the paths declared for the base entity type, built on this path so that they
     * share its alias.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    /**
     * Typed as ZonedDateTime, so comparisons on this path take ZonedDateTime values.
     */
    public final DateTimePath<ZonedDateTime> creationDate = createDateTime("creationDate", ZonedDateTime.class);

    public final BooleanPath deleted = createBoolean("deleted");

    public final StringPath description = createString("description");

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    /**
     * Each element of the set is navigated through QApplicationKey, for example with keys.any(),
     * to filter applications on a property of one of their keys.
     */
    public final SetPath<ApplicationKey, QApplicationKey> keys = this.<ApplicationKey, QApplicationKey>createSet("keys", ApplicationKey.class, QApplicationKey.class, PathInits.DIRECT2);

    public final StringPath name = createString("name");

    /**
     * The variable becomes the alias in the generated query, as "application" does for the static
     * instance.
     */
    public QApplication(String variable) {
        super(Application.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Reuses the type and metadata of another path, so a path typed to an Application subclass can
     * be queried as a QApplication.
     */
    public QApplication(Path<? extends Application> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Used when Application is reached as a property of another path, whose metadata places it
     * under that parent.
     */
    public QApplication(PathMetadata metadata) {
        super(Application.class, metadata);
    }

}
