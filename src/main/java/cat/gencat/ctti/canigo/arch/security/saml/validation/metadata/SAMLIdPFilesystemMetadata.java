package cat.gencat.ctti.canigo.arch.security.saml.validation.metadata;

import java.io.File;

import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;

/**
 * IdP certificates read from a metadata file.
 */
public class SAMLIdPFilesystemMetadata extends SAMLIdPMetadata {

	/**
	 * Loads the metadata from the given file.
	 *
	 * @param location the path of the metadata file.
	 * @throws MetadataProviderException if the file can not be read or parsed.
	 */
	@Override
	public void retrieveMetadata(String location) throws MetadataProviderException {
		// A relative path resolves against the working directory; load errors surface from this
		// call, because setMetadataProvider initializes the provider.
		this.setMetadataProvider(new FilesystemMetadataProvider(new File(location)));
	}
}
