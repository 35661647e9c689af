/*
 * Tests PDFSignatureImageParametersBuilder, which turns a certificate or explicit name, signing
 * date, language index, image position, document and AppConfig into DSS SignatureImageParameters.
 * The built text is multiline: a heading, the signer's name, an issuer label and value, then the
 * date. The image position decides the page and alignment, and the config supplies the field
 * origin offsets. Certificates come from the shared token helper in CertificateUtilsTest.
 */
package rs.garvilio.apr.nexu.util;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.garvilio.apr.nexu.util.CertificateUtilsTest.token;

import eu.europa.esig.dss.enumerations.VisualSignatureAlignmentHorizontal;
import eu.europa.esig.dss.enumerations.VisualSignatureAlignmentVertical;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.SignatureFieldParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import lu.nowina.nexu.api.AppConfig;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.model.PDFImageSimplePosition.SimpleImagePosition;

class PDFSignatureImageParametersBuilderTest {

	/**
	 * Builds the parameters and keeps only the visible text of the signature image.
	 */
	private static String text(PDFSignatureImageParametersBuilder builder) throws Exception {
		return builder.build().getTextParameters().getText();
	}

	private static String signer(CertificateToken token) throws Exception {
		return text(new PDFSignatureImageParametersBuilder().setToken(token)).split("\n")[1];
	}

	@Test
	void theSignersNameComesFromTheFirstSourceThatHasOne() throws Exception {
		CertificateToken pseudonym = token("CN=Ana Petrovic 12345,SURNAME=Petrovic,GIVENNAME=Ana,2.5.4.65=Ana P", "CN=CA");
		// The cases show the order of sources: an explicit name from setImeIPrezime, then the
		// pseudonym, then surname followed by given name, then a dash standing in for a missing
		// surname, then the CN without its last word. A two-word CN with no other name attribute
		// throws, and so does a build with neither token nor explicit name.
		assertAll(
				() -> assertEquals("Explicit Name", text(new PDFSignatureImageParametersBuilder()
						.setToken(pseudonym).setImeIPrezime("Explicit Name")).split("\n")[1]),
				() -> assertEquals("Ana P", signer(pseudonym)),
				() -> assertEquals("Petrovic Ana", signer(token("CN=Ana Petrovic 12345,SURNAME=Petrovic,GIVENNAME=Ana", "CN=CA"))),
				() -> assertEquals("- Ana", signer(token("CN=Ana Petrovic 12345,GIVENNAME=Ana", "CN=CA"))),
				() -> assertEquals("Ana Petrovic", signer(token("CN=Ana Petrovic 12345", "CN=CA"))),
				() -> assertThrows(RuntimeException.class, () -> signer(token("CN=Ana Petrovic", "CN=CA"))),
				() -> assertThrows(RuntimeException.class, () -> new PDFSignatureImageParametersBuilder().build()));
	}

	@Test
	void topPositionsKeepThePageAndBottomPositionsTakeTheLastPage() throws Exception {
		// A two-page PDF is built in memory so that the last page, 2, can be told apart from the
		// default page that top positions keep.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.addPage(new PDPage());
			document.save(pdf);
		}
		// Read from a fresh SignatureFieldParameters rather than written out, so the expectation
		// follows the library's own default.
		int defaultPage = new SignatureFieldParameters().getPage();
		assertAll(
				() -> assertPlaced(SimpleImagePosition.TOP_RIGHT, pdf, defaultPage,
						VisualSignatureAlignmentHorizontal.RIGHT, VisualSignatureAlignmentVertical.TOP),
				() -> assertPlaced(SimpleImagePosition.TOP_LEFT, pdf, defaultPage,
						VisualSignatureAlignmentHorizontal.LEFT, VisualSignatureAlignmentVertical.TOP),
				() -> assertPlaced(SimpleImagePosition.BOTTOM_RIGHT, pdf, 2,
						VisualSignatureAlignmentHorizontal.RIGHT, VisualSignatureAlignmentVertical.BOTTOM),
				() -> assertPlaced(SimpleImagePosition.BOTTOM_LEFT, pdf, 2,
						VisualSignatureAlignmentHorizontal.LEFT, VisualSignatureAlignmentVertical.BOTTOM));
	}

	private static void assertPlaced(SimpleImagePosition position, ByteArrayOutputStream pdf, int page,
			VisualSignatureAlignmentHorizontal horizontal, VisualSignatureAlignmentVertical vertical) throws Exception {
		// An explicit name is set so the build needs no certificate; only the page and the two
		// alignments are checked.
		SignatureImageParameters parameters = new PDFSignatureImageParametersBuilder().setImeIPrezime("A")
				.setDocument(new InMemoryDocument(pdf.toByteArray())).setImagePosition(position).build();
		assertEquals(page, parameters.getFieldParameters().getPage());
		assertEquals(horizontal, parameters.getVisualSignatureAlignmentHorizontal());
		assertEquals(vertical, parameters.getVisualSignatureAlignmentVertical());
	}

	@Test
	void theTextFollowsTheLanguageIndexAndTheOffsetsComeFromTheConfig() throws Exception {
		CertificateToken token = token("CN=Ana Petrovic 12345", "CN=Issuer CA,O=Issuer Org");
		// Built from a local time in the system zone, so the expected text stays the same on any
		// machine, provided the builder formats in that zone as well.
		Date signingDate = Date.from(LocalDateTime.of(2026, 3, 5, 14, 7, 9).atZone(ZoneId.systemDefault()).toInstant());
		AppConfig config = new AppConfig();
		config.setSignatureImageXOffset(12);
		config.setSignatureImageYOffset(34);
		// Index 1 gives Latin-script text; the assertions below show that leaving it unset gives
		// Cyrillic and that index 2 gives English.
		PDFSignatureImageParametersBuilder builder = new PDFSignatureImageParametersBuilder()
				.setToken(token).setTextLangIndex(1).setSigningDate(signingDate).setAppConfig(config);
		SignatureImageParameters latin = builder.build();
		// No AppConfig is set here, which shows that the field origins fall back to zero.
		SignatureImageParameters noConfig = new PDFSignatureImageParametersBuilder().setToken(token).build();

		assertAll(
				() -> assertEquals("Digitalno potpisano \nAna Petrovic\nizdavalac sertifikata: \nIssuer Org\n05.03.2026. 14:07:09",
						latin.getTextParameters().getText()),
				() -> assertTrue(text(new PDFSignatureImageParametersBuilder().setToken(token))
						.matches("(?s)Дигитално потписано .*издавалац сертификата: .*")),
				() -> assertTrue(text(new PDFSignatureImageParametersBuilder().setToken(token).setTextLangIndex(2))
						.matches("(?s)Digitally signed .*certificate issued by: .*")),
				() -> assertEquals(12, latin.getFieldParameters().getOriginX()),
				() -> assertEquals(34, latin.getFieldParameters().getOriginY()),
				() -> assertEquals(0, noConfig.getFieldParameters().getOriginX()),
				() -> assertEquals(0, noConfig.getFieldParameters().getOriginY()));
	}
}
