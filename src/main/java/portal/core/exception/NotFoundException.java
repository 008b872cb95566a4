/*
 * Marks a missing record and, as a ResourceNotFoundException, reaches the 404 handler, with its
 * message given directly or formatted from an id.
 */
package portal.core.exception;

import portal.core.config.Constants;

public class NotFoundException extends ResourceNotFoundException {
	private static final long serialVersionUID = 5305834789934540191L;

	public NotFoundException(String message) {
		super(message);
	}
	public NotFoundException(int id) {
		super(String.format(Constants.ErrorMessages.RECORD_NOT_FOUND, id));
	}
}
