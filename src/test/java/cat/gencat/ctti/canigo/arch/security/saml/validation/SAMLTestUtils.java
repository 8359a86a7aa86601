package cat.gencat.ctti.canigo.arch.security.saml.validation;

import cat.gencat.ctti.canigo.arch.security.saml.validation.util.SAMLAttributes;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.EncryptionConstants;
import org.opensaml.xml.encryption.EncryptionException;
import org.opensaml.xml.encryption.EncryptionParameters;
import org.opensaml.xml.encryption.KeyEncryptionParameters;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;

/**
 * Test data shared by the SAML tests: the metadata files, and builders of the
 * SAML messages an IdP sends, signed and encrypted with keys made at test time.
 */
public final class SAMLTestUtils {

	/** Metadata of the TestShib IdP. */
	public static final String TESTSHIB_METADATA_FILE = "src/test/resources/metadata/testshib-metadata.xml";

	/** Metadata of an ADFS IdP. */
	public static final String NEXTRET_METADATA_FILE = "src/test/resources/metadata/adfs-metadata.xml";

	/** Metadata of the SSOCircle IdP. */
	public static final String SSOCIRCLE_METADATA_FILE = "src/test/resources/metadata/ssocircle-metadata.xml";

	/** Entity identifier of the IdP that issues the test messages. */
	public static final String IDP_ENTITY_ID = "https://idp.example/idp";

	/** Entity identifier of the SP the test assertions are meant for. */
	public static final String SP_ENTITY_ID = "https://sp.example/sp";

	/** Subject of the test assertions. */
	public static final String SUBJECT = "user1";

	/**
	 * Holds static members only.
	 */
	private SAMLTestUtils() {
	}

	/**
	 * Makes a credential holding a new RSA key pair.
	 *
	 * @return the credential.
	 * @throws NoSuchAlgorithmException if RSA is not available.
	 */
	public static Credential newCredential() throws NoSuchAlgorithmException {
		// Each call makes a fresh key pair. A message signed with one credential does not verify
		// against another, which the rejection tests rely on.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		return SecurityHelper.getSimpleCredential(keyPair.getPublic(), keyPair.getPrivate());
	}

	/**
	 * Builds an unsigned assertion, valid from a minute ago for five minutes.
	 *
	 * @param audience the audience of the assertion.
	 * @return the assertion.
	 */
	public static Assertion assertion(String audience) {
		// Both bounds come from the same instant: valid from one minute before now until five
		// minutes after.
		DateTime now = new DateTime();
		return assertion(audience, now.minusMinutes(1), now.plusMinutes(5));
	}

	/**
	 * Builds an unsigned assertion about SUBJECT with a single-valued uid and a
	 * multi-valued groupMembership attribute.
	 *
	 * @param audience     the audience of the assertion.
	 * @param notBefore    the start of its validity.
	 * @param notOnOrAfter the end of its validity.
	 * @return the assertion.
	 */
	public static Assertion assertion(String audience, DateTime notBefore, DateTime notOnOrAfter) {
		Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
		// The underscore prefix keeps the ID a valid XML ID, which cannot start with a digit, as a
		// UUID may.
		assertion.setID("_" + UUID.randomUUID());
		assertion.setVersion(SAMLVersion.VERSION_20);
		assertion.setIssueInstant(new DateTime());
		assertion.setIssuer(issuer());

		NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
		nameId.setValue(SUBJECT);
		// The validator tests compare this format with the subject format in the result.
		nameId.setFormat(NameID.UNSPECIFIED);
		Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
		subject.setNameID(nameId);
		assertion.setSubject(subject);

		Audience audienceElement = build(Audience.DEFAULT_ELEMENT_NAME);
		audienceElement.setAudienceURI(audience);
		AudienceRestriction audienceRestriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
		audienceRestriction.getAudiences().add(audienceElement);
		Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
		conditions.setNotBefore(notBefore);
		conditions.setNotOnOrAfter(notOnOrAfter);
		conditions.getAudienceRestrictions().add(audienceRestriction);
		assertion.setConditions(conditions);

		AttributeStatement attributeStatement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		// Name and FriendlyName differ (see attribute), so this checks that results are keyed by
		// the friendly name.
		attributeStatement.getAttributes().add(attribute(SAMLAttributes.GICAR_CODI_INTERN_FRIENDLY_NAME, SUBJECT));
		// The values are deliberately not in sorted order, so the tests check that the original
		// order is kept.
		attributeStatement.getAttributes().add(attribute(SAMLAttributes.GICAR_GROUP_MEMBERSHIP_FRIENDLY_NAME, "b", "a"));
		assertion.getAttributeStatements().add(attributeStatement);
		return assertion;
	}

