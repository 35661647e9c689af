/*
 * Builds a test PKI: one self-signed RSA CA per instance, leaf certificates it signs, CRLs it
 * signs, and PKCS#12 files holding a key with its chain. An instance first makes its CA key pair
 * and CA certificate. The instance builder and crl then take the issuer name from that
 * certificate, so they work only after construction. Static helpers build and sign certificates
 * for any issuer, which the validator test uses for self-signed and expired certificates.
 */
package rs.garvilio.apr.nexu;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test certificates made with BouncyCastle: a CA, the certificates it issues, its CRL and a
 * PKCS#12 keystore.
 */
public final class TestPki {

	/**
	 * The one password for every keystore made here and for its key entry.
	 */
	public static final String PASSWORD = "secret";
	/**
	 * Seeded with the current time and incremented for each certificate, so serials differ across
	 * all instances in one JVM; CRL entries match certificates by this serial.
	 */
	private static final AtomicLong serials = new AtomicLong(System.currentTimeMillis());

	/**
	 * Initialised before the constructor body runs, so the CA certificate can be signed with it
	 * there.
	 */
	public final KeyPair caKeys = keyPair();
	public final X509Certificate ca;

	public TestPki(String caName) throws Exception {
		// Self-signed: issuer and subject are the same name, and the CA's own private key signs
		// it. It is valid from a day ago for a year, with critical CA constraints and key usage
		// limited to signing certificates and CRLs.
		ca = issue(builder(caName, new X500Name(caName), caKeys.getPublic(), -1, 365)
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)),
				caKeys.getPrivate());
	}

	public static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			// Wrapping the checked exception lets this be called from field initialisers such as
			// caKeys.
			throw new IllegalStateException(e);
		}
	}

	/** A certificate builder for key, valid from fromDays to toDays counted from today. */
	public static X509v3CertificateBuilder builder(String subject, X500Name issuer, PublicKey key, int fromDays, int toDays) {
		// Days are converted to milliseconds as long, so fromDays -10 and toDays -1 give a
		// validity period that ended yesterday.
		long day = TimeUnit.DAYS.toMillis(1), now = System.currentTimeMillis();
		// Every call takes a fresh serial, even if the builder is never used.
		return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serials.incrementAndGet()),
				new Date(now + fromDays * day), new Date(now + toDays * day), new X500Name(subject), key);
	}

	/** A builder for a certificate that this CA issues for key, valid now. */
	public X509v3CertificateBuilder builder(String subject, PublicKey key) {
		// Valid from a day ago to thirty days ahead, so the certificate is already in force when
		// checked at once. It needs ca set, since the issuer name comes from it.
		return builder(subject, caName(), key, -1, 30);
	}

	/** Adds nonRepudiation, the QC compliance and QC SSCD statements and, when given, a CRL URL. */
	public static X509v3CertificateBuilder qualified(X509v3CertificateBuilder builder, String crlUrl) throws Exception {
		// keyUsage is critical and allows only nonRepudiation; the QC statements extension is
		// non-critical.
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation))
				.addExtension(Extension.qCStatements, false, new DERSequence(new QCStatement[] {
						new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
						new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD) }));
		// A null URL leaves out the distribution point, for tests that supply revocation data
		// directly.
		if (crlUrl != null)
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(new GeneralNames(
							new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null) }));
		return builder;
	}

	public X509Certificate issue(X509v3CertificateBuilder builder) throws Exception {
		// Signs with this CA's key. The result chains to this CA only if the builder carries this
		// CA's name as issuer, as the instance builder does.
		return issue(builder, caKeys.getPrivate());
	}

	public static X509Certificate issue(X509v3CertificateBuilder builder, PrivateKey signer) throws Exception {
		// The converter turns BouncyCastle's certificate holder into a JDK X509Certificate.
		return new JcaX509CertificateConverter().getCertificate(builder.build(contentSigner(signer)));
	}

	/** This CA's CRL, valid for a day, listing the given certificates as revoked. */
	public X509CRL crl(X509Certificate... revoked) throws Exception {
		Date now = new Date();
		// Issued under the CA's exact subject name, with this update dated now.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(caName(), now);
		// Next update is a day later, so the CRL is current throughout a test run.
		builder.setNextUpdate(new Date(now.getTime() + TimeUnit.DAYS.toMillis(1)));
		// Each certificate is listed by serial, with revocation time now and reason keyCompromise;
		// with no arguments the CRL lists nothing.
		for (X509Certificate certificate : revoked)
			builder.addCRLEntry(certificate.getSerialNumber(), now, CRLReason.keyCompromise);
		return new JcaX509CRLConverter().getCRL(builder.build(contentSigner(caKeys.getPrivate())));
	}

	/** A PKCS#12 file holding key with its certificate chain, under PASSWORD. */
	public static Path keystore(Path file, PrivateKey key, X509Certificate... chain) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading from null makes an empty in-memory store that is ready for entries.
		store.load(null, null);
		// Alias key; the key entry and the whole file share PASSWORD.
		store.setKeyEntry("key", key, PASSWORD.toCharArray(), chain);
		try (OutputStream out = Files.newOutputStream(file)) {
			// Writes the file, replacing any existing one, and closes the stream even if storing
			// fails.
			store.store(out, PASSWORD.toCharArray());
		}
		return file;
	}

	public X500Name caName() {
		// Taken from the certificate's encoded subject, so issuer names in issued certificates and
		// CRLs match the CA's subject byte for byte.
		return X500Name.getInstance(ca.getSubjectX500Principal().getEncoded());
	}

	public static ContentSigner contentSigner(PrivateKey key) throws Exception {
		// Every certificate, CRL and OCSP answer in these tests is signed with SHA256withRSA.
		return new JcaContentSignerBuilder("SHA256withRSA").build(key);
	}
}
