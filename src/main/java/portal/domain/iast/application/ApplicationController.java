/*
 * REST endpoints for managing applications and their access keys. Each handler hands work to
 * ApplicationService and maps the returned entities to private response records. Request bodies
 * are checked by bean validation, and the local exception handler turns any failures into a 400
 * list of errors. Full key values are returned only when a key is created or regenerated. Every
 * other key read shows the masked form from ApplicationKey.getMaskedKey.
 */
package portal.domain.iast.application;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.config.Constants;
import portal.core.exception.ErrorCode;

@RestController("iastApplicationController")
@RequestMapping(value = "/api/iast/applications", produces = MediaType.APPLICATION_JSON_VALUE)
public class ApplicationController {

	private ApplicationService applicationService;

	public ApplicationController(ApplicationService applicationService) {
		this.applicationService = applicationService;
	}

	/* Applications controllers */
	@GetMapping("/{id}")
	public ApplicationDto getApplication(@PathVariable int id) {
		Application application = this.applicationService.get(id);
		return toApplicationDto(application);
	}

	/**
	 * ApplicationFilter has no binding annotation, so Spring fills its fields from query
	 * parameters, for example ?search=shop&ids=1&ids=2.
	 */
	@GetMapping
	public List<ApplicationDto> getApplications(ApplicationFilter applicationFilter) {
		List<Application> applications = this.applicationService.getByFilter(applicationFilter);
		return applications.stream()
				.map(ApplicationController::toApplicationDto)
				.toList();
	}

	/**
	 * Responds 201 with only the id the service assigned.
	 */
	@PostMapping
	@ResponseStatus(HttpStatus.CREATED)
	public CreateApplicationResponse createApplication(
			@Valid @RequestBody CreateApplicationRequest createApplicationRequest) {
		int newId = this.applicationService.create(toNewApplication(createApplicationRequest));
		return new CreateApplicationResponse(newId);
	}

	/**
	 * Fields left null in the body reach the service as absent values, and the update step keeps
	 * the stored values for those fields.
	 */
	@PutMapping("/{id}")
	public void updateApplication(
			@PathVariable int id,
			@Valid @RequestBody UpdateApplicationRequest updateApplicationRequest) {
		this.applicationService.update(id, toApplicationUpdate(updateApplicationRequest));
	}

	@DeleteMapping("/{id}")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteApplication(@PathVariable int id) {
		this.applicationService.delete(id);
	}

	/* Application key controllers */
	@GetMapping("/{id}/keys/{keyId}")
	public ApplicationKeyDto getApplicationKey(@PathVariable int id, @PathVariable int keyId) {
		ApplicationKey applicationKey = this.applicationService.getKey(id, keyId);
		return toApplicationKeyDto(applicationKey);
	}

	/**
	 * The service decides which keys are listed; each one goes through toApplicationKeyDto, so
	 * only masked values leave this endpoint.
	 */
	@GetMapping("/{id}/keys")
	public List<ApplicationKeyDto> getApplicationKeys(@PathVariable int id) {
		List<ApplicationKey> applicationKeys = this.applicationService.getKeys(id);
		return applicationKeys.stream()
				.map(ApplicationController::toApplicationKeyDto)
				.toList();
	}

	/**
	 * This response is the one place where a new key's full value is sent; later reads expose only
	 * the masked form.
	 */
	@PostMapping("/{id}/keys")
	@ResponseStatus(HttpStatus.CREATED)
	public CreateApplicationKeyResponse createApplicationKey(
			@PathVariable int id,
			@Valid @RequestBody CreateApplicationKeyRequest createApplicationKeyRequest) {
		ApplicationKey applicationKey = this.applicationService.createKey(id, createApplicationKeyRequest.name());
		return new CreateApplicationKeyResponse(
				applicationKey.getId(),
				applicationKey.getKey(),
				applicationKey.getCreationDate());
	}

	/**
	 * The request carries only the enabled flag; the key's name and value cannot be changed
	 * through this endpoint.
	 */
	@PutMapping("/{id}/keys/{keyId}")
	public void updateApplicationKey(
			@PathVariable int id,
			@PathVariable int keyId,
			@Valid @RequestBody UpdateApplicationKeyRequest updateApplicationKeyRequest) {
		this.applicationService.updateKey(id, keyId, updateApplicationKeyRequest.enabled());
	}

