/*
 * Tests CertificateUtils: how ExtractCertificateInfo picks an issuer label from a certificate's
 * issuer name, and how getAttributeFromSubjectDN reads one attribute out of a distinguished-name
 * string. The static token helper is also used by the image-parameter builder tests to make
 * certificates.
 */
package rs.garvilio.apr.nexu.util;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.europa.esig.dss.model.x509.CertificateToken;

import java.security.KeyPair;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.TestPki;

class CertificateUtilsTest {

	/**
	 * One key pair serves every certificate made here, so the same key is both the certified
	 * public key and the signing key.
	 */
	private static final KeyPair keys = TestPki.keyPair();

	/** A certificate with the given subject and issuer names; its signature is not what is tested. */
	static CertificateToken token(String subject, String issuer) throws Exception {
		return new CertificateToken(TestPki.issue(
				TestPki.builder(subject, new X500Name(issuer), keys.getPublic(), -1, 30), keys.getPrivate()));
	}

	@Test
	void theIssuerIsItsOrganisationElseItsCommonName() throws Exception {
		// When the issuer name has an O attribute its value is used; with only CN present, the CN
		// value is used instead.
		assertAll(
				() -> assertEquals("Issuer Org", CertificateUtils.ExtractCertificateInfo(
						token("CN=A", "CN=Issuer CA,O=Issuer Org")).getIssuer()),
				() -> assertEquals("Issuer CA", CertificateUtils.ExtractCertificateInfo(
						token("CN=A", "CN=Issuer CA")).getIssuer()));
	}

	@Test
	void getAttributeFromSubjectDNMatchesWholeNamesUpToTheNextComma() {
		// The requested key must match a whole attribute name, so NAME finds nothing inside
		// GIVENNAME and yields null, as does an absent OU. The value runs up to the next comma and
		// keeps its inner spaces.
		assertAll(
				() -> assertEquals("Ana", CertificateUtils.getAttributeFromSubjectDN("SURNAME=Petrovic, NAME=Ana", "NAME")),
				() -> assertNull(CertificateUtils.getAttributeFromSubjectDN("GIVENNAME=Ana, SURNAME=Petrovic", "NAME")),
				() -> assertEquals("Ana Petrovic", CertificateUtils.getAttributeFromSubjectDN("CN=Ana Petrovic, O=Org", "CN")),
				() -> assertEquals("Org", CertificateUtils.getAttributeFromSubjectDN("CN=Ana Petrovic, O=Org", "O")),
				() -> assertNull(CertificateUtils.getAttributeFromSubjectDN("CN=Ana Petrovic, O=Org", "OU")));
	}
}
