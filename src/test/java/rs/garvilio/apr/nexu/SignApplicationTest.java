/*
 * Tests the signing program end to end with a generated CA, keystores on disk and a loopback HTTP
 * server that serves the CA's CRL. setUp starts the JavaFX platform once and builds the shared
 * options. Each test builds its own SignApplication through prepare, builds the scene on the FX
 * thread, runs sign on a separate thread as a future, and presses the pane's buttons through fx.
 * Waits are bounded: fx gives up after ten seconds, and waitFor after about ten seconds of
 * polling.
 */
package rs.garvilio.apr.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The sign step as the start joins it: its pane in a scene and its operation on a worker thread,
 * driven through the pane's own controls.
 */
class SignApplicationTest {

	/**
	 * XML-DSig namespace, used to find the Signature element and its method.
	 */
	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

	@TempDir
	static Path dir;
	/**
	 * Shared defaults; tests copy them before changing an entry, so one test's change never leaks
	 * into another.
	 */
	static Map<String, String> options = new HashMap<>();
	/**
	 * The revoked keystore and its certificate are kept apart from options, so only the revocation
	 * test uses them.
	 */
	static Path revokedKeystore;
	static X509Certificate revoked;

	@BeforeAll
	static void setUp() throws Exception {
		try {
			// Platform.startup throws IllegalStateException when the platform already runs, for
			// example after another test class started it; that case is ignored.
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
		}
		// Keeps the FX runtime alive between tests even when no window is open.
		Platform.setImplicitExit(false);
		TestPki pki = new TestPki("CN=Test CA,O=Test CA Org");
		// Port 0 lets the system pick a free port, bound to loopback only. The URL is known before
		// the server starts, so it can go into the certificates.
		HttpServer crlServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String crlUrl = "http://127.0.0.1:" + crlServer.getAddress().getPort() + "/ca.crl";
		options.put("keystore", keystore(pki, crlUrl, "signer.p12", false).toString());
		options.put("password", TestPki.PASSWORD);
		options.put("trust", Files.write(dir.resolve("ca.crt"), pki.ca.getEncoded()).toString());
		// Must run before the CRL is built, because this keystore call with revoke set is what
		// assigns the revoked field that crl reads.
		revokedKeystore = keystore(pki, crlUrl, "revoked.p12", true);
		// The CRL bytes are made once; every request to /ca.crl gets the same bytes with status
		// 200.
		byte[] crl = pki.crl(revoked).getEncoded();
		crlServer.createContext("/ca.crl", exchange -> {
			exchange.sendResponseHeaders(200, crl.length);
			exchange.getResponseBody().write(crl);
			exchange.close();
		});
		// Started last, after the handler exists; both keystores already carry its URL.
		crlServer.start();
	}

	/** A keystore with a qualified certificate from pki; with revoke, the CRL will list it. */
	private static Path keystore(TestPki pki, String crlUrl, String name, boolean revoke) throws Exception {
		KeyPair keys = TestPki.keyPair();
		// Both keystores use the same subject but new keys and serials, and each certificate
		// points at the same CRL URL.
		X509Certificate certificate = pki.issue(TestPki.qualified(pki.builder("CN=Ana Petrovic 12345", keys.getPublic()), crlUrl));
		if (revoke)
			revoked = certificate;
		// The chain holds the signer first, then the CA.
		return TestPki.keystore(dir.resolve(name), keys.getPrivate(), certificate, pki.ca);
	}

	@Test
	void refusesARevokedCertificateBeforeTheWindowOpens() {
		// Only the keystore differs from the defaults, so the trusted CA is still the revoked
		// certificate's issuer.
		Map<String, String> named = new HashMap<>(options);
		named.put("keystore", revokedKeystore.toString());
		SignApplication app = new SignApplication();
		// prepare throws before any scene exists, so this test never touches the FX thread.
		Exception refused = assertThrows(IllegalStateException.class, () -> app.prepare(named, List.of()));
		ResourceBundle bundle = GlobalRBundle.getBundle();
		// The expected text is assembled from the bundle in the same result: condition - reason
		// shape that prepare uses, so it follows the bundle's wording.
		assertEquals(bundle.getString("certificate.validation.result.revoked") + ": "
				+ bundle.getString("certificate.validation.revocation.operation") + " - "
				+ bundle.getString("certificate.validation.revocation.reason.crlrevoked"), refused.getMessage());
	}

