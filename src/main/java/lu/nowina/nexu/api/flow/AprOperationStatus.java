/*
 * Kinds of failure a KDPException can report; only document signing is defined here.
 */
package lu.nowina.nexu.api.flow;

public enum AprOperationStatus {
	DOCUMENT_SIGN_EXCEPTION
}
