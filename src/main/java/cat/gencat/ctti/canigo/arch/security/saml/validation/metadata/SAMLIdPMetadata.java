package cat.gencat.ctti.canigo.arch.security.saml.validation.metadata;

import java.security.cert.X509Certificate;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.provider.AbstractMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.security.MetadataCredentialResolver;
import org.opensaml.security.MetadataCriteria;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.criteria.UsageCriteria;
import org.opensaml.xml.security.x509.X509Credential;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IdP certificates read from SAML 2.0 metadata. Subclasses load the metadata
 * from their kind of location; the certificates are those of the IdP entity
 * given to init.
 */
public abstract class SAMLIdPMetadata {

	/** Class logger. */
	private static final Logger logger = LoggerFactory.getLogger(SAMLIdPMetadata.class);

	/** Entity identifier of the IdP whose certificates are read. */
	private String idpEntityId;

	/** Resolves the IdP credentials from the loaded metadata. */
	private MetadataCredentialResolver credentialResolver;

	/**
	 * Sets the IdP whose certificates are read.
	 *
	 * @param idpEntityId the IdP entity identifier.
	 */
	public void init(String idpEntityId) {
		// Only read when a certificate is looked up, so it must be set before
		// getSigningCertificate or getEncryptionCertificate is called.
		this.idpEntityId = idpEntityId;
	}

	/**
	 * Loads the metadata from the given location.
	 *
	 * @param location where the metadata is.
	 * @throws MetadataProviderException if the metadata can not be loaded.
	 */
	public abstract void retrieveMetadata(String location) throws MetadataProviderException;

	/**
	 * Initializes the given metadata provider and resolves credentials from it.
	 *
	 * @param metadataProvider the provider that loads the metadata.
	 * @throws MetadataProviderException if the metadata can not be loaded.
	 */
	protected void setMetadataProvider(AbstractMetadataProvider metadataProvider) throws MetadataProviderException {
		// The parser pool must be set before initialize, since initialize parses the metadata.
		metadataProvider.setParserPool(new BasicParserPool());
		metadataProvider.initialize();
		// Replaces any earlier resolver. Until retrieveMetadata has run, this field is null and
		// certificate lookups fail.
		this.credentialResolver = new MetadataCredentialResolver(metadataProvider);
	}

	/**
	 * Gets the IdP signing certificate.
	 *
	 * @return the signing certificate, or null if the metadata has none.
	 * @throws SecurityException if the credentials can not be resolved.
	 */
	public X509Certificate getSigningCertificate() throws SecurityException {
		return this.getCertificate(UsageType.SIGNING);
	}

	/**
	 * Gets the IdP encryption certificate.
	 *
	 * @return the encryption certificate, or null if the metadata has none.
	 * @throws SecurityException if the credentials can not be resolved.
	 */
	public X509Certificate getEncryptionCertificate() throws SecurityException {
		return this.getCertificate(UsageType.ENCRYPTION);
	}

	/**
	 * Gets the certificate of the IdP SSO descriptor (SAML 2.0) for the given
	 * key usage.
	 */
	private X509Certificate getCertificate(UsageType usage) throws SecurityException {
		// All three criteria must match: this entity, its SAML 2.0 IdP role and the requested key
		// usage.
		CriteriaSet criteriaSet = new CriteriaSet();
		criteriaSet.add(new EntityIDCriteria(this.idpEntityId));
		// Limits the lookup to the IdP SSO descriptor, so keys in other roles of the same entity
		// are ignored.
		criteriaSet.add(new MetadataCriteria(IDPSSODescriptor.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML20P_NS));
		criteriaSet.add(new UsageCriteria(usage));
		// Only the first matching credential is used. The cast assumes the metadata keys are X.509
		// credentials.
		X509Credential credential = (X509Credential) this.credentialResolver.resolveSingle(criteriaSet);
		logger.debug("{} credential of {}: {}", usage, this.idpEntityId, credential);
		// A missing key yields null, not an exception, so callers must check for it.
		return credential == null ? null : credential.getEntityCertificate();
	}
}
