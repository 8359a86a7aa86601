/*
 * Checks that IdP metadata can be loaded for given entity IDs, from files and over HTTP, and that
 * it yields both a signing and an encryption certificate. Each test goes through
 * assertFilesystemMetadata or assertHTTPMetadata. These create the matching SAMLIdPMetadata, call
 * init with the entity ID, then retrieveMetadata with the file path or URL, and pass the result to
 * assertMetadata. The SAMLTest base class runs OpenSAML initialization before each test. Tests
 * that reach the real IdPs are ignored, and a local HTTP server serves the TestShib file instead.
 */
package cat.gencat.ctti.canigo.arch.security.saml.validation;

import cat.gencat.ctti.canigo.arch.security.saml.validation.metadata.SAMLIdPFilesystemMetadata;
import cat.gencat.ctti.canigo.arch.security.saml.validation.metadata.SAMLIdPHTTPMetadata;
import cat.gencat.ctti.canigo.arch.security.saml.validation.metadata.SAMLIdPMetadata;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test of metadata classes. This test verifies that metadata are retrieved for
 * three given entity identifiers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SAMLMetadataTest extends SAMLTest {

	/** Logger. */
	private static final Logger logger = LoggerFactory.getLogger(SAMLMetadataTest.class);
	
	/**
	 * Tests Filesystem metadata retrieve for TestShib.
	 */
	@Test
	public void readFilesystemMetadataTestShib() throws MetadataProviderException,
			org.opensaml.xml.security.SecurityException {
		String idpEntityId = "https://idp.testshib.org/idp/shibboleth";
		String metadataFile = SAMLTestUtils.TESTSHIB_METADATA_FILE;
		assertFilesystemMetadata(idpEntityId, metadataFile);
	}
	
	/**
	 * Tests Filesystem metadata retrieve for an ADFS IdP.
	 */
	@Test
	public void readFilesystemMetadataNexTReT() throws MetadataProviderException,
			org.opensaml.xml.security.SecurityException {
		String idpEntityId = "http://idp.example/adfs/services/trust";
		String metadataFile = SAMLTestUtils.NEXTRET_METADATA_FILE;
		assertFilesystemMetadata(idpEntityId, metadataFile);
	}

	/**
	 * Tests Filesystem metadata retrieve for ssocircle.
	 */
	@Test
	public void readFilesystemMetadataSSOCircle() throws MetadataProviderException,
			org.opensaml.xml.security.SecurityException {
		String idpEntityId = "https://idp.ssocircle.com";
		String metadataFile = SAMLTestUtils.SSOCIRCLE_METADATA_FILE;
		assertFilesystemMetadata(idpEntityId, metadataFile);
	}

	private void assertFilesystemMetadata(String idpEntityId, String metadataFile) throws MetadataProviderException,
			org.opensaml.xml.security.SecurityException {
		// init receives the entity ID before retrieveMetadata loads the file; the HTTP helper uses
		// the same order.
		SAMLIdPMetadata sim = new SAMLIdPFilesystemMetadata();
		sim.init(idpEntityId);
		sim.retrieveMetadata(metadataFile);
		
		assertMetadata(sim);
	}

	/**
	 * Tests HTTP metadata retrieve for an ADFS IdP.
	 */
	@Test
	@Ignore("Only useful to integration test: ExampleIdP")
	public void readHTTPMetadataNexTReT() throws MetadataProviderException,
			org.opensaml.xml.security.SecurityException {
		String idpEntityId = "http://idp.example/adfs/services/trust";
		String metadataUrl = "https://idp.example/federationmetadata/2007-06/federationmetadata.xml";

		assertHTTPMetadata(idpEntityId, metadataUrl);
	}

	/**
	 * Tests HTTP metadata retrieve for ssocircle.
	 */
	@Test
	@Ignore("Only useful to integration test: SSOCircle")
	public void readHTTPMetadataSSOCircle() throws MetadataProviderException,
			org.opensaml.xml.security.SecurityException {
		String idpEntityId = "https://idp.ssocircle.com";
		String metadataUrl = "https://idp.ssocircle.com/meta-idp.xml";
		assertHTTPMetadata(idpEntityId, metadataUrl);
	}

	/**
	 * Tests HTTP metadata retrieve from a server started on this machine.
	 */
	@Test
	public void readHTTPMetadataLocal() throws Exception {
		// Reads the file up front so the handler can send it with an exact content length.
		byte[] metadata = Files.readAllBytes(Paths.get(SAMLTestUtils.TESTSHIB_METADATA_FILE));
		// Binds to loopback on port 0 so the system picks a free port; a backlog of 0 means the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/metadata.xml", exchange -> {
			// Passing the byte count declares a fixed-length body of exactly these bytes.
			exchange.sendResponseHeaders(200, metadata.length);
			exchange.getResponseBody().write(metadata);
			// Closing the exchange ends the response so the client's read completes.
			exchange.close();
		});
		server.start();
		try {
			assertHTTPMetadata("https://idp.testshib.org/idp/shibboleth",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/metadata.xml");
		} finally {
			// Runs even when an assertion fails, so the server and its port are released; a delay
			// of 0 stops without waiting for open exchanges.
			server.stop(0);
		}
	}

	/**
	 * Fetches metadata over the network. The callers that reach the real IdPs are ignored outside
	 * integration runs.
	 */
	private void assertHTTPMetadata(String idpEntityId, String metadataUrl) throws MetadataProviderException,
			org.opensaml.xml.security.SecurityException {
		SAMLIdPMetadata sim = new SAMLIdPHTTPMetadata();
		sim.init(idpEntityId);
		sim.retrieveMetadata(metadataUrl);
		
		assertMetadata(sim);
	}

	/**
	 * Both certificates must be non-null; each is logged through its toString form for inspection.
	 */
	private void assertMetadata(SAMLIdPMetadata sim) throws org.opensaml.xml.security.SecurityException {
		X509Certificate signingCertificate = sim.getSigningCertificate();
		Assert.assertNotNull(signingCertificate);
		logger.info("Signing certificate:\n{}", signingCertificate);

		X509Certificate encryptionCertificate = sim.getEncryptionCertificate();
		Assert.assertNotNull(encryptionCertificate);
		logger.info("Encryption certificate:\n{}", encryptionCertificate);
	}

}
