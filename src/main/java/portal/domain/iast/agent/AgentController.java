/*
 * Ingests security events posted by an agent that has logged in with an application key. The
 * plain-text body holds one CEF event per line. Each line is parsed on its own through
 * CefEvent.parseSafe. The whole parsed list goes to VulnerabilityService together with the calling
 * key, which ties every occurrence to that application.
 */
package portal.domain.iast.agent;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import portal.domain.iast.application.ApplicationKey;
import portal.domain.iast.cef.CefEvent;
import portal.domain.iast.vulnerability.VulnerabilityService;

@RestController("iastAgentController")
@RequestMapping("/api/iast/v1")
public class AgentController {

	private static final Logger logger = LoggerFactory.getLogger(AgentController.class);
	private static final String LINE_SEPARATOR = "\\R";

	private VulnerabilityService vulnerabilityService;

	public AgentController(VulnerabilityService vulnerabilityService) {
		this.vulnerabilityService = vulnerabilityService;
	}

	@PostMapping(value = "/events", consumes = MediaType.TEXT_PLAIN_VALUE)
	public void events(
			@AuthenticationPrincipal ApplicationKey applicationKey,
			@RequestBody(required = false) String cefEventsRequest) {
		// The body is optional, so a request without one arrives here as null; it is logged and
		// answered with an empty success, and nothing is stored.
		if (cefEventsRequest == null) {
			logger.info("Empty body from application: {}, key: {}", applicationKey.getApplication(), applicationKey);
			return;
		}
		// Splits on any line ending (LF, CRLF or CR), whatever the server's own line separator.
		String[] lines = cefEventsRequest.split(LINE_SEPARATOR);
		// String.split drops trailing empty strings, but blank lines between events still reach
		// parseSafe as empty input.
		List<CefEvent> cefEvents = Arrays.stream(lines)
				.map(s -> CefEvent.parseSafe(s))
				.toList();
		vulnerabilityService.addVulnerabilityOccurrences(applicationKey, cefEvents);
	}

}
