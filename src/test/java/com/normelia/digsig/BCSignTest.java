/*
 * Tests that BCSign.PKCS7Sign writes a detached SHA-256 CMS signature into an in-memory output
 * blob and returns null on success. Each test calls sign, which resets output, then reads the
 * signature back from output.bytes. The signature is checked against the certificate stored under
 * "signer" in the same PKCS#12 file, so verifies only works after sign has run.
 */
package com.normelia.digsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Test;

public class BCSignTest {
	static final String KEYSTORE = "src/test/resources/keystore.p12";
	static final byte[] DOCUMENT = "document".getBytes();

	Database.Blob output;

	String sign(String alias, String keystorePassword, String keyPassword)
			throws Exception {
		// The blob's setBinaryStream overwrites from the given position, so a fresh empty blob
		// keeps leftovers of an earlier, longer signature out of the result.
		output = new Database.Blob(new byte[0]);
		return BCSign.PKCS7Sign(new Database.Blob(DOCUMENT), output,
				new Database.Blob(Files.readAllBytes(Paths.get(KEYSTORE))),
				Database.chars(alias), Database.chars(keystorePassword),
				Database.chars(keyPassword));
	}

	X509Certificate certificate() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(KEYSTORE), "secret".toCharArray());
		return (X509Certificate) ks.getCertificate("signer");
	}

	/* Verifies the detached signature in output against the given content */
	boolean verifies(byte[] content) throws Exception {
		// The content is passed in separately because the signature is detached; other bytes make
		// verify throw a digest mismatch.
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(
				content), output.bytes);
		SignerInformation signer = (SignerInformation) signed.getSignerInfos()
				.getSigners().iterator().next();
		assertEquals(CMSSignedDataGenerator.DIGEST_SHA256, signer
				.getDigestAlgOID());
		return signer.verify(certificate(), "BC");
	}

	@Test
	public void signsDetachedWithEmbeddedCertificate() throws Exception {
		assertNull(sign("signer", "secret", "secret"));
		CMSSignedData signed = new CMSSignedData(output.bytes);
		// Null here shows the document itself is not embedded.
		assertNull(signed.getSignedContent());
		assertTrue(signed.getCertificatesAndCRLs("Collection", "BC")
				.getCertificates(null).contains(certificate()));
		assertTrue(verifies(DOCUMENT));
		assertThrows(CMSSignerDigestMismatchException.class,
				() -> verifies("other".getBytes()));
	}

	@Test
	public void emptyOrNullAliasWithNullKeyPasswordSigns() throws Exception {
		for (String alias : new String[] { null, "" }) {
			// A null or empty alias with a null key password must still yield a signature that
			// verifies against the "signer" certificate.
			assertNull(sign(alias, "secret", null));
			assertTrue(verifies(DOCUMENT));
		}
	}

	@Test
	public void wrongPasswordReturnsStackTrace() throws Exception {
		// Failure comes back as returned text, not a thrown exception.
		assertTrue(sign("signer", "wrong", null).contains("IOException"));
	}
}
