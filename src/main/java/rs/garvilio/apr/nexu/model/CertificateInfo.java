/*
 * Mutable holder for five name strings. Each starts null and is set one by one, and nothing here
 * checks, trims or combines them.
 */
package rs.garvilio.apr.nexu.model;

/**
 * The signer's and issuer's names as shown in the visible signature block.
 */
public class CertificateInfo {

	private String CN;
	private String givenName;
	private String surname;
	private String pseudonym;
	/**
	 * The issuer's name is kept as one string, apart from the signer's name parts.
	 */
	private String issuer;

	public String getCN() {
		return CN;
	}

	public void setCN(String CN) {
		this.CN = CN;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getPseudonym() {
		return pseudonym;
	}

	public void setPseudonym(String pseudonym) {
		this.pseudonym = pseudonym;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
}
