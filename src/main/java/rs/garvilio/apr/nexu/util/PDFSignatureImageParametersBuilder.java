/*
 * Assembles DSS SignatureImageParameters for a visible PAdES signature. Fluent setters store the
 * options, and build() turns them into field geometry, alignment, a target page and a five-line
 * text block. The signer name and issuer come from the explicit setters or, failing that, from
 * CertificateUtils applied to the token. The heading and issuer label come from the static
 * language tables, chosen by textLangIndex. For bottom positions, build() opens the document with
 * PDFBox to find its page count.
 */
package rs.garvilio.apr.nexu.util;

import eu.europa.esig.dss.enumerations.SignerTextHorizontalAlignment;
import eu.europa.esig.dss.enumerations.SignerTextPosition;
import eu.europa.esig.dss.enumerations.SignerTextVerticalAlignment;
import eu.europa.esig.dss.enumerations.VisualSignatureAlignmentHorizontal;
import eu.europa.esig.dss.enumerations.VisualSignatureAlignmentVertical;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import lu.nowina.nexu.api.AppConfig;

import org.apache.pdfbox.pdmodel.PDDocument;

import rs.garvilio.apr.nexu.model.CertificateInfo;
import rs.garvilio.apr.nexu.model.PDFImageSimplePosition;

public class PDFSignatureImageParametersBuilder {

	/**
	 * Both tables are indexed by textLangIndex, so that index must be 0, 1 or 2, or build() throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String[] PDFSignatureImageHeadingList = new String[3];
	public static String []PDFSignatureImageIssuerLblList = new String[3];

	// index 0: Serbian Cyrillic, 1: Serbian Latin, 2: English
	static {

		PDFSignatureImageHeadingList[0] = "Дигитално потписано";
		PDFSignatureImageHeadingList[1] = "Digitalno potpisano";
		PDFSignatureImageHeadingList[2] = "Digitally signed";

		PDFSignatureImageIssuerLblList[0] = "издавалац сертификата:";
		PDFSignatureImageIssuerLblList[1] = "izdavalac sertifikata:";
		PDFSignatureImageIssuerLblList[2] = "certificate issued by:";

	}

	private PDFImageSimplePosition.SimpleImagePosition	imagePosition = PDFImageSimplePosition.SimpleImagePosition.TOP_RIGHT;
	private DSSDocument document = null;
	private String imeIPrezime = null;
	private String izdavacKartice = null;
	private CertificateToken token = null;

	private AppConfig appConfig = null;

	/**
	 * Defaults to 0, which selects the Cyrillic texts.
	 */
	private int textLangIndex = 0;

	private Date signingDate = null;


