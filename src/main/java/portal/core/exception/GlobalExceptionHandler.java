/*
 * Turns exceptions thrown while handling web requests into HTTP responses: each handler chooses a
 * status and an optional body and passes them to handleAnyException. handleAnyException logs the
 * failure and stamps the response with an error ID, the current time in milliseconds, which
 * appears both in the log line and in a response header so that an ID a client reports can be
 * matched to its log entry. Spring picks the handler whose exception type is closest to the thrown
 * one, so the catch-all Exception handler answers only what no other handler covers.
 */
package portal.core.exception;

import armrlang.java.InvalidArmrAppException;
import armrlang.java.InvalidArmrSyntaxError;

import com.fasterxml.jackson.databind.JsonMappingException;

import io.jsonwebtoken.JwtException;

import jakarta.servlet.http.HttpServletRequest;

import java.net.ConnectException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.ldap.CommunicationException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authorization.AuthorizationDeniedException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.ErrorResponse;
import org.springframework.web.HttpMediaTypeException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingRequestValueException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.resource.NoResourceFoundException;

import portal.core.config.Constants;
import portal.domain.team.TeamMismatchException;

/**
 * Lowest precedence lets any other controller advice with a higher order handle an exception
 * before this one does.
 */
@ControllerAdvice
@Order(Ordered.LOWEST_PRECEDENCE)
public class GlobalExceptionHandler {
    private static final Logger LOG = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Fallback for anything not matched more closely below: a 500 with an empty body, with the
     * detail written only to the error log, stack trace included.
     */
    @ExceptionHandler({Exception.class})
    public ResponseEntity<Object> handleException(Exception e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.INTERNAL_SERVER_ERROR, null);
    }

    /**
     * Shared path for every handler: the status picks the log level, and the same ts value is both
     * logged and returned as the error ID. For example, a ConnectException mapped to 504 is still
     * 5xx, so it is logged at error level with its stack trace.
     */
    protected ResponseEntity<Object> handleAnyException(Exception e, HttpServletRequest request, HttpStatusCode httpStatus, Object responseBody) {
        long ts = System.currentTimeMillis();
        if (httpStatus.is5xxServerError()) {
            logError(e, request, ts);
        } else {
            logNonError(e, request, ts);
        }
        return ResponseEntity
                .status(httpStatus)
                .header(Constants.Http.ERROR_ID_HEADER_NAME, String.valueOf(ts))
                .body(responseBody);
    }

    private void logError(Exception e, HttpServletRequest request, long ts) {
        // There are five placeholders for six arguments, so SLF4J treats the trailing exception as
        // the throwable and prints its stack trace.
        LOG.error("{}({}) by user '{}' from {}({}):", e.getClass().getSimpleName(), ts, request.getRemoteUser(), request.getRemoteHost(), request.getRemoteAddr(), e);
    }

    private void logNonError(Exception e, HttpServletRequest request, long ts) {
        // The message fills the sixth placeholder, so no stack trace is written for non-5xx
        // outcomes.
        LOG.info("{}({}) by user '{}' from {}({}): {}", e.getClass().getSimpleName(), ts, request.getRemoteUser(), request.getRemoteHost(), request.getRemoteAddr(), e.getMessage());
    }

    /**
     * Both types answer 400 with the raw exception message as the body.
     */
    @ExceptionHandler({IllegalArgumentException.class, HttpMessageNotReadableException.class})
    public ResponseEntity<Object> handleHttpMessageNotReadableExceptionIllegalArgumentException(Exception e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, e.getMessage());
    }

    @ExceptionHandler({MethodArgumentNotValidException.class})
    public ResponseEntity<Object> handleMethodArgumentNotValidException(MethodArgumentNotValidException manve, HttpServletRequest request) {
        // Converts each field-level binding error into a ValidationError; object-level errors in
        // the binding result are not included in the list.
        var errors = manve.getBindingResult().getFieldErrors().stream().map(ValidationError::fromFieldError).toList();
        return handleAnyException(manve, request, HttpStatus.BAD_REQUEST, errors);
    }

    @ExceptionHandler(ValidationException.class)
    public ResponseEntity<Object> handleValidationException(ValidationException e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, e.getValidationErrors());
    }

    @ExceptionHandler(JsonMappingException.class)
    public ResponseEntity<Object> handleJsonMappingException(JsonMappingException e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, e.getMessage());
    }

    @ExceptionHandler(InvalidArmrAppException.class)
    public ResponseEntity<Object> handleInvalidARMRAppException(InvalidArmrAppException e, HttpServletRequest request) {
        // Both ARMR parsing failures share one error code, with the parser's message as the
        // detail.
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, new ArmrParsingError(ErrorCode.INVALID_ARMR_FILE, e.getMessage()));
    }

    @ExceptionHandler(InvalidArmrSyntaxError.class)
    public ResponseEntity<Object> handleInvalidArmrSyntaxError(InvalidArmrSyntaxError e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, new ArmrParsingError(ErrorCode.INVALID_ARMR_FILE, e.getMessage()));
    }

    @ExceptionHandler({DuplicatedEntityException.class})
    public ResponseEntity<Object> handleDuplicatedEntityException(DuplicatedEntityException e, HttpServletRequest request) {
        // DuplicatedEntityException and InvalidOperationException supply their own response body.
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, e.getBody());
    }

    @ExceptionHandler({InvalidOperationException.class})
    public ResponseEntity<Object> handleInvalidOperationException(InvalidOperationException e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, e.getBody());
    }

    /**
     * All five authentication failures share a 401 with no body, so the response is identical
     * whichever one occurred.
     */
    @ExceptionHandler({BadCredentialsException.class, JwtException.class, UsernameNotFoundException.class, DisabledException.class, AuthenticationServiceException.class})
    public ResponseEntity<Object> handleUnauthorizedException(Exception e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.UNAUTHORIZED, null);
    }

    @ExceptionHandler({InvalidPasswordException.class})
    public ResponseEntity<Object> handleInvalidPasswordException(InvalidPasswordException e, HttpServletRequest request) {
        // Returns the exception's token together with the PASSWORD_INVALID code alongside the 401.
        return handleAnyException(e, request, HttpStatus.UNAUTHORIZED, new ErrorTokenResponseBody(ErrorCode.PASSWORD_INVALID, e.getToken()));
    }

    @ExceptionHandler({LockedException.class})
    public ResponseEntity<Object> handleAccountLockedException(Exception e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.UNAUTHORIZED, new ErrorResponseBody(ErrorCode.ACCOUNT_LOCKED));
    }

    @ExceptionHandler({CommunicationException.class})
    public ResponseEntity<Object> handleCommunicationException(CommunicationException e, HttpServletRequest request) {
        // An LDAP communication failure is answered with 401, not a 5xx, so it is logged at info
        // level without a stack trace.
        return handleAnyException(e, request, HttpStatus.UNAUTHORIZED, new ErrorResponseBody(ErrorCode.LDAP_SERVER_TIMEOUT));
    }

    @ExceptionHandler({AccessDeniedException.class, AuthorizationDeniedException.class})
    public ResponseEntity<Object> handleAccessDeniedException(Exception e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.FORBIDDEN, new ErrorResponseBody(ErrorCode.ACCESS_DENIED, e.getMessage()));
    }

    @ExceptionHandler({TooManyRecordsException.class})
    public ResponseEntity<Object> handleTooManyRecordsException(TooManyRecordsException e, HttpServletRequest request) {
        // Too many records is reported as 403, carrying the exception's single validation error as
        // the body.
        return handleAnyException(e, request, HttpStatus.FORBIDDEN, e.getValidationError());
    }

    @ExceptionHandler({InvalidInstanceStatusException.class})
    public ResponseEntity<Object> handleInvalidInstanceStatusException(InvalidInstanceStatusException e, HttpServletRequest request) {
        return handleAnyException(e, request, HttpStatus.FORBIDDEN, null);
    }

    @ExceptionHandler({ResourceNotFoundException.class})
    public ResponseEntity<Object> handleResourceNotFoundException(Exception e, HttpServletRequest request) {
        // Covers ResourceNotFoundException and its subclasses, such as NotFoundException, with an
        // empty 404 body.
        return handleAnyException(e, request, HttpStatus.NOT_FOUND, null);
    }

    /**
     * Throwing from an exception handler means this advice does not resolve the exception, leaving
     * it to Spring's other resolvers.
     */
    @ExceptionHandler(value = {NoResourceFoundException.class})
    public final ResponseEntity<Object> handleNoResourceFoundException(Exception ex) throws Exception {
        // Rethrown so the generic handler above does not turn it into a 500.
        throw ex;
    }

    @ExceptionHandler({ConnectException.class})
    public ResponseEntity<Object> handleConnectException(ConnectException e, HttpServletRequest request) {
        // A refused connection becomes a 504 with ES_UNAVAILABLE; being 5xx, it is logged as an
        // error.
        return handleAnyException(e, request, HttpStatus.GATEWAY_TIMEOUT, new ErrorResponseBody(ErrorCode.ES_UNAVAILABLE));
    }

    @ExceptionHandler({InvalidTokenException.class})
    public ResponseEntity<Object> handleInvalidTokenException(InvalidTokenException e, HttpServletRequest request) {
        // The error code is taken from the exception, so different token problems share one 400
        // handler.
        return handleAnyException(e, request, HttpStatus.BAD_REQUEST, new ErrorResponseBody(e.getErrorCode()));
    }

    @ExceptionHandler({HttpMediaTypeException.class, MissingRequestValueException.class})
    public ResponseEntity<Object> handleErrorResponse(ErrorResponse errorResponse, HttpServletRequest request) {
        // The status comes from the exception itself rather than a fixed value, and the body is
        // the detail text of its ProblemDetail. The cast holds because both listed types are
        // exceptions.
        return handleAnyException((Exception) errorResponse, request, errorResponse.getStatusCode(), errorResponse.getBody().getDetail());
    }

    @ExceptionHandler({TeamMismatchException.class})
    public ResponseEntity<Object> handleTeamMismatchException(TeamMismatchException e, HttpServletRequest request) {
        // A team mismatch is answered exactly like an access denial: 403, ACCESS_DENIED and the
        // exception message.
        return handleAnyException(e, request, HttpStatus.FORBIDDEN, new ErrorResponseBody(ErrorCode.ACCESS_DENIED, e.getMessage()));
    }
}
