package portal.domain.application;

/**
 * The database an application uses.
 */
public enum Database {
    /**
     * Jackson reads these by constant name, so renaming one changes what requests must send.
     */
    POSTGRESQL,
    MYSQL,
    ORACLE,
    SQL_SERVER
}
