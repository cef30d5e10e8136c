CREATE OR REPLACE FUNCTION PKCS7Sign(inputFile BLOB, outputFile BLOB,
	keystore BLOB, certAlias VARCHAR2, keystorePassword VARCHAR2,
	privatekeyPassword VARCHAR2) RETURN VARCHAR2
AS LANGUAGE JAVA NAME 'com.normelia.digsig.BCSign.PKCS7Sign(oracle.sql.BLOB, oracle.sql.BLOB, oracle.sql.BLOB, oracle.sql.CHAR, oracle.sql.CHAR, oracle.sql.CHAR) return java.lang.String';
/
