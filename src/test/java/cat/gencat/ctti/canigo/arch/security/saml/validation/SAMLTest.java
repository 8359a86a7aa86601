/*
 * Before each test, runs SAMLValidator.init() unless this instance has already done so.
 */
package cat.gencat.ctti.canigo.arch.security.saml.validation;

import org.junit.Before;

public abstract class SAMLTest {

	private boolean openSamlInitialized = false;

	@Before
	public void initOpenSAML() {
		if (!openSamlInitialized) {
			SAMLValidator.init();
			openSamlInitialized = true;
		}
	}
}
