package cat.gencat.ctti.canigo.arch.security.saml.validation.metadata;

import java.util.Timer;

import org.apache.commons.httpclient.HttpClient;
import org.opensaml.saml2.metadata.provider.HTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;

/**
 * IdP certificates read from metadata fetched over HTTP.
 */
public class SAMLIdPHTTPMetadata extends SAMLIdPMetadata {

	/**
	 * Fetches the metadata from the given URL.
	 *
	 * @param location the URL of the metadata.
	 * @throws MetadataProviderException if the metadata can not be fetched or parsed.
	 */
	@Override
	public void retrieveMetadata(String location) throws MetadataProviderException {
		// The timer thread is a daemon, so it does not keep the JVM from exiting. Each call makes
		// a new timer and HTTP client.
		this.setMetadataProvider(new HTTPMetadataProvider(new Timer(true), new HttpClient(), location));
	}
}