	/**
	 * Builds a successful response holding the given assertions, plain or
	 * encrypted.
	 *
	 * @param assertions the Assertion and EncryptedAssertion objects.
	 * @return the unsigned response.
	 */
	public static Response response(XMLObject... assertions) {
		Response response = build(Response.DEFAULT_ELEMENT_NAME);
		response.setID("_" + UUID.randomUUID());
		response.setVersion(SAMLVersion.VERSION_20);
		response.setIssueInstant(new DateTime());
		response.setIssuer(issuer());
		StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
		statusCode.setValue(StatusCode.SUCCESS_URI);
		Status status = build(Status.DEFAULT_ELEMENT_NAME);
		status.setStatusCode(statusCode);
		response.setStatus(status);
		// With no arguments this builds a successful response with no assertions.
		for (XMLObject assertion : assertions) {
			// Anything that is not an EncryptedAssertion is cast to Assertion; any other type
			// throws ClassCastException.
			if (assertion instanceof EncryptedAssertion) {
				response.getEncryptedAssertions().add((EncryptedAssertion) assertion);
			} else {
				response.getAssertions().add((Assertion) assertion);
			}
		}
		return response;
	}

	/**
	 * Signs the given object with the given credential.
	 *
	 * @param object     the assertion or response to sign.
	 * @param credential the credential holding the signing private key.
	 * @return the signed object.
	 * @throws MarshallingException if the object can not be marshalled.
	 * @throws SignatureException   if the signature can not be computed.
	 */
	public static <T extends SignableSAMLObject> T sign(T object, Credential credential)
			throws MarshallingException, SignatureException {
		Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(credential);
		signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
		// Exclusive canonicalization keeps a signed assertion verifiable after it is placed inside
		// a response with another namespace context.
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		// The signature must be attached before marshalling, so that its element is part of the
		// DOM that gets signed.
		object.setSignature(signature);
		// Signer works on the marshalled DOM, so marshalling must come first. Changing the object
		// after signing breaks the signature.
		Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
		Signer.signObject(signature);
		return object;
	}

	/**
	 * Encrypts the given assertion for the holder of the given credential, with
	 * the encrypted key inline.
	 *
	 * @param assertion  the assertion to encrypt.
	 * @param credential the credential holding the SP public key.
	 * @return the encrypted assertion.
	 * @throws EncryptionException if the assertion can not be encrypted.
	 */
	public static EncryptedAssertion encrypt(Assertion assertion, Credential credential) throws EncryptionException {
		EncryptionParameters encryptionParameters = new EncryptionParameters();
		// The assertion itself is encrypted with a new AES-128 key.
		encryptionParameters.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);
		KeyEncryptionParameters keyEncryptionParameters = new KeyEncryptionParameters();
		keyEncryptionParameters.setEncryptionCredential(credential);
		// That AES key is wrapped with RSA-OAEP under the credential's public key. Only the
		// matching private key can decrypt.
		keyEncryptionParameters.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
		Encrypter encrypter = new Encrypter(encryptionParameters, keyEncryptionParameters);
		// Inline placement puts the encrypted key inside the encrypted data, so the result carries
		// everything needed to decrypt it.
		encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
		return encrypter.encrypt(assertion);
	}

	/**
	 * Serializes the given object to XML, as the IdP sends it.
	 *
	 * @param object the object to serialize.
	 * @return its XML text.
	 * @throws MarshallingException if the object can not be marshalled.
	 */
	public static String toXml(XMLObject object) throws MarshallingException {
		return XMLHelper.nodeToString(Configuration.getMarshallerFactory().getMarshaller(object).marshall(object));
	}

	/**
	 * Builds an attribute with the given friendly name and string values.
	 */
	private static Attribute attribute(String friendlyName, String... values) {
		Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
		// The name gets a prefix so that it differs from the friendly name.
		attribute.setName("urn:example:" + friendlyName);
		attribute.setFriendlyName(friendlyName);
		for (String value : values) {
			// Each value is typed xs:string and keeps the order given.
			XSString attributeValue = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
					.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			attributeValue.setValue(value);
			attribute.getAttributeValues().add(attributeValue);
		}
		return attribute;
	}

	/**
	 * Builds the issuer element of the test IdP.
	 */
	private static Issuer issuer() {
		Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(IDP_ENTITY_ID);
		return issuer;
	}

	/**
	 * Builds an empty OpenSAML object of the given element.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends XMLObject> T build(QName elementName) {
		// Needs OpenSAML's configuration to be bootstrapped first, or no builder is found. If T
		// does not match the element's type, the caller gets a ClassCastException.
		return (T) Configuration.getBuilderFactory().getBuilder(elementName).buildObject(elementName);
	}
}
