/*
 * Only wraps the parameters; prepare stores one under signatureRequest when any override option is
 * present.
 */
package rs.garvilio.apr.nexu.api;

public class AprSignatureRequest {

	private AprSignatureParameters signatureParameters;

	public AprSignatureParameters getSignatureParameters() {
		return signatureParameters;
	}

	public void setSignatureParameters(AprSignatureParameters signatureParameters) {
		this.signatureParameters = signatureParameters;
	}
}
