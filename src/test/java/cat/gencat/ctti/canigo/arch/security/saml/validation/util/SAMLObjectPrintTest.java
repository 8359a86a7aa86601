/*
 * Checks the log text that SAMLObjectPrint gives for assertions, encrypted assertions and
 * responses built by SAMLTestUtils. It looks for fixed runs of lines inside that text rather than
 * comparing whole strings, so extra lines elsewhere do not break it.
 */
package cat.gencat.ctti.canigo.arch.security.saml.validation.util;

import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.IDP_ENTITY_ID;
import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.SP_ENTITY_ID;
import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.assertion;
import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.encrypt;
import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.newCredential;
import static cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTestUtils.response;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cat.gencat.ctti.canigo.arch.security.saml.validation.SAMLTest;

import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.StatusCode;

/**
 * Test of the log text of SAML objects.
 */
public class SAMLObjectPrintTest extends SAMLTest {

	/**
	 * The fields of responses, assertions and encrypted assertions are printed,
	 * nested ones indented, a missing field interrupts printing and null objects
	 * print null.
	 */
	@Test
	public void printsFields() throws Exception {
		String assertion = SAMLObjectPrint.assertion(assertion(SP_ENTITY_ID));
		assertTrue(assertion, assertion.contains("\nSubject: user1\nIssuer: " + IDP_ENTITY_ID + "\nAudience: " + SP_ENTITY_ID));
		// The group attribute is built with the values "b" then "a", so one line per value is
		// expected in that order, each under the full name: urn:example: plus the friendly name.
		assertTrue(assertion, assertion.contains("\nAttribute statement: urn:example:groupMembership = b"
				+ "\nAttribute statement: urn:example:groupMembership = a"));

		Assertion noAudience = assertion(SP_ENTITY_ID);
		// With the audience restrictions cleared the assertion has no audience, so the text is
		// expected to end the field lines after Issuer with a message starting "One or more".
		noAudience.getConditions().getAudienceRestrictions().clear();
		String interrupted = SAMLObjectPrint.assertion(noAudience);
		assertTrue(interrupted, interrupted.contains("\nIssuer: " + IDP_ENTITY_ID + "\nOne or more"));

		EncryptedAssertion encryptedAssertion = encrypt(assertion(SP_ENTITY_ID), newCredential());
		String encrypted = SAMLObjectPrint.encryptedAssertion(encryptedAssertion);
		assertTrue(encrypted, encrypted.contains("\nEncrypted Data: "));

		// The encrypted assertion from above is reused here, giving one plain and one encrypted
		// assertion, hence both counts of 1.
		String response = SAMLObjectPrint.response(response(assertion(SP_ENTITY_ID), encryptedAssertion));
		// The response is never signed, so its Signature line reads null.
		assertTrue(response, response.contains("\nStatus: " + StatusCode.SUCCESS_URI + "\nSignature: null"));
		// Lines of a nested assertion are expected to start with a tab.
		assertTrue(response, response.contains("\nAssertion count 1\n\t") && response.contains("\n\tSubject: user1"));
		assertTrue(response, response.contains("\nEncryptedAssertion count 1\n\t"));

		assertEquals("null", SAMLObjectPrint.assertion(null));
		assertEquals("null", SAMLObjectPrint.response(null));
		assertEquals("null", SAMLObjectPrint.encryptedAssertion(null));
	}
}
