/*
 * Carries the two float offsets for the visible signature image from the command line to the sign
 * step. Both read 0 until set, which is also prepare's default when an option is missing.
 */
package lu.nowina.nexu.api;

/**
 * Program settings: the offsets of the visible PDF signature block.
 */
public class AppConfig {

	private float signatureImageXOffset;
	private float signatureImageYOffset;

	public float getSignatureImageXOffset() {
		return signatureImageXOffset;
	}

	public void setSignatureImageXOffset(float signatureImageXOffset) {
		this.signatureImageXOffset = signatureImageXOffset;
	}

	public float getSignatureImageYOffset() {
		return signatureImageYOffset;
	}

	public void setSignatureImageYOffset(float signatureImageYOffset) {
		this.signatureImageYOffset = signatureImageYOffset;
	}
}
