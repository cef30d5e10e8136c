package com.normelia.digsig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import oracle.sql.BLOB;
import oracle.sql.CHAR;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BCSign {
	private BCSign() {
	}

	/**
	 * This method signs a document using Bouncy Castle
	 */
	public static String PKCS7Sign(BLOB inputFile, BLOB outputFile,
			BLOB keystore, CHAR certAlias, CHAR keystorePassword,
			CHAR privatekeyPassword) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		InputStream keystoreInputStream = null;

		try {

			if (inputFile != null) {
				inputStream = inputFile.getBinaryStream();
			}

			if (outputFile != null) {
				// BLOB positions start at 1, so writing begins at the first byte.
				outputStream = outputFile.setBinaryStream(1L);
			}

			if (keystore != null) {
				keystoreInputStream  = keystore.getBinaryStream();
			}

			String certAliasString = certAlias != null ? certAlias.getString()
					: "";

			String keystorePasswordString = keystorePassword != null ? keystorePassword
					.getString() : "";

			// If no private key password is given, the keystore password is used for the key too.
			String privatekeyPasswordString = privatekeyPassword != null ? privatekeyPassword
					.getString() : keystorePasswordString;

			/**
			 * Create a byte array
			 */
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int nRead;
			byte[] data = new byte[16384];

			while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}

			buffer.flush();

			/* Instantiate variables */
			KeyStore ks = null;
			PrivateKey key = null;
			Certificate[] chain = null;
			Certificate storecert = null;
			ArrayList list = new ArrayList();
			CertStore chainStore = null;
			String alias = null;

			/* Insert bouncy castle provider into security chain */
			Security.addProvider(new BouncyCastleProvider());

			/* Create a keystore and load store information */
			ks = KeyStore.getInstance("PKCS12");
			ks.load(keystoreInputStream, keystorePasswordString.toCharArray());

			/* If not specified, use first certificate in store */
			if ("".equals(certAliasString)) {
				// An empty alias picks the first alias the store lists; an empty store throws
				// here.
				alias = ks.aliases().nextElement();
			} else {
				alias = certAliasString;
			}

			/* Extract private key and cert chains */
			key = (PrivateKey) ks.getKey(alias, privatekeyPasswordString
					.toCharArray());
			chain = ks.getCertificateChain(alias);

			/* Create a CMS Signed Data generator */
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

			/* Add signer information to generator */
			storecert = ks.getCertificate(alias);
			generator
					.addSigner(key, (X509Certificate) storecert,
							CMSSignedDataGenerator.DIGEST_SHA256);

			/* Put certs in list and create cert store */
			for (int i = 0; i < chain.length; i++) {
				// The whole chain is embedded so a verifier can build the path to the signer.
				list.add(chain[i]);
			}

			// The "BC" provider name only resolves because the provider was registered above.
			chainStore = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(list), "BC");

			/* Add certs to generator */
			generator.addCertificatesAndCRLs(chainStore);

			/* Create CMS Signed Data, sign content unattached from original doc */
			CMSProcessable content = new CMSProcessableByteArray(buffer
					.toByteArray());
			// Passing false leaves the signed content out of the CMS structure, so the output
			// holds only the detached signature and certificates; verifying it also needs the
			// original document bytes.
			CMSSignedData signedData = generator.generate(content, false, "BC");

			outputStream.write(signedData.getEncoded());
			outputStream.close();

			// A null result is the only success signal.
			return null;
		} catch (Throwable t) {
			// Every failure, checked or not, comes back as stack trace text instead of being
			// thrown, so callers must treat any non-null result as an error.
			return getStackTraceString(t);
		} finally {
			/* Close the LOB streams, whether signing worked or not */
			close(inputStream);
			close(keystoreInputStream);
			close(outputStream);
		}
	}

	/* MISC HELPER FUNCTIONS */

	public static String getStackTraceString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		t.printStackTrace(pw);
		return sw.toString();
	}

	/* Closes a stream if it was opened; a failure here leaves the result as it is */
	private static void close(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
		}
	}

}
