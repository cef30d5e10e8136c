/*
 * Stand-in for the Oracle Database that loads BCSign and calls it through its
 * call spec: it hands in BLOB and CHAR values, as the server's own would, and
 * takes the result. It does the database's part and no more.
 */
package com.normelia.digsig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;

public class Database {
	/* An in-memory BLOB, needing no connection */
	public static class Blob extends BLOB {
		public byte[] bytes;

		public Blob(byte[] bytes) throws SQLException {
			this.bytes = bytes;
		}

		public InputStream getBinaryStream() {
			return new ByteArrayInputStream(bytes);
		}

		/* Positions start at 1; what is written overwrites from there on */
		public OutputStream setBinaryStream(final long pos) {
			return new ByteArrayOutputStream() {
				public void close() {
					byte[] all = Arrays.copyOf(bytes, Math.max(bytes.length,
							(int) pos - 1 + count));
					System.arraycopy(buf, 0, all, (int) pos - 1, count);
					bytes = all;
				}
			};
		}
	}

	public static CHAR chars(String s) throws SQLException {
		return s == null ? null : new CHAR(s,
				CharacterSet.make(CharacterSet.AL32UTF8_CHARSET));
	}

	/**
	 * Arguments: document signature-out keystore.p12 keystore-password [alias
	 * [key-password]]; a missing one is passed as NULL
	 */
	public static void main(String[] args) throws Exception {
		String[] a = Arrays.copyOf(args, 6);
		Blob output = new Blob(new byte[0]);
		String result = BCSign.PKCS7Sign(
				new Blob(Files.readAllBytes(Paths.get(a[0]))), output,
				new Blob(Files.readAllBytes(Paths.get(a[2]))), chars(a[4]),
				chars(a[3]), chars(a[5]));

		if (result != null) {
			System.err.print(result);
			System.exit(1);
		}
		Files.write(Paths.get(a[1]), output.bytes);
	}
}
