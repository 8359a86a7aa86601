package cat.gencat.ctti.canigo.arch.security.saml.validation;

import cat.gencat.ctti.canigo.arch.security.saml.validation.util.SAMLAttributes;
import cat.gencat.ctti.canigo.arch.security.saml.validation.util.SAMLObjectPrint;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Statement;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.validation.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Basic class for SAML authentication (validation, etc.)
 *
 */
public class SAMLValidator {

	/** Class logger. */
	private static final Logger logger = LoggerFactory.getLogger(SAMLValidator.class);

	/**
	 * Minutes the SAML assertion will be valid AFTER the specified time.<br>
	 * (So if this parameter is valued, for instance, to 15, assertion
	 * validation won't fail if it expired less than 15 minutes ago).
	 */
	private Integer extraValidityMinutes;

	/** Validated assertion. */
	private Assertion validatedAssertion;


	/**
	 * Initializes OpenSAML and SAMLValidator.
	 */
	public static void init() {
		// Order matters. BouncyCastle is registered before the algorithm list is logged so its
		// signatures appear in it, and OpenSAML must be bootstrapped before decodeMessage can look
		// up unmarshallers.
		addRequiredProviders();
		printAlgorithms();
		initOpenSAML();
	}


	/**
	 * Configures needed security providers.
	 */
	private static void addRequiredProviders() {
		// add BouncyCastle provider to the ones already installed with default
		// config
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Logs information about available signature algorithms.
	 */
	private static void printAlgorithms() {
		// TreeSet sorts the names and drops duplicates offered by more than one provider.
		final TreeSet<String> algorithms = new TreeSet<String>();
		for (final Provider provider : Security.getProviders()) {
			provider.getServices().stream().filter(s -> "Signature".equals(s.getType()))
					.forEach(s -> algorithms.add(s.getAlgorithm()));
		}
		final StringBuilder sb = new StringBuilder();
		sb.append("Available signature algorithms:");
		algorithms.forEach(a -> sb.append('\n').append(a));
		logger.info("algorithms: {}", sb);
	}

	/**
	 * Initializes OpenSAML (by using a Bootstrap class).
	 */
	private static void initOpenSAML() {
		// A bootstrap failure is only logged. Later parsing then fails inside decodeMessage and
		// returns null.
		try {
			DefaultBootstrap.bootstrap();
		} catch (Exception ex) {
			logger.error("Error: ", ex);
		}
	}


	// PUBLIC //

	public Integer getExtraValidityMinutes() {
		return extraValidityMinutes;
	}

	public void setExtraValidityMinutes(Integer extraValidityMinutes) {
		this.extraValidityMinutes = extraValidityMinutes;
	}

	public Assertion getValidatedAssertion() {
		return this.validatedAssertion;
	}

	public void setValidatedAssertion(Assertion validatedAssertion) {
		this.validatedAssertion = validatedAssertion;
	}

	/*
	 * =========================== Getters for OpenSAML Objects
	 * ==============================
	 */

	/**
	 * Gets OpenSAML Response from Base64 string.
	 *
	 * @param samlResponse the Response as Base64 String.
	 * @return OpenSAML Response from Base64 string.
	 */
	public Response getSamlResponseBase64(String samlResponse) {
		// The decoded bytes are read as UTF-8 before parsing.
		String decodedSAMLstr = new String(Base64.decode(samlResponse), StandardCharsets.UTF_8);
		return getSamlResponse(decodedSAMLstr);
	}

	/**
	 * Gets OpenSAML Response from String.
	 *
	 * @param samlResponse the response as String.
	 * @return OpenSAML Response from String.
	 */
	public Response getSamlResponse(String samlResponse) {
		// At debug level the whole message, including any attribute values, goes to the log.
		if (logger.isDebugEnabled()) {
			logger.debug("samlResponse {}", samlResponse);
		}
		InputStream inputStreamSAMLResponse = IOUtils.toInputStream(samlResponse, StandardCharsets.UTF_8);
		// Returns null when parsing fails. Throws ClassCastException when the root element is
		// another SAML type.
		return (Response) decodeMessage(inputStreamSAMLResponse);
	}

	/**
	 * Gets OpenSAML Assertion from OpenSAML Response.
	 *
	 * @param response the SAML Response.
	 * @return OpenSAML Assertion from OpenSAML Response.
	 */
	public Assertion getAssertion(Response response) {
		// Only plain assertions are considered; encrypted ones are not decrypted here.
		if (response == null || response.getAssertions() == null || response.getAssertions().isEmpty()) {
			logger.error("Response contains no assertions");
			return null;
		}

		// Any further assertions are ignored.
		return response.getAssertions().get(0);
	}

	/**
	 * Gets OpenSAML Assertion from Base64 string.
	 *
	 * @param samlAssertion the SAML Assertion as Base64 String.
	 * @return OpenSAML Assertion from Base64 string.
	 */
	public Assertion getSamlAssertionBase64(String samlAssertion) {
		String decodedSAMLstr = new String(Base64.decode(samlAssertion), StandardCharsets.UTF_8);
		return getSamlAssertion(decodedSAMLstr);
	}

	/**
	 * Gets OpenSAML Assertion from String.
	 *
	 * @param samlAssertion the SAML Assertion as String.
	 * @return OpenSAML Assertion from String.
	 */
	public Assertion getSamlAssertion(String samlAssertion) {
		if (logger.isDebugEnabled()) {
			logger.debug("samlAssertion {}", samlAssertion);
		}
		InputStream inputStreamSAMLAssertion = IOUtils.toInputStream(samlAssertion, StandardCharsets.UTF_8);
		return (Assertion) decodeMessage(inputStreamSAMLAssertion);
	}

	/**
	 * Gets OpenSAML Signature from Base64 string.
	 *
	 * @param samlSignature the SAML Signature as Base64 String.
	 * @return OpenSAML Signature from Base64 string.
	 */
	public Signature getSamlSignatureBase64(String samlSignature) {
		String decodedSAMLstr = new String(Base64.decode(samlSignature), StandardCharsets.UTF_8);
		return getSamlSignature(decodedSAMLstr);
	}

	/**
	 * Gets OpenSAML Signature from String.
	 *
	 * @param samlSignature the SAML Signature as String.
	 * @return OpenSAML Signature from String.
	 */
	public Signature getSamlSignature(String samlSignature) {
		if (logger.isDebugEnabled()) {
			logger.debug("samlSignature {}", samlSignature);
		}
		InputStream inputStreamSAMLSignature = IOUtils.toInputStream(samlSignature, StandardCharsets.UTF_8);
		return (Signature) decodeMessage(inputStreamSAMLSignature);
	}

	/**
	 * Gets OpenSAML Encrypted Assertion from Base64 string.
	 *
	 * @param samlEncryptedAssertion the SAML Encrypted Assertion as Base64 String.
	 * @return OpenSAML Encrypted Assertion from Base64 string.
	 */
	public EncryptedAssertion getSamlEncryptedAssertionBase64(String samlEncryptedAssertion) {
		String decodedSAMLstr = new String(Base64.decode(samlEncryptedAssertion), StandardCharsets.UTF_8);
		return getSamlEncryptedAssertion(decodedSAMLstr);
	}

	/**
	 * Gets OpenSAML Encrypted Assertion from String.
	 *
	 * @param samlEncryptedAssertion the SAML Encrypted Assertion as String.
	 * @return OpenSAML Encrypted Assertion from String.
	 */
	public EncryptedAssertion getSamlEncryptedAssertion(String samlEncryptedAssertion) {
		if (logger.isDebugEnabled()) {
			logger.debug("samlEncryptedAssertion {}", samlEncryptedAssertion);
		}
		InputStream inputStreamSAMLEncryptedAssertion = IOUtils.toInputStream(samlEncryptedAssertion, StandardCharsets.UTF_8);
		return (EncryptedAssertion) decodeMessage(inputStreamSAMLEncryptedAssertion);
	}


	/*
	 * =========================== Assertion/Response validation
	 * =============================
	 */

	/**
	 * Validates given OpenSAML Response (and its contents, if decryption needed in
	 * order to validate) to conclude whether user is allowed to continue or not.
	 *
	 * @param response             the OpenSAML Response.
	 * @param encryptionCredential the Credential that has the private encryption
	 *                             key needed to decrypt Assertion (if needed).
	 * @param signingCredential    the Credential that has idp signing certificate
	 *                             needed to validate the Assertion signature.
	 * @param entityId             the expected audience entity identifier.
	 * @return result SAMLValidatorResult.
	 */

	public SAMLValidatorResult validate(Response response, Credential encryptionCredential,
			Credential signingCredential, String entityId) {
		SAMLValidatorResult result = null;
		// Cleared first so a failed call never leaves the assertion from an earlier call behind.
		setValidatedAssertion(null);

		try {
			// Response Signature - when present, it covers every assertion it holds
			boolean responseSigned = response.getSignature() != null;
			// The response signature is checked before any decryption, and a failure rejects the
			// whole response. When it passes, unsigned assertions inside it are accepted.
			if (responseSigned) {
				this.validateSignature(response.getSignature(), signingCredential);
			}

			// Plain assertions come first, then decrypted ones, so that is the order tried below.
			List<Assertion> assertions = this.getResponseAssertions(response, encryptionCredential);

			// A response may hold several assertions; the first one that
			// validates is kept.
			for (Assertion assertion : assertions) {
				result = this.validate(assertion, signingCredential, entityId, responseSigned);
				// If none validates, result keeps the outcome of the last assertion tried, so its
				// error message is the one reported.
				if (result.isOk()) {
					this.setValidatedAssertion(assertion);
					break;
				}
			}

			// Reached only when the response holds no assertions at all, plain or encrypted.
			if (result == null) {
				throw new SAMLValidatorException("No assertions found in SAML response");
			}
		} catch (Exception ex) {
			// Any failure, including a null response or a decryption error, becomes a non-OK
			// result instead of an exception.
			result = new SAMLValidatorResult();
			result.setOk(false);
			result.setErrMsg(ex.getMessage());
			logger.error(ex.getMessage(), ex);
		}

		return result;
	}

	/**
	 * Validates given OpenSAML Assertion to conclude whether user is allowed to
	 * continue or not.
	 *
	 * @param assertion         the OpenSAML Assertion.
	 * @param signingCredential the Credential that has idp signing certificate
	 *                          needed to validate the Assertion signature.
	 * @param entityId          the expected audience entity identifier.
	 * @return result SAMLValidatorResult.
	 */
	public SAMLValidatorResult validate(Assertion assertion, Credential signingCredential,
			String entityId) {
		return this.validate(assertion, signingCredential, entityId, false);
	}

	/**
	 * Validates given OpenSAML Assertion, which must be signed itself unless the
	 * enclosing Response signature has already been validated.
	 */
	private SAMLValidatorResult validate(Assertion assertion, Credential signingCredential,
			String entityId, boolean signedByResponse) {
		SAMLValidatorResult result = null;

		try {
			// Data is extracted first so a failed result still carries subject, issuer and dates.
			// If extraction itself throws, for example on a missing subject, the result is empty.
			result = this.getAssertionData(assertion);

			// Assertion Signature - required unless the enclosing Response is signed
			if (assertion.getSignature() != null) {
				// A signature on the assertion is always checked, even when the response signature
				// already passed.
				this.validateSignature(assertion.getSignature(), signingCredential);
			} else if (!signedByResponse) {
				throw new SAMLValidatorException("Neither the assertion nor the response is signed");
			}

			// Conditions (Audience + NotBefore/After)
			this.checkConditions(result, entityId);

			result.setOk(true);
		} catch (Exception ex) {
			if (result == null) {
				result = new SAMLValidatorResult();
			}
			result.setOk(false);
			result.setErrMsg(ex.getMessage());
			logger.error(ex.getMessage(), ex);
		}

		return result;
	}

	/**
	 * Checks the structure of the given signature and its value against the
	 * signing credential.
	 */
	private void validateSignature(Signature signature, Credential signingCredential)
			throws ValidationException {
		// XML version and structure check
		SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
		// The profile check runs before the cryptographic check. Either one throws
		// ValidationException on failure.
		profileValidator.validate(signature);

		// XML signature value check against the public key
		SignatureValidator signatureValidator = new SignatureValidator(signingCredential);
		signatureValidator.validate(signature);
	}

	/*
	 * =========================== Assertion Encryption
	 * ==============================
	 */

	/**
	 * Get all native assertions (already decrypted, if encrypted) from given
	 * OpenSAML Response.
	 *
	 * @param response             the OpenSAML Response.
	 * @param encryptionCredential the Credential that has the private encryption
	 *                             key needed to decrypt Assertion (if needed).
	 * @return assertions (already decrypted, if encrypted) from given OpenSAML
	 *         Response.
	 * @throws DecryptionException
	 */
	private List<Assertion> getResponseAssertions(Response response, Credential encryptionCredential)
			throws DecryptionException {
		List<Assertion> assertions = new ArrayList<>();

		// Plain assertions are only logged, not checked here.
		for (Assertion assertion : response.getAssertions()) {
			if (logger.isDebugEnabled()) {
				logger.debug(SAMLObjectPrint.assertion(assertion));
			}
			assertions.add(assertion);
		}

		List<EncryptedAssertion> encryptedAssertions = response.getEncryptedAssertions();

		for (EncryptedAssertion encryptedAssertion : encryptedAssertions) {
			if (logger.isDebugEnabled()) {
				logger.debug(encryptedAssertion.toString());
			}

			// A single undecryptable assertion aborts the whole response with DecryptionException.
			Assertion assertion = this.decryptAssertion(encryptedAssertion, encryptionCredential);

			if (logger.isDebugEnabled()) {
				logger.debug(SAMLObjectPrint.assertion(assertion));
			}
			assertions.add(assertion);
		}

		return assertions;
	}

	/**
	 * Decrypts Assertion and returns Native OpenSAML Assertion.
	 *
	 * @param encryptedAssertion   the OpenSAML Encrypted Assertion.
	 * @param encryptionCredential the Credential that has the private encryption
	 *                             key needed to decrypt EncryptedAssertion .
	 * @return Native OpenSAML Assertion decrypted and built from Encrypted
	 *         Assertion.
	 * @throws DecryptionException
	 */
	public Assertion decryptAssertion(EncryptedAssertion encryptedAssertion, Credential encryptionCredential)
			throws DecryptionException {
		List<Credential> keyEncryptionCredentials = new ArrayList<>();
		keyEncryptionCredentials.add(encryptionCredential);

		StaticKeyInfoCredentialResolver keyInfoCredentialResolver = new StaticKeyInfoCredentialResolver(
				keyEncryptionCredentials);

		// No data-key resolver is given. The symmetric key is recovered from the EncryptedKey
		// inline in the assertion, using only the supplied credential.
		Decrypter decrypter = new Decrypter(null, keyInfoCredentialResolver, new InlineEncryptedKeyResolver());
		// Places the decrypted assertion as the root of its own DOM document, which the later
		// check of that assertion's signature relies on.
		decrypter.setRootInNewDocument(true);

		return decrypter.decrypt(encryptedAssertion);
	}


	/*
	 * =========================== Conditions Verification
	 * ==============================
	 */

	/**
	 * Checks different conditions from assertion.
	 *
	 * @param result   the validation result.
	 * @param entityId the expected audience entity identifier.
	 * @throws SAMLValidatorException
	 */
	private void checkConditions(SAMLValidatorResult result, String entityId)
			throws SAMLValidatorException {
		// AUDIENCE
		if (!entityId.equals(result.getAudience())) {
			String e = String.format("Audience %s of the assertion is not the intended %s entityId.",
					result.getAudience(), entityId);
			throw new SAMLValidatorException(e);
		}

		DateTime now = new DateTime();

		// NotOnOrAfter
		DateTime notOnOrAfter = result.getNotOnOrAfter();
		// The grace period applies to NotOnOrAfter only, never to NotBefore. A negative value
		// shortens validity instead.
		if (extraValidityMinutes != null) {
			notOnOrAfter = notOnOrAfter.plusMinutes(extraValidityMinutes);
		}
		// NotOnOrAfter is exclusive. With NotOnOrAfter 10:00:00 and 15 extra minutes, 10:14:59.999
		// passes and 10:15:00.000 fails.
		if (!now.isAfter(notOnOrAfter) && !now.equals(notOnOrAfter)) {
			// OK
		} else {
			// nooa-now is zero or negative here, showing by how much validity was exceeded.
			String e = String.format("Assertion is not valid on or after %s (%d), now is %s (%d), nooa-now=%d",
					notOnOrAfter.toString(), notOnOrAfter.getMillis(), now.toString(), now.getMillis(),
					notOnOrAfter.getMillis() - now.getMillis());
			throw new SAMLValidatorException(e);
		}

		// NotBefore
		DateTime notBefore = result.getNotBefore();
		// NotBefore is inclusive: now equal to it passes.
		if (now.isBefore(notBefore)) {
			String e = String.format("Assertion is not valid before %s (%d), now is %s (%d), now-nbf=%d",
					notBefore.toString(), notBefore.getMillis(), now.toString(), now.getMillis(),
					now.getMillis() - notBefore.getMillis());
			throw new SAMLValidatorException(e);
		}
	}


	/*
	 * =========================== Helpers
	 * ==============================
	 */

	/**
	 * Parses a SAML message from the given stream.
	 *
	 * @param is the stream holding the SAML message XML.
	 * @return the parsed XML object, or null if parsing fails.
	 */
	protected XMLObject decodeMessage(InputStream is) {
		try {
			// A new parser pool is built on every call.
			Document messageDoc = new BasicParserPool().parse(is);
			Element messageElem = messageDoc.getDocumentElement();
			Unmarshaller unmarshaller = Configuration.getUnmarshallerFactory().getUnmarshaller(messageElem);
			XMLObject message = unmarshaller.unmarshall(messageElem);
			// Any parsing failure is logged and yields null. Callers must expect null, and cast the
			// result to their own type (a Signature is an XMLObject but no SAMLObject).
			return message;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Parses a Decrypted OpenSAML Assertion.
	 *
	 * @param assertion the decrypted OpenSAML Assertion.
	 * @return parsed data of the decrypted OpenSAML Assertion.
	 */
	public SAMLValidatorResult getAssertionData(final Assertion assertion) {
		SAMLValidatorResult result = new SAMLValidatorResult();
		result.setAttributes(new HashMap<String, List<String>>());

		// Subject
		String subject = assertion.getSubject().getNameID().getValue();
		result.setSubject(subject);
		String subjectFormat = assertion.getSubject().getNameID().getFormat();
		result.setSubjectFormat(subjectFormat);

		// Issuer
		String issuer = assertion.getIssuer().getValue();
		result.setIssuer(issuer);

		// Audience
		List<AudienceRestriction> audienceRestrictions = assertion.getConditions().getAudienceRestrictions();
		// Each Assertion can have several audiences, but we only set 1.
		String audience = audienceRestrictions.get(0).getAudiences().get(0).getAudienceURI();
		result.setAudience(audience);

		// Conditions (NotBefore & NotOnOrAfter)
		Conditions conditions = assertion.getConditions();

		// Either date may be absent, and checkConditions then dereferences null.
		DateTime notBefore = conditions.getNotBefore();
		result.setNotBefore(notBefore);

		DateTime notOnOrAfter = conditions.getNotOnOrAfter();
		result.setNotOnOrAfter(notOnOrAfter);

		// Attributes
		for (Statement statement : assertion.getStatements()) {
			if (statement instanceof AttributeStatement) {
				AttributeStatement attributeStatement = (AttributeStatement) statement;

				for (Attribute attribute : attributeStatement.getAttributes()) {
					List<String> attributeValues = this.getAttributeValues(attribute);
					// An attribute whose identifier repeats overwrites the earlier values. The
					// HashMap keeps no attribute order.
					result.getAttributes().put(SAMLAttributes.getAttributeIdentifier(attribute), attributeValues);
				}
			}
		}

		return result;
	}

	/**
	 * Returns the text values of the given attribute (XSAny and XSString values
	 * only).
	 *
	 * @param attribute the attribute.
	 * @return the attribute's text values, in a String list.
	 */
	private List<String> getAttributeValues(final Attribute attribute) {
		List<String> textContentAttributes = new LinkedList<>();
		List<XMLObject> attributeValues = attribute.getAttributeValues();

		// Values of other types are skipped silently, so an attribute may map to an empty list.
		// Value order is kept.
		for (XMLObject attributeValue : attributeValues) {
			if (attributeValue instanceof XSAny) {
				textContentAttributes.add(((XSAny) attributeValue).getTextContent());
			} else if (attributeValue instanceof XSString) {
				textContentAttributes.add(((XSString) attributeValue).getValue());
			}
		}

		return textContentAttributes;
	}

}
