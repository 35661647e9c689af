/*
 * Wraps one key so a validator can write its verdict into it instead of returning one.
 * SignApplication reads isValid and the three invalid fields right after validateKey.
 */
package rs.garvilio.apr.nexu.model;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

/**
 * A token's key with the outcome of its certificate's validation.
 */
public class ValidatedKeyEntry {

	/**
	 * Fixed at construction; it is the key whose certificate gets checked.
	 */
	private final DSSPrivateKeyEntry privateKey;
	/**
	 * Set by the validator; the test expects it to equal the trusted CA certificate.
	 */
	private CertificateToken issuerToken;
	/**
	 * False until set, so an entry that was never validated reads as invalid.
	 */
	private boolean valid;
	/**
	 * Three texts describing a refusal: what the result was, which check failed and why. prepare
	 * joins them as result: condition - reason, and the test compares each with bundle texts.
	 */
	private String invalidResult;
	private String invalidCondition;
	private String invalidReason;

	public ValidatedKeyEntry(DSSPrivateKeyEntry privateKey) {
		this.privateKey = privateKey;
	}

	public DSSPrivateKeyEntry getPrivateKey() {
		return privateKey;
	}

	public CertificateToken getIssuerToken() {
		return issuerToken;
	}

	public void setIssuerToken(CertificateToken issuerToken) {
		this.issuerToken = issuerToken;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getInvalidResult() {
		return invalidResult;
	}

	public void setInvalidResult(String invalidResult) {
		this.invalidResult = invalidResult;
	}

	public String getInvalidCondition() {
		return invalidCondition;
	}

	public void setInvalidCondition(String invalidCondition) {
		this.invalidCondition = invalidCondition;
	}

	public String getInvalidReason() {
		return invalidReason;
	}

	public void setInvalidReason(String invalidReason) {
		this.invalidReason = invalidReason;
	}
}
