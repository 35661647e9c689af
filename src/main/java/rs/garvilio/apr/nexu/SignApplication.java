/*
 * Launches a JavaFX window that runs one document signing step from command line options. start
 * calls prepare, which checks the certificate of the keystore's first key and then builds the DSS
 * signing services, the step and a settings map the step shares. createScene puts the step's pane
 * in the window, and sign runs the step on a worker thread and saves its result. The settings map
 * is the only channel between this class and the step: prepare writes the inputs into it, and sign
 * reads the signed document back from it. Any failure prints its message and exits with status 1.
 */
package rs.garvilio.apr.nexu;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.ws.signature.common.RemoteDocumentSignatureServiceImpl;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import lu.nowina.nexu.api.AppConfig;

import rs.garvilio.apr.nexu.api.AprSignatureParameters;
import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;
import rs.garvilio.apr.nexu.model.ValidationContextModel;
import rs.garvilio.apr.nexu.smartcard.validation.CommonCertificateValidator;
import rs.garvilio.apr.nexu.ui.operations.SignDocumentOperation;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation.OperationOutcome;

/**
 * Starts the program: the sign step in its window, for the document named on the command line,
 * with the first key of a PKCS#12 file that stands in for the smart card.
 */
public class SignApplication extends Application {

	/**
	 * Package-private, like prepare, createScene and sign, so the test in this package can drive
	 * them and look up controls in the step's pane.
	 */
	SignDocumentOperation operation;
	/**
	 * Handed to the step by reference in prepare, so entries the step adds, such as
	 * signedDocument, are visible here in sign.
	 */
	private final Map<String, Object> settings = new HashMap<>();
	/**
	 * Stays null when no document path is given; sign resolves the output file beside it.
	 */
	private Path document;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) {
		// prepare runs on the FX thread before any window exists, so a refused certificate or a
		// bad option ends the program with status 1 and nothing is shown.
		try {
			prepare(getParameters().getNamed(), getParameters().getUnnamed());
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
		stage.setTitle(operation.getTitle());
		stage.setScene(createScene());
		// Closing the window ends the whole process at once, even while the worker is still
		// waiting for the step.
		stage.setOnCloseRequest(event -> System.exit(0));
		stage.show();
		// sign must run off the FX thread. The step hands its GUI work to that thread and blocks
		// until the GUI signals the end, which could never happen if the FX thread itself were
		// blocked.
		Thread worker = new Thread(() -> {
			int status = 0;
			try {
				Path signed = sign();
				// Only the path goes to standard output, so a caller can read the result; a
				// backed-out step prints nothing and still exits 0.
				if (signed != null)
					System.out.println(signed);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				status = 1;
			}
			System.exit(status);
		});
		// As a daemon, the worker does not by itself keep the JVM alive; the explicit exit is what
		// ends the run.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Creates the services, the token and the sign step with its settings from the named options
	 * (keystore, password, trust, level, packaging, digest, imageXOffset, imageYOffset) and the
	 * document's path. A key whose certificate fails validation against the trusted certificate
	 * is refused with "result: condition - reason".
	 */
	void prepare(Map<String, String> named, List<String> unnamed) throws Exception {
		// Without a password option, the keystore is opened with an empty password.
		Pkcs12SignatureToken token = new Pkcs12SignatureToken(named.get("keystore"),
				new KeyStore.PasswordProtection(named.getOrDefault("password", "").toCharArray()));
		// Only the first key is used; an empty keystore makes get(0) throw, and start then exits
		// with status 1.
		DSSPrivateKeyEntry key = token.getKeys().get(0);
		ValidationContextModel trusted = new ValidationContextModel();
		// Without a trust option the pool stays empty, so no issuer can be found in it.
		if (named.containsKey("trust"))
			trusted.getValidationPool().add(DSSUtils.loadCertificate(new File(named.get("trust"))));
		ValidatedKeyEntry entry = new ValidatedKeyEntry(key);
		// Validation happens before any service or window is built. The online OCSP and CRL
		// sources fetch revocation data over the network, from addresses the certificate names.
		new CommonCertificateValidator(List.of(trusted), new OnlineOCSPSource(), new OnlineCRLSource()).validateKey(entry);
		// The message joins the entry's three fields in the same shape as the
		// QualifiedCertifivateValidationException message, so both read alike.
		if (!entry.isValid())
			throw new IllegalStateException(entry.getInvalidResult() + ": " + entry.getInvalidCondition()
					+ " - " + entry.getInvalidReason());

		// One verifier is shared by the XAdES and PAdES services, and those same instances go both
		// to the remote service and to the step.
		CommonCertificateVerifier verifier = new CommonCertificateVerifier();
		XAdESService xadesService = new XAdESService(verifier);
		PAdESService padesService = new PAdESService(verifier);
		RemoteDocumentSignatureServiceImpl signingService = new RemoteDocumentSignatureServiceImpl();
		signingService.setXadesService(xadesService);
		signingService.setPadesService(padesService);
		AppConfig appConfig = new AppConfig();
		// A non-numeric offset throws NumberFormatException here, after validation has already
		// run. For example, imageXOffset=12.5 gives 12.5f, and an absent option gives 0.
		appConfig.setSignatureImageXOffset(Float.parseFloat(named.getOrDefault("imageXOffset", "0")));
		appConfig.setSignatureImageYOffset(Float.parseFloat(named.getOrDefault("imageYOffset", "0")));
		operation = new SignDocumentOperation(signingService, xadesService, padesService, false, appConfig);

		// With no path, dssDocument is left unset, and the test expects the step to show its
		// no-document error.
		if (!unnamed.isEmpty()) {
			document = Paths.get(unnamed.get(0));
			settings.put("dssDocument", new FileDocument(document.toFile()));
		}
		// Token and key go in unconditionally, so the step signs with the key that was just
		// validated.
		settings.put("signatureToken", token);
		settings.put("selectedKey", key);
		// A request is built only when at least one override is given, and the others stay null.
		// So digest=SHA512 alone yields a request with just the digest set.
		if (named.containsKey("level") || named.containsKey("packaging") || named.containsKey("digest")) {
			AprSignatureParameters parameters = new AprSignatureParameters();
			parameters.setLevel(named.get("level"));
			parameters.setPackaging(named.get("packaging"));
			parameters.setDigestAlgo(named.get("digest"));
			AprSignatureRequest request = new AprSignatureRequest();
			request.setSignatureParameters(parameters);
			settings.put("signatureRequest", request);
		}
		// Must come after every put the step should see at start; the map is shared, not copied.
		operation.setWizzardSettings(settings);
	}

	/**
	 * The step's pane, with a progress indicator shown while the step is working.
	 */
	Scene createScene() {
		ProgressIndicator progress = new ProgressIndicator();
		// The binding keeps the indicator's visibility in step with the step's working flag
		// without further calls.
		progress.visibleProperty().bind(operation.getWorkingProperty());
		return new Scene(new VBox(operation.getGuiPane(), progress));
	}

	/**
	 * Runs the step on the calling thread. On NEXT, saves the signed document beside the input and
	 * returns its path; on PREVOUS, returns null.
	 */
	Path sign() throws Exception {
		// Blocks until the step ends; any outcome other than NEXT means nothing is saved.
		if (operation.RunOperation() != OperationOutcome.NEXT)
			return null;
		DSSDocument signed = (DSSDocument) settings.get("signedDocument");
		// The output takes the name the signed document carries and sits beside the input: in the
		// test, report.xml gives report-potpisan.xml in the same folder.
		Path target = document.resolveSibling(signed.getName());
		signed.save(target.toString());
		return target;
	}
}
