package cat.gencat.ctti.canigo.arch.security.saml.validation.util;

import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthenticatingAuthority;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.OneTimeUse;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Statement;
import org.opensaml.saml2.core.SubjectLocality;
import org.opensaml.xml.encryption.EncryptedData;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.signature.Signature;

/**
 * Builds multi-line debug text for SAML objects. Each nesting level adds one tab, and a missing
 * field stops printing at that point instead of throwing.
 */
public class SAMLObjectPrint {

	private static final String ATTRIBUTE_STATEMENT = "Attribute statement: ";
	private static final String EQUALS = " = ";
	
        /** Reusable constants value */
	private static final String NULL = "null";
	private static final String NO_TABS = "";
	private static final String TAB = "\t";
	private static final String NL = "\n";
	
	/**
	 * Debug facility for the SAML Assertion object
	 * @param assertion SAML assertion to print
	 * @return A pretty string with all non-encrypted assertion data  
	 */
	public static String assertion(Assertion assertion) {
		return assertion(NO_TABS, assertion);
	}
	
	/**
	 * Pretty format indenting assertion fields
	 * @param tabs Tabulations to indent the fields
	 * @param assertion SAML assertion
	 * @return The string with all non-encrypted assertion data  
	 */
	private static String assertion(String tabs, Assertion assertion) 
	{
		// A null assertion yields the literal text "null" rather than an exception.
		if (assertion == null) return NULL;
		// Seeding the builder with tabs indents the first line like the fields below it.
		StringBuilder assertionBuilder = new StringBuilder(tabs);
		
		assertionBuilder.append(assertion.toString());
		
		// Any null along these getter chains, or an empty audience list, lands in the catch.
		// Everything appended before it is kept, so the output shows how far printing got.
		try {
			String subject = assertion.getSubject().getNameID().getValue();
			assertionBuilder.append(NL).append(tabs).append("Subject: ").append(subject);

			String issuer = assertion.getIssuer().getValue();
			assertionBuilder.append(NL).append(tabs).append("Issuer: ").append(issuer);

			List<AudienceRestriction> audienceRestrictions = assertion.getConditions().getAudienceRestrictions(); 
			// Only the first audience of the first restriction is printed.
			String audience = audienceRestrictions.get(0).getAudiences().get(0).getAudienceURI();
			assertionBuilder.append(NL).append(tabs).append("Audience: ").append(audience);

			Conditions conditions = assertion.getConditions();
			OneTimeUse oneTimeUse = conditions.getOneTimeUse();
			assertionBuilder.append(NL).append(tabs).append("One Time Use: ")
					.append((oneTimeUse == null) ? NULL : oneTimeUse.toString());

			DateTime notBefore = conditions.getNotBefore();
			// A null date is appended as the text "null" by StringBuilder.append(Object).
			assertionBuilder.append(NL).append(tabs).append("Not Before: ").append(notBefore);
			DateTime notOnOrAfter = conditions.getNotOnOrAfter();
			assertionBuilder.append(NL).append(tabs).append("Not On Or After: ").append(notOnOrAfter);
			
			// Statements are printed in document order. A NullPointerException thrown inside the
			// helpers propagates out of forEach into the catch below.
			assertion.getStatements().forEach(statement 
					-> {
						if (statement instanceof AttributeStatement) {
							appendAttributeStatement(tabs, assertionBuilder, statement);
						} else if (statement instanceof AuthnStatement) {
							appendAuthStatement(tabs, assertionBuilder, statement);
						} else {
							// Other statement types
						    assertionBuilder.append(NL).append(tabs)
						                    .append("Statement: ").append(statement.toString());
						}
				   });

		} catch(NullPointerException | IndexOutOfBoundsException ex) {
			assertionBuilder.append("\nOne or more of the expected attributes of the assertion were null or missing, and printing was interrupted.");
		}
		return assertionBuilder.toString();	
	}

        /**
         * Adds a statement to the buffer
         * @param tabs      tabulation to indent the fields
         * @param assertionBuilder buffer 
         * @param statement statement to add to the buffer
         */
	private static void appendAttributeStatement(String tabs, StringBuilder assertionBuilder, Statement statement) {
		AttributeStatement attributeStatement = (AttributeStatement)statement;
		attributeStatement.getAttributes().forEach(
		    attribute -> {
		        String name = attribute.getName();
		        attribute.getAttributeValues().forEach(
		                attributeValue -> {
		                    // XSAny and XSString carry their value in different accessors. Any
		                    // other type prints toString() plus its class name so it can still be
		                    // identified.
		                    if (attributeValue instanceof XSAny) {
		                        assertionBuilder.append(NL).append(tabs)
		                                        .append(ATTRIBUTE_STATEMENT).append(name).append(EQUALS).append(((XSAny)attributeValue).getTextContent());
		                    } else if (attributeValue instanceof XSString) {
		                        assertionBuilder.append(NL).append(tabs)
		                                        .append(ATTRIBUTE_STATEMENT).append(name).append(EQUALS).append(((XSString)attributeValue).getValue());
		                    } else {
		                        assertionBuilder.append(NL).append(tabs)
		                                        .append(ATTRIBUTE_STATEMENT).append(name).append(EQUALS).append(attributeValue.toString())
		                                        .append(", ").append(attributeValue.getClass().getName());
		                    }
		                });
		    });
	}
	
