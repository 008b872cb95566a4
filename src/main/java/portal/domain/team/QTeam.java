/*
 * Gives Querydsl typed paths for building Team queries. The static team instance serves as the
 * default alias, id and name mirror the entity's fields, and _super exposes the paths that
 * BaseEntity contributes. The three constructors take a variable name, an existing path to copy,
 * or path metadata, such as for nested or joined aliases.
 */
package portal.domain.team;

import static com.querydsl.core.types.PathMetadataFactory.forVariable;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import portal.domain.QBaseEntity;

/**
 * QTeam is a Querydsl query type for Team
 */
public class QTeam extends EntityPathBase<Team> {

    private static final long serialVersionUID = -1543254377L;

    public static final QTeam team = new QTeam("team");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final StringPath name = createString("name");

    public QTeam(String variable) {
        super(Team.class, forVariable(variable));
    }

    public QTeam(Path<? extends Team> path) {
        super(path.getType(), path.getMetadata());
    }

    public QTeam(PathMetadata metadata) {
        super(Team.class, metadata);
    }
}
