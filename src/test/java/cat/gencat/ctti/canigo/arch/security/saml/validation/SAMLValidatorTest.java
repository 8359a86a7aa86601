package cat.gencat.ctti.canigo.arch.security.saml.validation;

import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.IDP_ENTITY_ID;
import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.SP_ENTITY_ID;
import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.SUBJECT;
import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.assertion;
import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.encrypt;
import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.newCredential;
import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.response;
import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.sign;
import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.toXml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cat.gencat.ctti.canigo.arch.security.saml.validation.util.SAMLAttributes;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.joda.time.DateTime;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.util.XMLHelper;

/**
 * Tests of SAMLValidator as a service provider calls it, on messages that an
 * IdP sends as XML or Base64.
 */
public class SAMLValidatorTest extends SAMLTest {

	/** The validator under test. */
	private final SAMLValidator validator = new SAMLValidator();

	/**
	 * Each parse method gives its type from XML or Base64, and null for text
	 * that is not SAML.
	 */
	@Test
	public void parsesMessagesOfEachType() throws Exception {
		// Signed with an unrelated key: parsing does not check signatures, only the validation
		// does.
		Assertion signedAssertion = sign(assertion(SP_ENTITY_ID), newCredential());
		String responseXml = toXml(response(assertion(SP_ENTITY_ID)));

		Response response = this.validator.getSamlResponse(responseXml);
		assertEquals(SUBJECT, this.validator.getAssertion(response).getSubject().getNameID().getValue());
		assertNotNull(this.validator.getSamlResponseBase64(base64(responseXml)));
		// A response with no assertions gives null rather than an exception.
		assertNull(this.validator.getAssertion(response()));
		assertEquals(signedAssertion.getID(),
				this.validator.getSamlAssertionBase64(base64(toXml(signedAssertion))).getID());
		// Encrypted for a throwaway key, since parsing needs no key.
		assertNotNull(this.validator.getSamlEncryptedAssertion(toXml(encrypt(assertion(SP_ENTITY_ID), newCredential())))
				.getEncryptedData());
		String signatureXml = XMLHelper.nodeToString(signedAssertion.getSignature().getDOM());
		assertNotNull(this.validator.getSamlSignature(signatureXml).getSignatureAlgorithm());
		assertNotNull(this.validator.getSamlSignatureBase64(base64(signatureXml)));
		// Text that is not SAML parses to null rather than throwing.
		assertNull(this.validator.getSamlResponse("not a SAML message"));
	}

	/**
	 * A response with a signed assertion, a signed response with an encrypted
	 * one, and a response whose first assertion is for another SP all validate,
	 * giving the assertion data.
	 */
	@Test
	public void validatesResponses() throws Exception {
		Credential idp = newCredential();
		Credential sp = newCredential();

		// Only the assertion is signed here; that alone is enough to pass.
		Response response = this.receive(response(sign(assertion(SP_ENTITY_ID), idp)));
		SAMLValidatorResult result = this.validator.validate(response, sp, idp, SP_ENTITY_ID);
		assertTrue(result.getErrMsg(), result.isOk());
		assertEquals(SUBJECT, result.getSubject());
		assertEquals(NameID.UNSPECIFIED, result.getSubjectFormat());
		assertEquals(IDP_ENTITY_ID, result.getIssuer());
		assertEquals(SP_ENTITY_ID, result.getAudience());
		// The default builder makes the assertion valid from a minute ago, so now lies inside its
		// window.
		assertTrue(result.getNotBefore().isBeforeNow() && result.getNotOnOrAfter().isAfterNow());
		assertEquals(Arrays.asList(SUBJECT), result.getAttributes().get(SAMLAttributes.GICAR_CODI_INTERN_FRIENDLY_NAME));
		assertEquals(Arrays.asList("b", "a"),
				result.getAttributes().get(SAMLAttributes.GICAR_GROUP_MEMBERSHIP_FRIENDLY_NAME));
		assertEquals(response.getAssertions().get(0), this.validator.getValidatedAssertion());

		// Here the response is signed and the assertion is encrypted for this SP instead of being
		// signed itself.
		response = this.receive(sign(response(encrypt(assertion(SP_ENTITY_ID), sp)), idp));
		result = this.validator.validate(response, sp, idp, SP_ENTITY_ID);
		assertTrue(result.getErrMsg(), result.isOk());
		assertEquals(SUBJECT, this.validator.getValidatedAssertion().getSubject().getNameID().getValue());

		Assertion second = sign(assertion(SP_ENTITY_ID), idp);
		// The first assertion is for another SP, so the validator moves on and picks the second
		// one.
		response = this.receive(response(sign(assertion("https://other.example/sp"), idp), second));
		assertTrue(this.validator.validate(response, sp, idp, SP_ENTITY_ID).isOk());
		assertEquals(second.getID(), this.validator.getValidatedAssertion().getID());
	}