	@Test
	void signsXmlWithTheRequestOverride() throws Exception {
		Path xml = Files.writeString(dir.resolve("report.xml"), "<report><a>1</a></report>");
		Map<String, String> named = new HashMap<>(options);
		// Sets only the digest override, which makes prepare build a request with just that field.
		named.put("digest", "SHA512");
		SignApplication app = open(named, List.of(xml.toString()));
		// No button is pressed, so the step is expected to finish by itself for XML; the wait is
		// capped at a minute.
		Path signed = start(app).get(60, TimeUnit.SECONDS);

		assertEquals(dir.resolve("report-potpisan.xml"), signed);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(signed.toFile());
		Element signature = (Element) document.getElementsByTagNameNS(DS, "Signature").item(0);
		// The Signature element's parent being the root element shows the signature was placed
		// inside the document.
		assertEquals(document.getDocumentElement(), signature.getParentNode());
		// A single XAdES SignedProperties element shows a XAdES signature rather than a bare
		// XML-DSig one.
		assertEquals(1, document.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties").getLength());
		Element method = (Element) signature.getElementsByTagNameNS(DS, "SignatureMethod").item(0);
		// SHA512 from the request shows up in the RSA signature method URI, so the override
		// reached the signer.
		assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", method.getAttribute("Algorithm"));
	}

	@Test
	void signsPdfWithTheVisibleBlockOnTheLastPage() throws Exception {
		Path pdf = dir.resolve("contract.pdf");
		// Two blank pages are enough to tell the last page from the first.
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.addPage(new PDPage());
			document.save(pdf.toFile());
		}
		SignApplication app = open(options, List.of(pdf.toString()));
		FutureTask<Path> run = start(app);
		Button continueButton = node(app, "#continueButton");
		// The step enables Continue only once it is ready, so the test polls for that first.
		waitFor(() -> !continueButton.isDisabled());
		// All control changes and the button press happen in one task on the FX thread. The
		// checkbox turns the visible signature on, and the combo's third entry is chosen.
		fx(() -> {
			((CheckBox) node(app, "#signatureEnabledCheckbox")).setSelected(true);
			((ComboBox<?>) node(app, "#imagePositionCombo")).getSelectionModel().select(2);
			continueButton.fire();
			return null;
		});
		Path signed = run.get(60, TimeUnit.SECONDS);

		assertEquals(dir.resolve("contract-potpisan.pdf"), signed);
		try (PDDocument document = PDDocument.load(signed.toFile())) {
			// One signature, with the visible widget only on the second page, which is the last.
			assertEquals(1, document.getSignatureDictionaries().size());
			assertEquals(0, document.getPage(0).getAnnotations().size());
			assertEquals(1, document.getPage(1).getAnnotations().size());
		}
	}

	@Test
	void refusesAnUnsupportedDocumentAndNoDocument() throws Exception {
		Path text = Files.writeString(dir.resolve("notes.txt"), "notes");
		String badMime = GlobalRBundle.getBundle().getString("wizard.operation.sign.error.badmimetype");
		String noDocument = GlobalRBundle.getBundle().getString("wizard.operation.sign.error.nodocument");
		// The status shown is the bundle text followed by the detected MIME type, here text/plain.
		assertRefused(open(options, List.of(text.toString())), badMime + "text/plain");
		// An empty path list leaves dssDocument unset.
		assertRefused(open(options, List.of()), noDocument);
	}

	private void assertRefused(SignApplication app, String status) throws Exception {
		FutureTask<Path> run = start(app);
		Button backButton = node(app, "#backButton");
		// Back becomes enabled once the step has refused the document; Continue is expected to
		// stay disabled.
		waitFor(() -> !backButton.isDisabled());
		assertEquals(status, fx(() -> ((Label) node(app, "#statusLabel")).getText()));
		assertTrue(fx(() -> ((Button) node(app, "#continueButton")).isDisabled()));
		fx(() -> {
			backButton.fire();
			return null;
		});
		// Pressing Back ends the step with an outcome other than NEXT, so sign returns null.
		assertNull(run.get(10, TimeUnit.SECONDS));
	}

	private SignApplication open(Map<String, String> named, List<String> unnamed) throws Exception {
		SignApplication app = new SignApplication();
		app.prepare(named, unnamed);
		// The scene is built on the FX thread, where its controls are created and bound.
		fx(app::createScene);
		return app;
	}

	private static FutureTask<Path> start(SignApplication app) {
		// sign blocks until the step ends, so it runs on its own thread and the test collects its
		// result through the future.
		FutureTask<Path> run = new FutureTask<>(app::sign);
		new Thread(run).start();
		return run;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Node> T node(SignApplication app, String selector) {
		// Looks up a node by CSS id in the step's pane. The cast is unchecked, so a wrong type
		// fails only where the node is used.
		return (T) app.operation.getGuiPane().lookup(selector);
	}

	private static <T> T fx(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		// Each call waits at most ten seconds for the FX thread to run the task, and rethrows the
		// task's failure wrapped in an ExecutionException.
		return task.get(10, TimeUnit.SECONDS);
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Checks on the FX thread every 50 ms, at most 200 times, about ten seconds in all.
		for (int i = 0; i < 200 && !fx(condition::getAsBoolean); i++)
			Thread.sleep(50);
		// A last check, so a condition that is never met fails the test instead of passing
		// silently.
		assertTrue(fx(condition::getAsBoolean));
	}
}
