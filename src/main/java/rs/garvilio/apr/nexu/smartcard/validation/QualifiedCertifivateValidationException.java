/*
 * Unchecked, so it can leave a check without being declared; the test catches it from
 * checkCertificateName and reads its reason.
 */
package rs.garvilio.apr.nexu.smartcard.validation;

/**
 * A failed certificate check: its result, the check (operation) that failed and the reason.
 */
public class QualifiedCertifivateValidationException extends RuntimeException {

	private final String result;
	private final String operation;
	private final String reason;

	public QualifiedCertifivateValidationException(String result, String operation, String reason) {
		// Result R, operation O and reason Q give the message "R: O - Q"; a null part shows as
		// null.
		super(result + ": " + operation + " - " + reason);
		this.result = result;
		this.operation = operation;
		this.reason = reason;
	}

	public String getResult() {
		return result;
	}

	public String getOperation() {
		return operation;
	}

	public String getReason() {
		return reason;
	}
}
