/*
 * Holds the trusted certificates that callers add.
 */
package rs.garvilio.apr.nexu.model;

import eu.europa.esig.dss.model.x509.CertificateToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The trusted certificates that a signing certificate's issuer must be among.
 */
public class ValidationContextModel {

	/**
	 * The getter returns this live list, so callers add to it directly; it starts empty.
	 */
	private final List<CertificateToken> validationPool = new ArrayList<>();

	public List<CertificateToken> getValidationPool() {
		return validationPool;
	}
}