	public SignatureImageParameters build() throws IOException {
		SignatureImageParameters imageParameters = new SignatureImageParameters();

		// The field height is fixed at 50; the origin offsets apply only when an AppConfig was
		// set.
		imageParameters.getFieldParameters().setHeight(50);
		if (appConfig != null) {
			imageParameters.getFieldParameters().setOriginX(appConfig.getSignatureImageXOffset());
			imageParameters.getFieldParameters().setOriginY(appConfig.getSignatureImageYOffset());
		}

		// Top positions leave the target page unset; every other value, including a null position,
		// goes to the else branch.
		if (imagePosition == PDFImageSimplePosition.SimpleImagePosition.TOP_RIGHT){
			imageParameters.setAlignmentHorizontal(VisualSignatureAlignmentHorizontal.RIGHT);
			imageParameters.setAlignmentVertical(VisualSignatureAlignmentVertical.TOP);

		}else if (imagePosition == PDFImageSimplePosition.SimpleImagePosition.TOP_LEFT){
			imageParameters.setAlignmentHorizontal(VisualSignatureAlignmentHorizontal.LEFT);
			imageParameters.setAlignmentVertical(VisualSignatureAlignmentVertical.TOP);

		}else{

			// bottom positions are placed on the last page
			if (document != null) {
				// The page count is the number of the last page, e.g. 7 for a seven-page PDF; any
				// failure to read or parse the document is rethrown unchecked with its cause.
				try (InputStream stream = document.openStream(); PDDocument doc = PDDocument.load(stream)) {
					int count = doc.getNumberOfPages();
					imageParameters.getFieldParameters().setPage(count);
				} catch (Exception ex) {
					throw new RuntimeException("Greska kod odredjivanja poslednje stranice: " + ex.getMessage(), ex);
				}
			}

			// A position that is neither of the bottom values still gets the last page but keeps
			// the default alignment.
			if (imagePosition == PDFImageSimplePosition.SimpleImagePosition.BOTTOM_RIGHT){
				imageParameters.setAlignmentHorizontal(VisualSignatureAlignmentHorizontal.RIGHT);
				imageParameters.setAlignmentVertical(VisualSignatureAlignmentVertical.BOTTOM);

			}else if (imagePosition == PDFImageSimplePosition.SimpleImagePosition.BOTTOM_LEFT){
				imageParameters.setAlignmentHorizontal(VisualSignatureAlignmentHorizontal.LEFT);
				imageParameters.setAlignmentVertical(VisualSignatureAlignmentVertical.BOTTOM);
			}

		}


		// The initial string.
		StringBuilder sb = new StringBuilder(PDFSignatureImageHeadingList[textLangIndex] + " \n");

		CertificateInfo cInfo = null;
        if (token != null) {
            cInfo = CertificateUtils.ExtractCertificateInfo(token);
        }
        // Name order: an explicitly set name wins, then the pseudonym, then 'Surname GivenName'
        // with '-' for a missing part, then the CN-derived name; if none of these exists, build()
        // fails.
        if (imeIPrezime == null){
			//extract person name
			if (cInfo != null) {

				if (cInfo.getPseudonym() != null) {
					imeIPrezime = cInfo.getPseudonym();
				} else {
					if (cInfo.getGivenName() != null || cInfo.getSurname() != null) {
						// For example, a surname 'X' with no given name gives 'X -'.
						imeIPrezime = (cInfo.getSurname() != null ? cInfo.getSurname(): "-") + " " + (cInfo.getGivenName() != null ? cInfo.getGivenName() : "-");
					} else {
						imeIPrezime = cInfo.getCN();
					}
				}

			}
			// A null token always ends here unless a name was set explicitly.
			if (imeIPrezime == null) {
				throw new RuntimeException("Greska kod generisanja slike potpisa, ne mozemo odrediti ime potpisnika!");
			}
		}
        // build() stores the derived name and issuer in the fields, so a later build() on the same
        // builder reuses them even if the token changes.
        sb.append(imeIPrezime).append('\n');

		sb.append(PDFSignatureImageIssuerLblList[textLangIndex] + " \n");
		if (izdavacKartice == null){
			//issuer
			if (cInfo != null && cInfo.getIssuer() != null) {
				izdavacKartice = cInfo.getIssuer();
			} else {
				// A missing issuer is shown as ' - ' instead of causing a failure.
				izdavacKartice = " - ";
			}
		}
		sb.append(izdavacKartice).append('\n');
		// Without a signing date, the current time at build is printed.
		sb.append(formatDateTime((signingDate != null ? signingDate: new Date())));

		SignatureImageTextParameters textParameters = new SignatureImageTextParameters();
		textParameters.setText(sb.toString());
		textParameters.getFont().setSize(8);
		// The text is drawn to the right of the image area, left-aligned and vertically centered,
		// at size 8.
		textParameters.setSignerTextPosition(SignerTextPosition.RIGHT);
		textParameters.setSignerTextHorizontalAlignment(SignerTextHorizontalAlignment.LEFT);
		textParameters.setSignerTextVerticalAlignment(SignerTextVerticalAlignment.MIDDLE);
		imageParameters.setTextParameters(textParameters);

		return imageParameters;
	}

	/**
	 * Produces day.month.year. followed by 24-hour time with seconds; a new formatter is created
	 * per call, so no SimpleDateFormat instance is shared between threads.
	 */
	private String formatDateTime(Date date){
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss");
    	return sdfDate.format(date);
	}


	public PDFSignatureImageParametersBuilder setImagePosition(PDFImageSimplePosition.SimpleImagePosition imagePosition) {
		this.imagePosition = imagePosition;
		return this;
	}

	public PDFSignatureImageParametersBuilder setDocument(DSSDocument document) {
		this.document = document;
		return this;
	}


	/**
	 * A non-null name set here bypasses the certificate lookup and the missing-name error.
	 */
	public PDFSignatureImageParametersBuilder setImeIPrezime(String imeIPrezime) {
		this.imeIPrezime = imeIPrezime;
		return this;
	}

	public PDFSignatureImageParametersBuilder setIzdavacKartice(String izdavacKartice) {
		this.izdavacKartice = izdavacKartice;
		return this;
	}

	public PDFSignatureImageParametersBuilder setToken(CertificateToken token) {
		this.token = token;
		return this;
	}

	public PDFSignatureImageParametersBuilder setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
		return this;
	}

	public PDFSignatureImageParametersBuilder setTextLangIndex(int textLangIndex) {
		this.textLangIndex = textLangIndex;
		return this;
	}

	public PDFSignatureImageParametersBuilder setSigningDate(Date signingDate) {
		this.signingDate = signingDate;
		return this;
	}
}