	/**
	 * Returns the replacement value in full, the same way key creation does.
	 */
	@PostMapping("/{id}/keys/{keyId}/regenerate")
	public RegenerateApplicationKeyResponse regenerateApplicationKey(
			@PathVariable int id,
			@PathVariable int keyId) {
		String newKey = this.applicationService.regenerateKey(id, keyId);
		return new RegenerateApplicationKeyResponse(newKey);
	}

	@DeleteMapping("/{id}/keys/{keyId}")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteApplicationKey(@PathVariable int id, @PathVariable int keyId) {
		this.applicationService.deleteKey(id, keyId);
	}

	private static ApplicationDto toApplicationDto(Application application) {
		return new ApplicationDto(
				application.getId(),
				application.getName(),
				application.getDescription(),
				application.getCreationDate());
	}

	private static NewApplication toNewApplication(CreateApplicationRequest createApplicationRequest) {
		return new NewApplication(
				createApplicationRequest.name(),
				createApplicationRequest.description());
	}

	private static ApplicationUpdate toApplicationUpdate(UpdateApplicationRequest updateApplicationRequest) {
		return new ApplicationUpdate(
				updateApplicationRequest.name(),
				updateApplicationRequest.description());
	}

	/**
	 * Uses getMaskedKey in place of getKey, so this mapping never carries the full secret.
	 */
	private static ApplicationKeyDto toApplicationKeyDto(ApplicationKey applicationKey) {
		return new ApplicationKeyDto(
				applicationKey.getId(),
				applicationKey.getName(),
				applicationKey.getMaskedKey(),
				applicationKey.isEnabled(),
				applicationKey.getCreationDate());
	}

	/**
	 * Declared inside this controller, so it handles validation failures only for these endpoints;
	 * each field error becomes one ValidationError, with the field name placed in the
	 * expectedValue slot.
	 */
	@ExceptionHandler(MethodArgumentNotValidException.class)
	public ResponseEntity<Object> handleException(MethodArgumentNotValidException exception) {
		var errors = exception.getBindingResult().getFieldErrors()
				.stream()
				.map(fe -> new ValidationError(errorCode(fe.getCode()), fe.getField(), fe.getDefaultMessage()))
				.toList();
		return ResponseEntity.badRequest().body(errors);
	}

	/**
	 * Maps constraint names to error codes, for example NotBlank or NotNull to MANDATORY_FIELD and
	 * Size to FIELD_FORMAT; a null code also maps to FIELD_FORMAT.
	 */
	private ErrorCode errorCode(String fieldErrorCode) {
		if (fieldErrorCode == null) {
			return ErrorCode.FIELD_FORMAT;
		}
		return switch (fieldErrorCode) {
			case "NotBlank", "NotNull" -> ErrorCode.MANDATORY_FIELD;
			default -> ErrorCode.FIELD_FORMAT;
		};
	}

	private record CreateApplicationRequest(
			@NotBlank @Size(max = 128) String name,
			String description) {
	}

	private record CreateApplicationResponse(int id) {
	}

	/**
	 * Unlike the create request, name has no NotBlank, so it may be omitted; only its length is
	 * checked.
	 */
	private record UpdateApplicationRequest(
			@Size(max = 128) String name,
			String description) {
	}

	private record CreateApplicationKeyRequest(
			@NotBlank @Size(max = 128) String name) {
	}

	private record CreateApplicationKeyResponse(
			int id,
			String key,
			@JsonFormat(pattern = Constants.UI_DATE_TIME_PATTERN) ZonedDateTime creationDate) {
	}

	private record UpdateApplicationKeyRequest(
			boolean enabled) {
	}

	private record RegenerateApplicationKeyResponse(String key) {
	}

	/**
	 * NON_NULL drops a null description from the JSON; the primitive id is always written.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private record ApplicationDto(
			int id,
			String name,
			String description,
			@JsonFormat(pattern = Constants.UI_DATE_TIME_PATTERN) ZonedDateTime creationDate) {
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private record ApplicationKeyDto(
			int id,
			String name,
			String maskedKey,
			boolean enabled,
			@JsonFormat(pattern = Constants.UI_DATE_TIME_PATTERN) ZonedDateTime creationDate) {
	}

	private record ValidationError(ErrorCode errorCode, Object expectedValue, String message) {
	}
}
