/*
 * Drives CommonCertificateValidator with certificates from one TestPki CA, checking each failed
 * case by the bundle texts written into the entry. setUp issues a good and a revoked certificate
 * for the same key and subject, and wraps an in-memory CRL that lists only the revoked one, so no
 * network is used. The shared validator has that CRL source and no OCSP source. validate wraps a
 * certificate in a key entry and runs validateKey, and assertInvalid compares result and reason
 * with bundle keys built from short suffixes. A separate test calls checkCertificateName directly
 * and expects its refusals as QualifiedCertifivateValidationException.
 */
package rs.garvilio.apr.nexu.smartcard.validation;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.revocation.crl.CRLSource;
import eu.europa.esig.dss.spi.x509.revocation.crl.CRLToken;
import eu.europa.esig.dss.spi.x509.revocation.crl.ExternalResourcesCRLSource;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPToken;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.TestPki;
import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;
import rs.garvilio.apr.nexu.model.ValidationContextModel;

class CommonCertificateValidatorTest {

	/**
	 * All expected texts come from this bundle, so the tests follow its wording.
	 */
	private static final ResourceBundle bundle = GlobalRBundle.getBundle();
	private static final String SUBJECT = "CN=Ana Petrovic 12345";
	/**
	 * One key pair serves every leaf certificate; only the certificate differs between cases.
	 */
	private static final KeyPair keys = TestPki.keyPair();
	private static TestPki pki;
	private static X509Certificate good;
	/**
	 * Same key and subject as good but a different serial, which is the one the CRL lists.
	 */
	private static X509Certificate revoked;
	private static CommonCertificateValidator validator;
	private static CRLSource crlSource;

	@BeforeAll
	static void setUp() throws Exception {
		pki = new TestPki("CN=Pool CA,O=Pool CA Org");
		good = pki.issue(TestPki.qualified(pki.builder(SUBJECT, keys.getPublic()), null));
		revoked = pki.issue(TestPki.qualified(pki.builder(SUBJECT, keys.getPublic()), null));
		// The CRL is parsed from its encoded bytes, so revocation data comes from memory instead
		// of a URL.
		ExternalResourcesCRLSource crls = new ExternalResourcesCRLSource(new ByteArrayInputStream(pki.crl(revoked).getEncoded()));
		// Adapts the external source to the CRLSource interface with a lambda, casting its token
		// to CRLToken.
		crlSource = (certificate, issuer) -> (CRLToken) crls.getRevocationToken(certificate, issuer);
		// null for the OCSP source, so revocation is decided by the CRL alone here.
		validator = new CommonCertificateValidator(List.of(pool()), null, crlSource);
	}

	private static ValidatedKeyEntry validate(CommonCertificateValidator validator, X509Certificate certificate) {
		// The chain holds only the leaf; the CA is reachable only through the pool.
		ValidatedKeyEntry entry = new ValidatedKeyEntry(new KSPrivateKeyEntry("key",
				new KeyStore.PrivateKeyEntry(keys.getPrivate(), new Certificate[] { certificate })));
		validator.validateKey(entry);
		return entry;
	}

	@Test
	void aQualifiedCertificateIsValidWithItsIssuer() throws Exception {
		ValidatedKeyEntry entry = validate(validator, good);
		// The invalid reason serves as the failure message, so a failure shows why validation
		// refused.
		assertTrue(entry.isValid(), entry.getInvalidReason());
		// The validator is expected to record the pool's CA as the issuer.
		assertEquals(new CertificateToken(pki.ca), entry.getIssuerToken());
	}

