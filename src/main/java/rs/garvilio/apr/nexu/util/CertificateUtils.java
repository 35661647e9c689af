package rs.garvilio.apr.nexu.util;

import eu.europa.esig.dss.model.x509.CertificateToken;

import rs.garvilio.apr.nexu.model.CertificateInfo;

public class CertificateUtils {
	
	public static CertificateInfo ExtractCertificateInfo(CertificateToken token){
		CertificateInfo podaci = new CertificateInfo();
		
		
		//collected data from Subject
		String subject = token.getCertificate().getSubjectX500Principal().toString();

		podaci.setCN( 
				extractPersonNameFromCN(
						getAttributeFromSubjectDN(subject, "CN")
						)
				);
		
		podaci.setGivenName( 
						getAttributeFromSubjectDN(subject,"GIVENNAME")   );
		podaci.setSurname( 
				getAttributeFromSubjectDN(subject,"SURNAME")   );
		podaci.setPseudonym( getAttributeFromSubjectDN(subject,"2.5.4.65") );
		
		//collect data from Issuer
		String issuer = token.getCertificate().getIssuerX500Principal().toString();
		// The issuer name prefers O and falls back to CN when O is absent or empty.
		String issuerO = getAttributeFromSubjectDN(issuer, "O");
		if (issuerO == null || issuerO.isEmpty()){
			issuerO = getAttributeFromSubjectDN(issuer, "CN");
		}
		
		podaci.setIssuer(issuerO);
		
		return podaci;
	}
	
	public static String extractPersonNameFromCN(String commonName) {
		if (commonName != null){
			String tokens[] = commonName.split(" ");
			// Only a CN with more than two space-separated tokens yields a name, made of its first
			// two tokens: 'A B 123' gives 'A B', while 'A B' or 'A' gives null.
			if (tokens.length > 2){
				return tokens[0] + " " + tokens[1];
			}
		}
		return null;
	}
	
	
	public static String getAttributeFromSubjectDN(String subjectDN, String attr){
		final String attrubute = attr+"=";
		int index = subjectDN.indexOf(attrubute);
		if (index != -1) {
			int stop;
			// When a letter precedes the match, it is rejected: for 'CO=X, O=Y' with attr 'O', the
			// first 'O=' follows 'C', so the search resumes after the next comma and finds the one
			// that yields 'Y'.
			if (index > 0) {
				// skip matches that are only the tail of a longer attribute name
				while (index != -1 && Character.isLetter(subjectDN.charAt(index - 1))) {
					index += attrubute.length();
					stop = subjectDN.indexOf(",", index);
					if (stop == -1) {
						return null;
					}
					index = subjectDN.indexOf(attrubute, stop + 1);
				}
				if (index == -1) {
					return null;
				}
			}
		} else {
			return null;
		}
		// The value runs from just after '=' to the next comma, or to the end of the string, so
		// 'CN=X Y, O=Z' with 'CN' gives 'X Y'.
		index += attrubute.length();
		final int stop = subjectDN.indexOf(",", index);
		if (stop == -1) {
			return subjectDN.substring(index);
		}
		return subjectDN.substring(index, stop);
	}
}
