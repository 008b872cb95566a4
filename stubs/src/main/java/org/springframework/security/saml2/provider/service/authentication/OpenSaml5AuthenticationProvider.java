/*
 * Stand-in for org.springframework.security.saml2.provider.service.authentication.
 * OpenSaml5AuthenticationProvider of Spring Security's spring-security-saml2-service-provider module
 * (which needs OpenSAML 5, not served here). It stands in for a sign-in service, not for its
 * security: the posted Response is read as plain XML with the JDK's DOM parser, signatures and
 * encryption are not supported, unsigned responses are accepted.
 */
package org.springframework.security.saml2.provider.service.authentication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Authenticates a posted SAML 2.0 Response: reads its status, issuer and InResponseTo, runs the
 * response validator, then the assertion elements decrypter, then the assertion validator (by
 * default a check of the assertion's subject confirmations), and answers a
 * {@link Saml2AssertionAuthentication} for the assertion's NameID.
 */
public final class OpenSaml5AuthenticationProvider implements AuthenticationProvider {

    private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String STATUS_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

    private static final String MALFORMED_RESPONSE_DATA = "malformed_response_data";
    private static final String INVALID_RESPONSE = "invalid_response";
    private static final String INVALID_ISSUER = "invalid_issuer";
    private static final String INVALID_IN_RESPONSE_TO = "invalid_in_response_to";
    private static final String INVALID_ASSERTION = "invalid_assertion";
    private static final String SUBJECT_NOT_FOUND = "subject_not_found";

    private Converter<ResponseToken, Saml2ResponseValidatorResult> responseValidator = ResponseValidator.withDefaults();
    /**
     * The default here does nothing, whereas Spring Security's default assertion elements
     * decrypter decrypts the assertion's encrypted elements with the relying party's decryption
     * credentials.
     */
    private Consumer<AssertionToken> assertionElementsDecrypter = token -> {
    };
    private Converter<AssertionToken, Saml2ResponseValidatorResult> assertionValidator = AssertionValidator.withDefaults();

    public void setResponseValidator(Converter<ResponseToken, Saml2ResponseValidatorResult> responseValidator) {
        this.responseValidator = responseValidator;
    }

    public void setAssertionElementsDecrypter(Consumer<AssertionToken> assertionElementsDecrypter) {
        this.assertionElementsDecrypter = assertionElementsDecrypter;
    }

    public void setAssertionValidator(Converter<AssertionToken, Saml2ResponseValidatorResult> assertionValidator) {
        this.assertionValidator = assertionValidator;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        Saml2AuthenticationToken token = (Saml2AuthenticationToken) authentication;
        Response response = Response.parse(token.getSaml2Response());
        Saml2ResponseValidatorResult result = responseValidator.convert(new ResponseToken(response, token));
        if (result.hasErrors()) {
            List<String> descriptions = result.getErrors().stream().map(Saml2Error::getDescription).toList();
            String code = result.getErrors().iterator().next().getErrorCode();
            throw new Saml2AuthenticationException(new Saml2Error(code, String.join("; ", descriptions)));
        }
        XmlAssertion assertion = response.assertion;
        if (assertion == null) {
            throw failure(INVALID_ASSERTION, "The response holds no assertion");
        }
        assertionElementsDecrypter.accept(new AssertionToken(assertion));
        Saml2ResponseValidatorResult assertionResult = assertionValidator.convert(new AssertionToken(assertion));
        if (assertionResult.hasErrors()) {
            throw new Saml2AuthenticationException(assertionResult.getErrors().iterator().next());
        }
        if (assertion.nameId == null || assertion.nameId.isBlank()) {
            throw failure(SUBJECT_NOT_FOUND, "The assertion has no NameID");
        }
        // No authorities are granted here, whereas Spring Security's default response
        // authentication converter grants ROLE_USER.
        return new Saml2AssertionAuthentication(new NameIdPrincipal(assertion.nameId),
                new AttributesAccessor(assertion.attributes), Collections.emptyList());
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return Saml2AuthenticationToken.class.isAssignableFrom(authentication);
    }

    private static Saml2AuthenticationException failure(String code, String description) {
        return new Saml2AuthenticationException(new Saml2Error(code, description));
    }

    /**
     * The response under validation, with the authentication request it came in.
     */
    public static class ResponseToken {

        /**
         * These fields have no getters in this stub, unlike Spring Security's ResponseToken, which
         * offers getResponse() and getToken(), so a custom response validator here cannot read the
         * response or the token.
         */
        private final Response response;
        private final Saml2AuthenticationToken token;

        ResponseToken(Response response, Saml2AuthenticationToken token) {
            this.response = response;
            this.token = token;
        }
    }

    /**
     * The assertion given to the assertion elements decrypter.
     */
    public static class AssertionToken {

        private final Assertion assertion;

        AssertionToken(Assertion assertion) {
            this.assertion = assertion;
        }

        public Assertion getAssertion() {
            return assertion;
        }
    }

    /**
     * The default response checks: status Success, issuer equal to the asserting party's entity id,
     * and no InResponseTo (this service provider sends no authentication requests).
     */
    public static final class ResponseValidator implements Converter<ResponseToken, Saml2ResponseValidatorResult> {

        private ResponseValidator() {
        }

        public static ResponseValidator withDefaults() {
            return new ResponseValidator();
        }

        /**
         * Spring Security's default response validator also checks the Destination attribute
         * against the assertion consumer service location. This stub does not. It also fails on
         * any InResponseTo, where Spring Security compares it with the saved authentication
         * request.
         */
        @Override
        public Saml2ResponseValidatorResult convert(ResponseToken responseToken) {
            Response response = responseToken.response;
            List<Saml2Error> errors = new ArrayList<>();
            if (!STATUS_SUCCESS.equals(response.statusCode)) {
                errors.add(new Saml2Error(INVALID_RESPONSE, "Invalid status [" + response.statusCode + "]"));
            }
            String expectedIssuer = responseToken.token.getRelyingPartyRegistration().getAssertingPartyMetadata().getEntityId();
            String issuer = response.issuer != null || response.assertion == null ? response.issuer : response.assertion.issuer;
            if (!expectedIssuer.equals(issuer)) {
                errors.add(new Saml2Error(INVALID_ISSUER, "Invalid issuer [" + issuer + "], expected [" + expectedIssuer + "]"));
            }
            if (response.inResponseTo != null) {
                errors.add(new Saml2Error(INVALID_IN_RESPONSE_TO, "The InResponseTo attribute [" + response.inResponseTo
                        + "] does not match the ID of any authentication request sent"));
            }
            return errors.isEmpty() ? Saml2ResponseValidatorResult.success() : Saml2ResponseValidatorResult.failure(errors);
        }
    }

    /**
     * The default assertion check: no subject confirmation keeps an InResponseTo, since no
     * authentication request was sent.
     */
    public static final class AssertionValidator implements Converter<AssertionToken, Saml2ResponseValidatorResult> {

        private AssertionValidator() {
        }

        public static AssertionValidator withDefaults() {
            return new AssertionValidator();
        }

        /**
         * Only InResponseTo is checked here. Spring Security's default assertion validator also
         * checks the conditions, such as validity times and audience, and each subject
         * confirmation's recipient and time limits.
         */
        @Override
        public Saml2ResponseValidatorResult convert(AssertionToken assertionToken) {
            Subject subject = assertionToken.assertion.getSubject();
            for (SubjectConfirmation confirmation : subject == null ? List.<SubjectConfirmation>of() : subject.getSubjectConfirmations()) {
                SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
                if (data != null && data.getInResponseTo() != null) {
                    return Saml2ResponseValidatorResult.failure(List.of(new Saml2Error(INVALID_IN_RESPONSE_TO, "The InResponseTo attribute ["
                            + data.getInResponseTo() + "] does not match the ID of any authentication request sent")));
                }
            }
            return Saml2ResponseValidatorResult.success();
        }
    }

    /**
     * What is read from a samlp:Response element.
     */
    private static final class Response {

        private String issuer;
        private String statusCode;
        private String inResponseTo;
        private XmlAssertion assertion;

        static Response parse(String xml) {
            Element root;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                builder.setErrorHandler(new DefaultHandler());
                root = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            } catch (ParserConfigurationException | SAXException | IOException ex) {
                throw failure(MALFORMED_RESPONSE_DATA, "Unreadable SAML response: " + ex.getMessage());
            }
            if (!PROTOCOL_NS.equals(root.getNamespaceURI()) || !"Response".equals(root.getLocalName())) {
                throw failure(MALFORMED_RESPONSE_DATA, "The SAML message is not a Response");
            }
            Response response = new Response();
            response.issuer = text(child(root, ASSERTION_NS, "Issuer"));
            Element statusCode = child(child(root, PROTOCOL_NS, "Status"), PROTOCOL_NS, "StatusCode");
            response.statusCode = statusCode == null ? null : statusCode.getAttribute("Value");
            response.inResponseTo = root.hasAttribute("InResponseTo") ? root.getAttribute("InResponseTo") : null;
            // Only the first Assertion child is read; Spring Security processes every assertion in
            // the response, encrypted ones included.
            Element assertion = child(root, ASSERTION_NS, "Assertion");
            response.assertion = assertion == null ? null : new XmlAssertion(assertion);
            return response;
        }
    }

    private static final class XmlAssertion implements Assertion {

        private final String issuer;
        private final String nameId;
        private final Map<String, List<Object>> attributes = new LinkedHashMap<>();
        private final XmlSubject subject;

        XmlAssertion(Element element) {
            issuer = text(child(element, ASSERTION_NS, "Issuer"));
            Element subjectElement = child(element, ASSERTION_NS, "Subject");
            nameId = text(child(subjectElement, ASSERTION_NS, "NameID"));
            subject = subjectElement == null ? null : new XmlSubject(subjectElement);
            for (Element statement : children(element, ASSERTION_NS, "AttributeStatement")) {
                for (Element attribute : children(statement, ASSERTION_NS, "Attribute")) {
                    List<Object> values = attributes.computeIfAbsent(attribute.getAttribute("Name"), name -> new ArrayList<>());
                    children(attribute, ASSERTION_NS, "AttributeValue").forEach(value -> values.add(text(value)));
                }
            }
        }

        @Override
        public Subject getSubject() {
            return subject;
        }
    }

    private static final class XmlSubject implements Subject {

        private final List<SubjectConfirmation> confirmations = new ArrayList<>();

        XmlSubject(Element element) {
            for (Element confirmation : children(element, ASSERTION_NS, "SubjectConfirmation")) {
                Element data = child(confirmation, ASSERTION_NS, "SubjectConfirmationData");
                XmlSubjectConfirmationData confirmationData = data == null ? null
                        : new XmlSubjectConfirmationData(data.hasAttribute("InResponseTo") ? data.getAttribute("InResponseTo") : null);
                confirmations.add(() -> confirmationData);
            }
        }

        @Override
        public List<SubjectConfirmation> getSubjectConfirmations() {
            return confirmations;
        }
    }

    private static final class XmlSubjectConfirmationData implements SubjectConfirmationData {

        private String inResponseTo;

        XmlSubjectConfirmationData(String inResponseTo) {
            this.inResponseTo = inResponseTo;
        }

        @Override
        public String getInResponseTo() {
            return inResponseTo;
        }

        @Override
        public void setInResponseTo(String inResponseTo) {
            this.inResponseTo = inResponseTo;
        }
    }

    private record NameIdPrincipal(String name) implements AuthenticatedPrincipal {

        @Override
        public String getName() {
            return name;
        }
    }

    private record AttributesAccessor(Map<String, List<Object>> attributes) implements Saml2ResponseAssertionAccessor {

        @Override
        @SuppressWarnings("unchecked")
        public <A> A getFirstAttribute(String name) {
            List<Object> values = attributes.get(name);
            return values == null || values.isEmpty() ? null : (A) values.get(0);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <A> List<A> getAttribute(String name) {
            return (List<A>) attributes.get(name);
        }
    }

    private static List<Element> children(Element parent, String namespace, String localName) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && namespace.equals(element.getNamespaceURI())
                    && localName.equals(element.getLocalName())) {
                found.add(element);
            }
        }
        return found;
    }

    private static Element child(Element parent, String namespace, String localName) {
        List<Element> found = children(parent, namespace, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }
}
