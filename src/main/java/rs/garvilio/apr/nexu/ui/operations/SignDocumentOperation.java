/*
 * A wizard step that signs the document an earlier step left in the shared wizzardSettings map,
 * and stores the result there under "signedDocument". RunOperation first checks that a document
 * exists and is XML or PDF; if not, it shows an error and leaves only Back usable. For a PDF it
 * then waits for the user to set the image options and press Continue. It builds B-level enveloped
 * XAdES or PAdES parameters, lets an optional AprSignatureRequest override level, packaging and
 * digest, and has the service compute the data to sign. The token signs that data with the key
 * chosen earlier, and the service embeds the signature value. getGuiPane must run before
 * RunOperation, because it is the only place guiController is assigned.
 */
package rs.garvilio.apr.nexu.ui.operations;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.AbstractSerializableSignatureParameters;
import eu.europa.esig.dss.model.BLevelParameters;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.MimeType;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.ws.converter.DTOConverter;
import eu.europa.esig.dss.ws.converter.RemoteDocumentConverter;
import eu.europa.esig.dss.ws.dto.RemoteCertificate;
import eu.europa.esig.dss.ws.dto.RemoteDocument;
import eu.europa.esig.dss.ws.dto.ToBeSignedDTO;
import eu.europa.esig.dss.ws.signature.common.RemoteDocumentSignatureServiceImpl;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteBLevelParameters;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteSignatureParameters;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.reference.DSSReference;
import eu.europa.esig.dss.xades.reference.DSSTransform;
import eu.europa.esig.dss.xades.reference.XPath2FilterEnvelopedSignatureTransform;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.api.AprSignatureParameters;
import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.api.KDPException;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;
import rs.garvilio.apr.nexu.util.PDFSignatureImageParametersBuilder;

public class SignDocumentOperation extends WizardOperation<Void> {
	
	private static final Logger logger = LoggerFactory.getLogger(SignDocumentOperation.class);
	
	private SignDocumentPaneController guiController;
	private boolean autocomplete;
	RemoteDocumentSignatureServiceImpl signingService;
	/**
	 * Service for XML documents; padesService below handles PDF. The constructor requires both to
	 * be non-null.
	 */
	XAdESService xadesService;
	PAdESService padesService;
	private AppConfig appConfig;
	
	/**
	 * Throws a RuntimeException as soon as any of the three services is null. appConfig is not
	 * checked and is only handed to the PDF image builder. The title comes from the localized
	 * bundle.
	 */
	public SignDocumentOperation( RemoteDocumentSignatureServiceImpl signService,
								  XAdESService xadesService,
								  PAdESService padesService,
								  boolean doAutocomplete,
								  AppConfig appConfig) {
		super();
		if (signService==null)
			throw new RuntimeException("Error, signing service is null");
		if (xadesService==null) 
			throw new RuntimeException("Error, xades service is null");
		if (padesService==null) 
			throw new RuntimeException("Error, pades service is null");
		this.signingService = signService;
		this.xadesService = xadesService;
		this.padesService = padesService;
		this.autocomplete = doAutocomplete;
		this.appConfig = appConfig;
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.sign.title"));
	}

