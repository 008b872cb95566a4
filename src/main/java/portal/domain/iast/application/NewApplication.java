package portal.domain.iast.application;

/**
 * What a new application is created from: its name and an optional description.
 */
public record NewApplication(String name, String description) {
}
