/*
 * Three optional strings copied from the level, packaging and digest options. prepare sets all
 * three together, so any option not given is null, and nothing here checks the names against known
 * values.
 */
package rs.garvilio.apr.nexu.api;

/**
 * A request's overrides of the signature level, packaging and digest algorithm, by name.
 */
public class AprSignatureParameters {

	private String level;
	private String packaging;
	private String digestAlgo;

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getPackaging() {
		return packaging;
	}

	public void setPackaging(String packaging) {
		this.packaging = packaging;
	}

	public String getDigestAlgo() {
		return digestAlgo;
	}

	public void setDigestAlgo(String digestAlgo) {
		this.digestAlgo = digestAlgo;
	}
}