	/**
	 * Reads dssDocument, selectedKey, signatureToken, defaultSignatureAlgo and signatureRequest
	 * from wizzardSettings. Returns PREVOUS when the user goes back and NEXT once the signed
	 * document is stored. Any failure inside the signing try block is rethrown as KDPException
	 * with status DOCUMENT_SIGN_EXCEPTION. That includes a missing selectedKey, which fails at its
	 * first dereference. The message is the localized prefix followed by the cause's message.
	 */
	@Override
	public OperationOutcome RunOperation() throws Exception {
		
		DSSDocument dssDocument = (DSSDocument) wizzardSettings.get("dssDocument");
		
		// With no document only Back stays enabled, so after the wait operationResult is expected
		// to be PREVOUS. Any other value is treated as an invalid transition and thrown.
		if (dssDocument==null) {
			runFXandWait(()-> {
				guiController.setErrorStatus(
						GlobalRBundle.getBundle().getString("wizard.operation.sign.error.nodocument"));
				guiController.getBackButton().setDisable(false);
				guiController.getContinueButton().setDisable(true);
			});
			if (operationResult==OperationOutcome.PREVOUS) 
				return OperationOutcome.PREVOUS;
			
			throw new RuntimeException("Error, bad transition from gui no document error");
		}
		
		MimeType mime = dssDocument.getMimeType();
		// Only XML and PDF are handled. The error text appends the document's own MIME string
		// after the localized message, and again only Back is left to leave the step.
		if (mime!=MimeType.XML && mime!=MimeType.PDF) {
			runFXandWait(()-> {
				guiController.setErrorStatus(
						GlobalRBundle.getBundle().getString("wizard.operation.sign.error.badmimetype")
						+ mime.getMimeTypeString());
				guiController.getBackButton().setDisable(false);
				guiController.getContinueButton().setDisable(true);
			});
			if (operationResult==OperationOutcome.PREVOUS) 
				return OperationOutcome.PREVOUS;
			
			throw new RuntimeException("Error, bad transition from gui bad mimetype error");
		}
		
		// For a PDF the step pauses so the user can set the signature image: the working indicator
		// is off, both buttons and the image box are enabled, and the step waits for Back or
		// Continue.
		if (mime==MimeType.PDF) {
			runFXandWait(()-> {
				this.getWorkingProperty().setValue(false);
				guiController.setStatusText(
						GlobalRBundle.getBundle().getString("wizard.operation.sign.status.pdf"));
				guiController.getBackButton().setDisable(false);
				guiController.getContinueButton().setDisable(false);
				guiController.SetImageBoxVisible(true);
				guiController.SetDisableImageBox(false);
			});
			if (operationResult==OperationOutcome.PREVOUS)
				return OperationOutcome.PREVOUS;
			
			// Continue is the only other expected outcome; any other value here is an invalid
			// transition.
			if (operationResult!=OperationOutcome.NEXT) 
				throw new RuntimeException("Error, bad transition from gui sign PDF document");
			
			// Locks the buttons and the image box before signing, so the user cannot change the
			// image options read below while the signature is built. signalEnd(null) is called
			// here because no enabled button is left to end the wait.
			runFXandWait(()-> {
				this.getWorkingProperty().setValue(true);
				guiController.setStatusText(
						GlobalRBundle.getBundle().getString("wizard.operation.sign.status.signing"));
				guiController.getBackButton().setDisable(true);
				guiController.getContinueButton().setDisable(true);
				guiController.SetDisableImageBox(true);
				this.signalEnd(null);
			});
		}
		else {
			// XML needs no user input, so the image box is hidden and the step goes straight to
			// signing. It ends the wait itself through signalEnd(null), since both buttons are
			// disabled.
			runFXandWait(()-> {
				this.getWorkingProperty().setValue(true);
				guiController.setStatusText(
						GlobalRBundle.getBundle().getString("wizard.operation.sign.status.signing"));
				guiController.getBackButton().setDisable(true);
				guiController.getContinueButton().setDisable(true);
				guiController.SetImageBoxVisible(false);
				this.signalEnd(null);
			});
		}
		
		try {
			DSSPrivateKeyEntry selectedKey = (DSSPrivateKeyEntry) wizzardSettings.get("selectedKey");
			SignatureTokenConnection token = (SignatureTokenConnection) wizzardSettings.get("signatureToken");
			DigestAlgorithm signatureAlgo = (DigestAlgorithm) wizzardSettings.get("defaultSignatureAlgo");

			// Falls back to SHA256 when no earlier step chose a digest; the request may still
			// override it below.
			if (signatureAlgo==null) {
				signatureAlgo = DigestAlgorithm.SHA256;
			}
			
			// Without a token nothing can produce the signature value. Because this throw is
			// inside the try, it surfaces as a KDPException.
			if (token==null) {
				throw new RuntimeException("Signature token connection cannot be found.");
			}
			
			if (mime == MimeType.XML) {
				logger.debug("Signing xml - building signature parameters");
				// XML uses XAdES baseline B with enveloped packaging, so the signature is inserted
				// into the signed XML itself. The signing date is the current time.
				XAdESSignatureParameters parameters = new XAdESSignatureParameters();
				parameters.setDigestAlgorithm(signatureAlgo);
				parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
				parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
				BLevelParameters bLevelParams= new BLevelParameters();
				bLevelParams.setSigningDate(new Date());
				parameters.setBLevelParams(bLevelParams);
				parameters.setSigningCertificate(selectedKey.getCertificate());
				parameters.setEncryptionAlgorithm(selectedKey.getEncryptionAlgorithm());
				// Request values are applied after the defaults, so they win. token.sign reads the
				// digest back from parameters, so an overridden digest is the one actually used to
				// sign.
				AprSignatureRequest sigRequest = (AprSignatureRequest) wizzardSettings.get("signatureRequest");
				if (sigRequest!=null) {
					overrideSignatureParameters(parameters, sigRequest.getSignatureParameters());
				}
				// The key's chain is copied into a list only when it is present and non-empty;
				// otherwise no chain is set on the parameters.
				CertificateToken [] certificateChain = selectedKey.getCertificateChain();
				if (certificateChain!=null && certificateChain.length!=0) {
					List<CertificateToken> certificateChainList = new ArrayList<>();
					for (CertificateToken certificateToken : certificateChain) {
						certificateChainList.add(certificateToken);
					}
					parameters.setCertificateChain(certificateChainList);
				}
				// A single reference covers the whole document (empty URI) and uses the XPath 2
				// enveloped-signature filter, which leaves the signature element out of the digest
				// it protects. This reference digest stays SHA256 whatever signatureAlgo is.
				List<DSSReference> dssReferences = new ArrayList<>();
				DSSReference reference = new DSSReference();
				reference.setContents(dssDocument);
				reference.setId("REF-ID1");
				reference.setDigestMethodAlgorithm(DigestAlgorithm.SHA256);
				reference.setUri("");
				List<DSSTransform> transforms = new ArrayList<>();
				XPath2FilterEnvelopedSignatureTransform transform = new XPath2FilterEnvelopedSignatureTransform();
				transforms.add(transform);
				reference.setTransforms(transforms);
				dssReferences.add(reference);
				parameters.setReferences(dssReferences);
				logger.debug("Signing - building signing service");
				logger.debug("Signing - create data to sign");
				// Signing takes three steps: the service computes the bytes to sign, the token
				// signs them with the selected key, and the service embeds the returned value. The
				// same parameters object, including its signing date, goes to both service calls
				// so the embedded signature matches the signed bytes.
				ToBeSigned dataToSign = xadesService.getDataToSign(dssDocument, parameters);
				logger.debug("Signing - signing document digest");
				SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), selectedKey);
				DSSDocument signedDSSDocument = xadesService.signDocument(dssDocument, parameters, signatureValue);
				// The signed document is named from the input name, e.g. "ugovor.xml" becomes
				// "ugovor-potpisan.xml". A null result skips renaming and is stored as null.
				if (signedDSSDocument!=null) {
					fixDSSDocumentName(signedDSSDocument, dssDocument.getName());
				}
				logger.debug("Signing - Document signed.");
				wizzardSettings.put("signedDocument", signedDSSDocument);
			}
			else if (mime == MimeType.PDF) {
				logger.debug("Signing pdf - building signature parameters");
				PAdESSignatureParameters parameters = new PAdESSignatureParameters();
				parameters.setContentSize(18944);
				parameters.setDigestAlgorithm(signatureAlgo);
				parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
				parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
				BLevelParameters bLevelParams= new BLevelParameters();
				// One Date object serves as both the B-level signing time and the date drawn in
				// the visible image, so the date shown on the page equals the one recorded in the
				// signature.
				Date signingDate = new Date();
				bLevelParams.setSigningDate(signingDate);
				parameters.setBLevelParams(bLevelParams);
				parameters.setSigningCertificate(selectedKey.getCertificate());
				parameters.setEncryptionAlgorithm(selectedKey.getEncryptionAlgorithm());
				// The image options are read from the controller after it was locked above. The
				// position comes from the selected PDFImageSimplePosition, and the text choice is
				// passed as its index in the heading list.
				if (guiController.isImageEnabled()) {
					try {
						logger.debug("Building pdf signature image parameters");
						PDFSignatureImageParametersBuilder paramBuilder = new PDFSignatureImageParametersBuilder();
						SignatureImageParameters imageParameters = paramBuilder.setDocument(dssDocument)
								.setImagePosition(guiController.getSelectedImagePosition().getImagePosition())
								.setToken(selectedKey.getCertificate())
								.setAppConfig(appConfig)
								.setTextLangIndex(guiController.getSelectedImageTextIndex())
								.setSigningDate(signingDate)
								.build();
						parameters.setImageParameters(imageParameters);
					} catch (Exception sEx) {
						throw new RuntimeException("Error building pdf signature image: " + sEx.getMessage(), sEx);
					}
				}
				// As in the XML branch, request values override the defaults set above, including
				// the digest later passed to token.sign.
				AprSignatureRequest sigRequest = (AprSignatureRequest) wizzardSettings.get("signatureRequest");
				if (sigRequest!=null) {
					overrideSignatureParameters(parameters, sigRequest.getSignatureParameters());
				}
				CertificateToken [] certificateChain = selectedKey.getCertificateChain();
				if (certificateChain!=null && certificateChain.length!=0) {
					List<CertificateToken> certificateChainList = new ArrayList<>();
					for (CertificateToken certificateToken : certificateChain) {
						certificateChainList.add(certificateToken);
					}
					parameters.setCertificateChain(certificateChainList);
				}
				logger.debug("Signing pdf - building signing service");
				logger.debug("Signing pdf - create data to sign");
				// Same three-step sequence as for XML, with the PAdES service and the same
				// parameters object passed to both service calls.
				ToBeSigned dataToSign = padesService.getDataToSign(dssDocument, parameters);
				logger.debug("Signing pdf - signing document digest");
				SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), selectedKey);
				DSSDocument signedDSSDocument = padesService.signDocument(dssDocument, parameters, signatureValue);
				if (signedDSSDocument!=null) {
					fixDSSDocumentName(signedDSSDocument, dssDocument.getName());
				}
				logger.debug("Signing pdf - Document signed.");
				wizzardSettings.put("signedDocument", signedDSSDocument);
			}
			else {
				RemoteDocument docToSign = new RemoteDocument(DSSUtils.toByteArray(dssDocument), dssDocument.getName());
				logger.debug("Signing - building signature parameters");
				RemoteSignatureParameters parameters = new RemoteSignatureParameters();
				parameters.setDigestAlgorithm(signatureAlgo);
				if (mime == MimeType.XML) {
					parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
				}
				else {
					parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
				}
				parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
				RemoteBLevelParameters bLevelParams= new RemoteBLevelParameters();
				bLevelParams.setSigningDate(new Date());
				parameters.setBLevelParams(bLevelParams);
				parameters.setSigningCertificate(new RemoteCertificate(selectedKey.getCertificate().getEncoded()));
				parameters.setEncryptionAlgorithm(selectedKey.getEncryptionAlgorithm());
				AprSignatureRequest sigRequest = (AprSignatureRequest) wizzardSettings.get("signatureRequest");
				if (sigRequest!=null) {
					overrideSignatureParameters(parameters, sigRequest.getSignatureParameters());
				}
				CertificateToken [] certificateChain = selectedKey.getCertificateChain();
				if (certificateChain!=null && certificateChain.length!=0) {
					List<RemoteCertificate> certificateChainList = new ArrayList<>();
					for (CertificateToken certificateToken : certificateChain) {
						certificateChainList.add(new RemoteCertificate(certificateToken.getEncoded()));
					}
					parameters.setCertificateChain(certificateChainList);
				}
				logger.debug("Signing - building signing service");
				logger.debug("Signing - create data to sign");
				ToBeSignedDTO dataToSign = signingService.getDataToSign(docToSign, parameters);
				logger.debug("Signing - signing document digest");
				SignatureValue signatureValue = token.sign(
						DTOConverter.toToBeSigned(dataToSign),
						parameters.getDigestAlgorithm(), 
						selectedKey);
				RemoteDocument signedRemoteDocument = signingService.signDocument(
						docToSign, 
						parameters, 
						DTOConverter.toSignatureValueDTO(signatureValue));
				if (signedRemoteDocument!=null) {
					fixDocumentName(signedRemoteDocument, docToSign.getName());
				}
				logger.debug("Signing - Document signed.");
				wizzardSettings.put("signedDocument",
						RemoteDocumentConverter.toDSSDocument(signedRemoteDocument));
			}

		} catch (Exception e) {
			logger.error("Error while signign document.", e);
			throw new KDPException(
					AprOperationStatus.DOCUMENT_SIGN_EXCEPTION, 
					GlobalRBundle.getBundle().getString("wizard.operation.sign.error.signing") 
					+ e.getMessage(), e);
		}
	
		return OperationOutcome.NEXT;
	}
	
	/**
	 * Applies the same naming rule as fixDSSDocumentName, but to a RemoteDocument.
	 */
	private void fixDocumentName(RemoteDocument signedDocument, String originalName) {
		StringBuffer finalName = new StringBuffer();
		String extension = "";
		
		if (StringUtils.isNotEmpty(originalName)) {
			int dotPosition = originalName.lastIndexOf('.');
			if (dotPosition>0) {
				finalName.append(originalName.substring(0, dotPosition));
				if (originalName.length()>dotPosition) {
					extension = originalName.substring(dotPosition);
				}
			}
			else {
				finalName.append(originalName);
			}
		}
		else {
			finalName.append("dokument");
		}
		finalName.append("-potpisan");
		finalName.append(extension);
		signedDocument.setName(finalName.toString());
	}
	
	/**
	 * Inserts "-potpisan" before the last extension: "ugovor.pdf" gives "ugovor-potpisan.pdf" and
	 * "a.tar.gz" gives "a.tar-potpisan.gz". If the only dot is the first character, as in ".env",
	 * dotPosition is 0 and the whole name is kept, giving ".env-potpisan". A null or empty name
	 * gives "dokument-potpisan".
	 */
	private void fixDSSDocumentName(DSSDocument signedDocument, String originalName) {
		StringBuffer finalName = new StringBuffer();
		String extension = "";
		
		if (StringUtils.isNotEmpty(originalName)) {
			int dotPosition = originalName.lastIndexOf('.');
			if (dotPosition>0) {
				finalName.append(originalName.substring(0, dotPosition));
				if (originalName.length()>dotPosition) {
					extension = originalName.substring(dotPosition);
				}
			}
			else {
				finalName.append(originalName);
			}
		}
		else {
			finalName.append("dokument");
		}
		finalName.append("-potpisan");
		finalName.append(extension);
		signedDocument.setName(finalName.toString());
	}


	/**
	 * Applies only the non-empty fields of the request and leaves the defaults for the rest.
	 * Packaging goes through Enum.valueOf, so it must match a constant name exactly, e.g.
	 * "ENVELOPED". An unknown name throws IllegalArgumentException, which RunOperation turns into
	 * a KDPException.
	 */
	private void overrideSignatureParameters(
			AbstractSerializableSignatureParameters parameters,
			AprSignatureParameters signatureParameters) {
		if (signatureParameters==null)
			return;
		String levelStr = signatureParameters.getLevel();
		if (levelStr!=null && !levelStr.isEmpty()) {
			SignatureLevel sigLevel = SignatureLevel.valueByName(levelStr);
			parameters.setSignatureLevel(sigLevel);
		}
		String packageStr = signatureParameters.getPackaging();
		if (packageStr!=null && !packageStr.isEmpty()) {
			SignaturePackaging sigPackaging = SignaturePackaging.valueOf(packageStr);
			parameters.setSignaturePackaging(sigPackaging);
		}
		String digalgStr = signatureParameters.getDigestAlgo();
		if (digalgStr!=null && !digalgStr.isEmpty()) {
			DigestAlgorithm sigDigestAlg = DigestAlgorithm.forName(digalgStr);
			parameters.setDigestAlgorithm(sigDigestAlg);
		}
	}
	
	/**
	 * Same override rules as the overload above, for RemoteSignatureParameters.
	 */
	private void overrideSignatureParameters(
			RemoteSignatureParameters parameters,
			AprSignatureParameters signatureParameters) {
		if (signatureParameters==null)
			return;
		String levelStr = signatureParameters.getLevel();
		if (levelStr!=null && !levelStr.isEmpty()) {
			SignatureLevel sigLevel = SignatureLevel.valueByName(levelStr);
			parameters.setSignatureLevel(sigLevel);
		}
		String packageStr = signatureParameters.getPackaging();
		if (packageStr!=null && !packageStr.isEmpty()) {
			SignaturePackaging sigPackaging = SignaturePackaging.valueOf(packageStr);
			parameters.setSignaturePackaging(sigPackaging);
		}
		String digalgStr = signatureParameters.getDigestAlgo();
		if (digalgStr!=null && !digalgStr.isEmpty()) {
			DigestAlgorithm sigDigestAlg = DigestAlgorithm.forName(digalgStr);
			parameters.setDigestAlgorithm(sigDigestAlg);
		}
	}

	/**
	 * Loads the FXML pane once and caches it in guiPane. This is the only place guiController is
	 * set, so this method must run before RunOperation. Back ends the wait with PREVOUS and
	 * Continue with NEXT. A failed load surfaces as an unchecked RuntimeException.
	 */
	@Override
	public Pane getGuiPane() {
		if (guiPane==null) {
			FXMLLoader loader = new FXMLLoader();
			try {
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/apr/SignDocumentPane.fxml")));
				guiController = loader.getController();
				guiController.getBackButton().setOnAction(event -> signalEnd(OperationOutcome.PREVOUS));
				guiController.getContinueButton().setOnAction(event -> signalEnd(OperationOutcome.NEXT));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return guiPane;
	}
}
