package cat.gencat.ctti.canigo.arch.security.saml.validation;

import cat.gencat.ctti.canigo.arch.security.saml.validation.metadata.SAMLIdPFilesystemMetadata;
import cat.gencat.ctti.canigo.arch.security.saml.validation.metadata.SAMLIdPHTTPMetadata;
import cat.gencat.ctti.canigo.arch.security.saml.validation.metadata.SAMLIdPMetadata;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Response;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;

/**
 * Short example of a service provider validating the SAMLResponse its IdP
 * posted: the IdP signing certificate comes from the IdP metadata, the SP
 * decryption key from a PKCS#12 keystore.
 */
public final class SAMLValidatorExample {

	/** Arguments of the example. */
	private static final String USAGE = "Usage: <IdP metadata file or URL> <IdP entityID> <SP keystore .p12>"
			+ " <keystore password> <SP entityID> <file holding the Base64 SAMLResponse>";

	/**
	 * Not instantiable.
	 */
	private SAMLValidatorExample() {
	}

	/**
	 * Validates the given SAMLResponse and prints the result; exits with 0 when
	 * it is valid, 1 when not and 2 on missing arguments.
	 *
	 * @param args see USAGE.
	 * @throws Exception if a file, the keystore or the metadata can not be read.
	 */
	public static void main(String[] args) throws Exception {
		// All six arguments are required. On missing arguments the program exits with 2 before
		// reading anything.
		if (args.length < 6) {
			System.err.println(USAGE);
			System.exit(2);
		}
		SAMLValidator.init();

		// A location starting with http (which includes https) is fetched; anything else is
		// treated as a file path.
		SAMLIdPMetadata metadata = args[0].startsWith("http") ? new SAMLIdPHTTPMetadata()
				: new SAMLIdPFilesystemMetadata();
		metadata.init(args[1]);
		metadata.retrieveMetadata(args[0]);
		// Holds only the IdP public certificate with no private key, enough to verify signatures.
		// It is null if the metadata has no signing key.
		Credential signingCredential = SecurityHelper.getSimpleCredential(metadata.getSigningCertificate(), null);

		char[] password = args[3].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream keyStoreStream = new FileInputStream(args[2])) {
			keyStore.load(keyStoreStream, password);
		}
		// Only the first alias is used, so the keystore must hold the SP key there, protected by
		// the keystore password.
		String alias = keyStore.aliases().nextElement();
		Credential decryptionCredential = SecurityHelper.getSimpleCredential(
				(X509Certificate) keyStore.getCertificate(alias), (PrivateKey) keyStore.getKey(alias, password));

		SAMLValidator validator = new SAMLValidator();
		// Base64 text is plain ASCII; trim drops a trailing newline from the file.
		String samlResponse = new String(Files.readAllBytes(Paths.get(args[5])), StandardCharsets.US_ASCII).trim();
		Response response = validator.getSamlResponseBase64(samlResponse);
		SAMLValidatorResult result = validator.validate(response, decryptionCredential, signingCredential, args[4]);

		System.out.println("ok: " + result.isOk());
		System.out.println("errMsg: " + result.getErrMsg());
		System.out.println("subject: " + result.getSubject());
		System.out.println("issuer: " + result.getIssuer());
		System.out.println("audience: " + result.getAudience());
		System.out.println("notBefore: " + result.getNotBefore());
		System.out.println("notOnOrAfter: " + result.getNotOnOrAfter());
		System.out.println("attributes: " + result.getAttributes());
		// Exit code 0 means the response is valid and 1 that it is not.
		System.exit(result.isOk() ? 0 : 1);
	}
}