	/**
	 * Each failure gives a non-OK result with its message and no validated
	 * assertion; the extra validity minutes cover an expired assertion, not one
	 * that is not valid yet.
	 */
	@Test
	public void rejectsInvalidResponses() throws Exception {
		Credential idp = newCredential();
		Credential sp = newCredential();
		DateTime now = new DateTime();

		// Signed with a third key, so the signature does not verify against idp.
		this.assertRejected(response(sign(assertion(SP_ENTITY_ID), newCredential())), sp, idp, "did not validate");
		// Nothing is signed at all.
		this.assertRejected(response(assertion(SP_ENTITY_ID)), sp, idp, "Neither the assertion nor the response");
		this.assertRejected(sign(response(), idp), sp, idp, "No assertions found");
		// Encrypted for another key, so the SP key cannot decrypt it.
		this.assertRejected(sign(response(encrypt(assertion(SP_ENTITY_ID), newCredential())), idp), sp, idp,
				"Failed to decrypt");

		// Expired ten minutes ago.
		Response expired = sign(response(assertion(SP_ENTITY_ID, now.minusMinutes(20), now.minusMinutes(10))), idp);
		this.assertRejected(expired, sp, idp, "is not valid on or after");
		// Fifteen extra minutes exceed the ten since expiry, so the same response now passes. The
		// setting stays on this validator, which JUnit recreates for each test.
		this.validator.setExtraValidityMinutes(15);
		assertTrue(this.validator.validate(this.receive(expired), sp, idp, SP_ENTITY_ID).isOk());

		// Still rejected with the fifteen extra minutes in effect: they extend only the end of
		// validity, not the start.
		this.assertRejected(sign(response(assertion(SP_ENTITY_ID, now.plusMinutes(10), now.plusMinutes(20))), idp), sp,
				idp, "is not valid before");
	}

	/**
	 * A single assertion must be signed itself and meant for this SP.
	 */
	@Test
	public void validatesSingleAssertion() throws Exception {
		Credential idp = newCredential();

		// This overload takes no decryption credential, since a lone assertion is not encrypted.
		assertTrue(this.validator.validate(sign(assertion(SP_ENTITY_ID), idp), idp, SP_ENTITY_ID).isOk());
		SAMLValidatorResult result = this.validator.validate(sign(assertion("https://other.example/sp"), idp), idp,
				SP_ENTITY_ID);
		assertFalse(result.isOk());
		assertTrue(result.getErrMsg(), result.getErrMsg().contains("is not the intended"));
		// An unsigned assertion fails even when it is meant for this SP.
		assertFalse(this.validator.validate(assertion(SP_ENTITY_ID), idp, SP_ENTITY_ID).isOk());
	}

	/**
	 * An encrypted assertion received in Base64 is decrypted with the SP key.
	 */
	@Test
	public void decryptsAssertion() throws Exception {
		Credential sp = newCredential();
		String encrypted = base64(toXml(encrypt(assertion(SP_ENTITY_ID), sp)));

		Assertion assertion = this.validator.decryptAssertion(this.validator.getSamlEncryptedAssertionBase64(encrypted), sp);
		assertEquals(SUBJECT, assertion.getSubject().getNameID().getValue());
	}

	/**
	 * Validates the given response as received and checks that it fails with
	 * the given message.
	 */
	private void assertRejected(Response response, Credential sp, Credential idp, String message) throws Exception {
		SAMLValidatorResult result = this.validator.validate(this.receive(response), sp, idp, SP_ENTITY_ID);
		assertFalse(result.isOk());
		assertTrue(result.getErrMsg(), result.getErrMsg().contains(message));
		// A failure leaves no validated assertion, even after an earlier success on the same
		// validator.
		assertNull(this.validator.getValidatedAssertion());
	}

	/**
	 * Sends the given response as an IdP does, in Base64, and parses it.
	 */
	private Response receive(Response response) throws Exception {
		// Round-trips through XML and Base64 so the validator gets a freshly parsed object, not
		// the one built in memory.
		return this.validator.getSamlResponseBase64(base64(toXml(response)));
	}

	/**
	 * Encodes the given XML in Base64.
	 */
	private static String base64(String xml) {
		return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
	}
}
