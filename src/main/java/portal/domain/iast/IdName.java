/*
 * Plain pair of an entity's numeric id and display name.
 */
package portal.domain.iast;

public record IdName(int id, String name) {
}
