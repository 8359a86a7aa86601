/*
 * Checks through reflection that SAMLAttributes cannot be instantiated. The test passes only when
 * invoking its no-argument constructor throws IllegalStateException.
 */
package cat.gencat.ctti.canigo.arch.security.saml.validation;

import cat.gencat.ctti.canigo.arch.security.saml.validation.util.SAMLAttributes;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Test class for SAMLAttributes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SAMLAttributesTest {

	/**
	 * Validates that class is not instantiable.
	 */
	@Test(expected = java.lang.IllegalStateException.class)
	public void validatesThatClassIsNotInstantiable() throws InstantiationException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		Constructor<SAMLAttributes> constructor = SAMLAttributes.class.getDeclaredConstructor();
		// Lets the reflective call go through even if the constructor is not public.
		constructor.setAccessible(true);
		try {
			constructor.newInstance();
		} catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof IllegalStateException) {
				throw (IllegalStateException) e.getTargetException();
			}
		}
	}

}