	@Test
	void eachFailedCheckGivesItsOwnResult() throws Exception {
		// Keys and a CA outside the pool, for the self-signed and untrusted cases.
		KeyPair outsiderKeys = TestPki.keyPair();
		TestPki outsider = new TestPki("CN=Outside CA");
		// Has the qualified statements but keyUsage digitalSignature instead of nonRepudiation, so
		// that only the key usage check fails.
		X509v3CertificateBuilder noNonRepudiation = pki.builder(SUBJECT, keys.getPublic())
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
				.addExtension(Extension.qCStatements, false, new DERSequence(new QCStatement[] {
						new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
						new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD) }));
		// Has nonRepudiation but only the compliance statement, without QcSSCD, so that only the
		// statement check fails.
		X509v3CertificateBuilder oneStatement = pki.builder(SUBJECT, keys.getPublic())
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation))
				.addExtension(Extension.qCStatements, false, new DERSequence(
						new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
		// No OCSP and no CRL source, so even the good certificate cannot get a revocation status.
		CommonCertificateValidator noRevocationSource = new CommonCertificateValidator(
				List.of(pool()), null, null);

		// assertAll runs every case and reports all failures together. Each case breaks one rule:
		// a self-signed certificate, one valid from ten days ago to yesterday, one from the
		// outside CA, the two incomplete ones, the revoked one, and the good one without
		// revocation sources, whose reason is not checked.
		assertAll(
				() -> assertInvalid(validate(validator, TestPki.issue(TestPki.qualified(TestPki.builder(
						"CN=Self Signed", new X500Name("CN=Self Signed"), outsiderKeys.getPublic(), -1, 30), null),
						outsiderKeys.getPrivate())), "selfsigned", "selfsigned.reason"),
				() -> assertInvalid(validate(validator, pki.issue(TestPki.qualified(TestPki.builder(
						SUBJECT, pki.caName(), keys.getPublic(), -10, -1), null))), "invalid", "timerange.reason"),
				() -> assertInvalid(validate(validator, outsider.issue(TestPki.qualified(
						outsider.builder(SUBJECT, keys.getPublic()), null))), "untrusted", "untrusted.reason"),
				() -> assertInvalid(validate(validator, pki.issue(noNonRepudiation)), "notqualified", "keyusage.reason"),
				() -> assertInvalid(validate(validator, pki.issue(oneStatement)), "notqualified", "qcstatement.reason"),
				() -> assertInvalid(validate(validator, revoked), "revoked", "revocation.reason.crlrevoked"),
				() -> assertInvalid(validate(noRevocationSource, good), "revocationunknown", null));
	}

	@Test
	void aGoodOcspAnswerCountsOnlyWhenTheIssuerSignedIt() throws Exception {
		// A GOOD answer signed with the CA key makes the revoked certificate valid, so that answer
		// is taken before the CRL.
		assertTrue(validate(ocspAnswersGood(pki.caKeys.getPrivate()), revoked).isValid());
		// The same answer signed with the leaf's own key is not accepted, and the CRL's revocation
		// stands.
		assertInvalid(validate(ocspAnswersGood(keys.getPrivate()), revoked), "revoked", "revocation.reason.crlrevoked");
	}

	private static CommonCertificateValidator ocspAnswersGood(PrivateKey signer) throws Exception {
		// The certificate ID uses SHA-1 hashes of the issuer's name and key.
		var sha1 = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
		// The responder ID always names the CA's public key; only the signing key changes between
		// the two uses.
		BasicOCSPResp response = new JcaBasicOCSPRespBuilder(pki.ca.getPublicKey(), sha1)
				.addResponse(new JcaCertificateID(sha1, pki.ca, revoked.getSerialNumber()), CertificateStatus.GOOD)
				.build(TestPki.contentSigner(signer), null, new Date());
		// Every OCSP request gets this one answer, wrapped as a token for the requested
		// certificate and issuer, while the CRL source is kept for when the answer is not
		// accepted.
		return new CommonCertificateValidator(List.of(pool()),
				(certificate, issuer) -> new OCSPToken(response, response.getResponses()[0], certificate, issuer), crlSource);
	}

	/**
	 * A fresh pool holding only the CA, built for each validator.
	 */
	private static ValidationContextModel pool() {
		ValidationContextModel pool = new ValidationContextModel();
		pool.getValidationPool().add(new CertificateToken(pki.ca));
		return pool;
	}

	private static void assertInvalid(ValidatedKeyEntry entry, String result, String reason) {
		assertFalse(entry.isValid());
		assertEquals(bundle.getString("certificate.validation.result." + result), entry.getInvalidResult());
		// Passing null skips the reason check, for cases whose reason text is not fixed here.
		if (reason != null)
			assertEquals(bundle.getString("certificate.validation." + reason), entry.getInvalidReason());
	}

	@Test
	void checkCertificateNameValidatesTheJmbgOrNeedsTheForeignerExtensions() throws Exception {
		// Each refused value differs from the first accepted one in one way: its last digit, a
		// letter in place of a digit, one digit fewer, or 32 as its first two digits. A name
		// without such a value is refused unless the three given extensions are present.
		assertAll(
				() -> assertDoesNotThrow(() -> checkName("Ana Petrovic X-0101990710008")),
				() -> assertNameRefused("Ana Petrovic X-0101990710009", "jmbgcontrol.reason"),
				() -> assertNameRefused("Ana Petrovic X-01019907100A8", "jmbgnondigit.reason"),
				() -> assertNameRefused("Ana Petrovic X-010199071000", "jmbglength.reason"),
				() -> assertNameRefused("Ana Petrovic X-3201990710008", "jmbgbaddate.reason"),
				() -> assertDoesNotThrow(() -> checkName("Ana Petrovic X-0101990660005")),
				() -> assertNameRefused("John Smith 12345", "jmbgextensionsabsent.reason"),
				() -> assertDoesNotThrow(() -> checkName("John Smith 12345", "1.3.6.1.0.1", "1.3.6.1.0.2", "1.3.6.1.0.3")));
	}

	private static void checkName(String commonName, String... extensions) throws Exception {
		// Only the subject and the extensions matter here; no qualified extensions are added.
		X509v3CertificateBuilder builder = pki.builder("CN=" + commonName, keys.getPublic());
		// Each OID gets a non-critical extension holding the UTF8 string x.
		for (String oid : extensions)
			builder.addExtension(new ASN1ObjectIdentifier(oid), false, new DERUTF8String("x"));
		// Calls the name check alone, without a key entry or revocation lookups.
		validator.checkCertificateName(new CertificateToken(pki.issue(builder)));
	}

	private static void assertNameRefused(String commonName, String reason) {
		QualifiedCertifivateValidationException refused = assertThrows(
				QualifiedCertifivateValidationException.class, () -> checkName(commonName));
		// Only the reason is compared; the result and operation are not checked.
		assertEquals(bundle.getString("certificate.validation." + reason), refused.getReason());
	}
}
