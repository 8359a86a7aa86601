package cat.gencat.ctti.canigo.arch.security.saml.validation.util;

import org.opensaml.saml2.core.Attribute;

/**
 * GICAR attribute friendly names found in SAML assertions
 */
public class SAMLAttributes {
	
	/* GICAR dictionary. Attributes are identified by friendlyName and not by Name */
	public static final String GICAR_CODI_INTERN_FRIENDLY_NAME = "uid";
	/** Email dictionary */
	public static final String GICAR_EMAIL_FRIENDLY_NAME = "mail";
	/** Major unit resource dictionary */
	public static final String GICAR_UNITAT_MAJOR_FRIENDLY_NAME = "organization";
	/** Minor unit resource dictionary */
	public static final String GICAR_UNITAT_MENOR_FRIENDLY_NAME = "organizationalUnit";
	/** Role resource dictionary */
	public static final String GICAR_CARREC_FRIENDLY_NAME = "title";
	/** Collection resource dictionary */
	public static final String GICAR_COLLECTIU_FRIENDLY_NAME = "employeeType";
	/** NIF resource dictionary */
	public static final String GICAR_NIF_FRIENDLY_NAME = "eduPersonPrincipalName";
	/** Header resource dictionary */
	public static final String GICAR_CAPCALERA_GICAR_FRIENDLY_NAME = "GICAR";
	/** Group resource dictionary */
	public static final String GICAR_GROUP_MEMBERSHIP_FRIENDLY_NAME = "groupMembership";


	/** Name resource dictionary */
	public static final String GICAR_GIVENNAME_FRIENDLY_NAME = "TODO?";
	/** Surname resource dictionary */
	public static final String GICAR_SURNAME_FRIENDLY_NAME = "TODO?";

	/**
	 * Utility class, not instantiable
	 */
	private SAMLAttributes() {
		// Throwing instead of leaving the constructor empty also blocks instantiation through
		// reflection.
		throw new IllegalStateException(SAMLAttributes.class.toString());
	}
	
	/**
	 * Returns the friendly name, not Attribute.getName(), so results line up with the
	 * *_FRIENDLY_NAME constants above.
	 */
	public static String getAttributeIdentifier(Attribute attribute) {
		return attribute.getFriendlyName();
	}
}
