/*
 * Checked exception whose message explains a failed SAML check; validation copies that message
 * into the result's error text.
 */
package cat.gencat.ctti.canigo.arch.security.saml.validation;

/**
 * Exception thrown at SAMLValidator.
 *
 */
public class SAMLValidatorException extends java.lang.Exception {
	private static final long serialVersionUID = 1960435520457701822L;


	public SAMLValidatorException(String message) {
		super(message);
	}

}
