/*
 * Search criteria where a null or empty search or id set counts as absent; EMPTY sets neither.
 */
package portal.domain.iast.application;

import java.util.Set;

public record ApplicationFilter(String search, Set<Integer> ids) {

	public static ApplicationFilter EMPTY = new ApplicationFilter(null, null);

	public boolean hasSearch() {
		return search != null && !search.isEmpty();
	}

	public boolean hasIds() {
		return ids != null && !ids.isEmpty();
	}

}
