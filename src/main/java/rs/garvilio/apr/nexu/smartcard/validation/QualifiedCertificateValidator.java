/*
 * There is no return value: callers read the entry's valid flag and invalid fields after the call,
 * as prepare does.
 */
package rs.garvilio.apr.nexu.smartcard.validation;

import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;

/**
 * Checks that a key's certificate is fit for a qualified signature and records the outcome in
 * the entry.
 */
public interface QualifiedCertificateValidator {

	void validateKey(ValidatedKeyEntry keyEntry);
}
