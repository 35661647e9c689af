/*
 * Checked exception that keeps the given status unchanged for getStatus, next to the usual message
 * and cause.
 */
package rs.garvilio.apr.nexu.api;

import lu.nowina.nexu.api.flow.AprOperationStatus;

/**
 * A failed operation, with the status that tells which one failed.
 */
public class KDPException extends Exception {

	private final AprOperationStatus status;

	public KDPException(AprOperationStatus status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	public AprOperationStatus getStatus() {
		return status;
	}
}
