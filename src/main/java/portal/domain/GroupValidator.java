/*
 * Runs Bean Validation on a target for the chosen groups and turns any violations into one
 * ValidationException. Each error carries the given code, the property path and the constraint's
 * message.
 */
package portal.domain;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.LinkedHashSet;
import java.util.Set;

import portal.core.exception.ErrorCode;
import portal.core.exception.ValidationError;
import portal.core.exception.ValidationException;

/**
 * Bean Validation of an object for the given groups; each violation becomes one validation error.
 */
public final class GroupValidator {

    /**
     * One validator from the default factory, built when the class loads and shared by all calls.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    private GroupValidator() {
    }

    public static void validateFields(Object target, ErrorCode errorCode, Class<?>... groups) {
        // With no groups given, Bean Validation checks the Default group.
        Set<ConstraintViolation<Object>> violations = VALIDATOR.validate(target, groups);
        if (!violations.isEmpty()) {
            // A LinkedHashSet keeps the errors in the order the violations are iterated.
            Set<ValidationError> errors = new LinkedHashSet<>();
            violations.forEach(violation -> errors.add(new ValidationError(errorCode,
                    violation.getPropertyPath().toString(), violation.getMessage())));
            throw new ValidationException(errors);
        }
    }
}