        /**
         * Adds an auth to the buffer
         * @param tabs      tabulation to indent the fields
         * @param assertionBuilder buffer 
         * @param statement statement to add to the buffer
         */
	private static void appendAuthStatement(String tabs, StringBuilder assertionBuilder, Statement statement) {
        String authnStatementPrefix = "Authn statement: ";
        AuthnStatement authnStatement = (AuthnStatement)statement;

        DateTime authnInstant = authnStatement.getAuthnInstant();
        assertionBuilder.append(NL).append(tabs).append(authnStatementPrefix).append("AuthnInstant").append(EQUALS).append(authnInstant);

        SubjectLocality subjectLocality = authnStatement.getSubjectLocality();
        // SubjectLocality is optional and printed only when present. The authn context, by
        // contrast, is dereferenced unconditionally.
        if (subjectLocality != null) {
            assertionBuilder.append(NL).append(tabs).append(authnStatementPrefix).append("SubjectLocality").append(EQUALS).append(subjectLocality);
        }

        AuthnContext authnContext = authnStatement.getAuthnContext();
        List<AuthenticatingAuthority> authenticatingAuthorities = authnContext.getAuthenticatingAuthorities();
        authenticatingAuthorities.forEach(authenticatingAuthority -> {
            String uri = authenticatingAuthority.getURI();
            assertionBuilder.append(NL).append(tabs).append(authnStatementPrefix).append("AuthenticatingAuthority uri").append(EQUALS).append(uri);
        });
	}
	
	/**
	 * Debug facility for the SAML Response object
	 * @param response SAML response to print
	 * @return A pretty string with all non-encrypted response data  
	 */
	public static String response(Response response) {
		return response(NO_TABS, response);
	}
	
	/**
	 * Pretty format indenting response fields
	 * @param tabs tabulation to indent the fields
	 * @param response SAML response to print
	 * @return The string with all non-encrypted response data  
	 */
	private static String response(String tabs, Response response) {
		// A null response yields "null", matching the assertion printer.
		if (response == null) return NULL;
		StringBuilder responseBuilder = new StringBuilder(tabs);
		responseBuilder.append(response.toString());

		try {
			// Nested assertions are indented one tab deeper than the response fields.
			String subTabs = tabs + TAB;
			String statusCode = response.getStatus().getStatusCode().getValue();
			responseBuilder.append(NL).append(tabs).append("Status: ").append(statusCode);
			Signature sig = response.getSignature();
			responseBuilder.append(NL).append(tabs).append("Signature: ").append((sig == null) ? NULL : sig.toString());

			List<Assertion> assertions = response.getAssertions();
			// The count lines carry no indentation, unlike the other fields.
			responseBuilder.append(NL).append("Assertion count ").append(assertions.size()); 
			assertions.forEach(assertion ->
				                   responseBuilder.append(NL).append(assertion(subTabs, assertion))
						);

			// Encrypted assertions are not decrypted. Only their object text and key entries are
			// shown.
			List<EncryptedAssertion> encryptedAssertions = response.getEncryptedAssertions();
			responseBuilder.append(NL).append("EncryptedAssertion count ").append(encryptedAssertions.size()); 
			encryptedAssertions.forEach(encryptedAssertion ->
					   responseBuilder.append(NL).append(encryptedAssertion(subTabs, encryptedAssertion))
					);
		} catch (NullPointerException npe) {
			responseBuilder.append("One or more of the expected attributes of the response were null, and printing was interrupted.");
		}

		return responseBuilder.toString();	
	}
	
	/**
	 * Debug facility for the SAML Assertion object
	 * @param encryptedAssertion Encrypted SAML assertion to print
	 * @return A pretty string with all encrypted assertion data  
	 */
	public static String encryptedAssertion(EncryptedAssertion encryptedAssertion) {
		return encryptedAssertion(NO_TABS, encryptedAssertion);
	}
	
	/**
	 * Pretty format indenting encrypted assertion fields
	 * @param tabs tabulation to indent the fields
	 * @param encryptedAssertion Encrypted SAML assertion to print
	 * @return The string with the encrypted assertion data  
	 */
	private static String encryptedAssertion(String tabs, EncryptedAssertion encryptedAssertion) 
	{
		if (encryptedAssertion == null) return NULL;
		StringBuilder encryptedAssertionBuilder = new StringBuilder(tabs);
		encryptedAssertionBuilder.append(encryptedAssertion.toString());
		
		try {
			// If EncryptedData is null, calling toString() on it throws here, so the key entries
			// are then skipped.
			EncryptedData encryptedData = encryptedAssertion.getEncryptedData();
			encryptedAssertionBuilder.append(NL).append(tabs).append("Encrypted Data: ").append(encryptedData.toString());

			encryptedAssertion.getEncryptedKeys().forEach(encryptedKey ->
				encryptedAssertionBuilder.append(NL).append(tabs).append("Encrypted Key: ").append(encryptedKey.toString())
			);
		} catch(NullPointerException npe) {
			encryptedAssertionBuilder.append("One or more of the expected attributes of the encrypted assertion were null, and printing was interrupted.");
		}
		return encryptedAssertionBuilder.toString();
	}
	
	/**
	 * Unlike the static helpers, this needs an instance and prints only the assertion's
	 * toString().
	 */
	public String toLogString(Assertion assertion) {
		return assertion.toString();
	}

}
