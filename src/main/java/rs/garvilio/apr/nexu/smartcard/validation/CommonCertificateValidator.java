/*
 * Decides whether the certificate behind a key entry is acceptable as a qualified signing
 * certificate and records the verdict on the entry. validateKey runs the checks in a fixed order:
 * the certificate must not be self-signed, must be valid now, must be directly signed by a
 * certificate from one of the validation pools, must carry the non-repudiation key usage and the
 * QC compliance and QSCD statements, and must finally pass revocation through OCSP and then CRL.
 * Each check reports failure by throwing a QualifiedCertifivateValidationException that carries
 * localized result, operation and reason texts, and validateKey copies these onto the entry. The
 * issuer found by the trust check is stored on the entry and read back for the revocation check,
 * so that check must come after it. The name and JMBG helpers follow the same pattern and throw on
 * any format error.
 */
package rs.garvilio.apr.nexu.smartcard.validation;

import eu.europa.esig.dss.enumerations.CertificateStatus;
import eu.europa.esig.dss.enumerations.KeyUsageBit;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.model.x509.QcStatements;
import eu.europa.esig.dss.spi.DSSASN1Utils;
import eu.europa.esig.dss.spi.QcStatementUtils;
import eu.europa.esig.dss.spi.x509.revocation.crl.CRLSource;
import eu.europa.esig.dss.spi.x509.revocation.crl.CRLToken;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPSource;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPToken;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;
import rs.garvilio.apr.nexu.model.ValidationContextModel;

public class CommonCertificateValidator implements QualifiedCertificateValidator {

    private static final Logger logger = LoggerFactory.getLogger(CommonCertificateValidator.class);
    /**
     * Contexts whose validation pools hold the certificates accepted as direct issuers. The
     * constructor rejects null here.
     */
    private Collection<ValidationContextModel> validationContextList;
    /**
     * Either revocation source may be null, but checkRevocation ends with revocation unknown when
     * both are null.
     */
    private OCSPSource ocspSource;
    private CRLSource crlSource;

    public CommonCertificateValidator(Collection<ValidationContextModel> validationContextList, OCSPSource ocspSource, CRLSource crlSource) {
        if (validationContextList == null) throw new RuntimeException("Error creating token validator, validation context must not be null");
        this.validationContextList = validationContextList;
        this.ocspSource = ocspSource;
        this.crlSource = crlSource;
    }


    @Override
    public void validateKey(ValidatedKeyEntry keyEntry) {
        try {
            // The certificate comes from the entry's private key, and the checks below run on it
            // in order, so the first failing check ends validation.
            CertificateToken token = keyEntry.getPrivateKey().getCertificate();
            checkIfSelfSigned(token);
            checkValidityRange(token);
            // The issuer is stored on the entry before the remaining checks run, because
            // checkRevocation reads it back from the entry as the issuer for the OCSP and CRL
            // lookups.
            keyEntry.setIssuerToken(checkTrustChain(token));
            checkKeyUsage(token);
            checkQCStatements(token);
            checkRevocation(token, keyEntry.getIssuerToken());

        } catch (QualifiedCertifivateValidationException ex) {
            // Expected failures carry their own localized result, operation and reason, which are
            // copied as they are. The issuer may already be set on an entry that is marked invalid
            // here.
            keyEntry.setValid(false);
            keyEntry.setInvalidResult(ex.getResult());
            keyEntry.setInvalidCondition(ex.getOperation());
            keyEntry.setInvalidReason(ex.getReason());
            return;
        } catch (Exception e) {
            // Any other exception is logged and reported with generic bundle texts, with the
            // exception message used as the reason.
            logger.error("Error during validation of certificate " + keyEntry.getPrivateKey().toString(), e);
            keyEntry.setValid(false);
            keyEntry.setInvalidResult(GlobalRBundle.getBundle().getString("certificate.validation.result.exception"));
            keyEntry.setInvalidCondition(GlobalRBundle.getBundle().getString("certificate.validation.exception"));
            keyEntry.setInvalidReason(e.getMessage());
            return;
        }
        // Reached only when every check above returned without throwing.
        keyEntry.setValid(true);
    }

    /**
     * Check if certificate is valid in time range.
     */
    protected void checkValidityRange(CertificateToken token) {
        // The check uses the current system time, so a certificate that is not yet valid fails in
        // the same way as an expired one.
        if (!token.isValidOn(new Date()))
            throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.invalid"),
                    GlobalRBundle.getBundle().getString("certificate.validation.timerange.operation"),
                    GlobalRBundle.getBundle().getString("certificate.validation.timerange.reason"));
    }

    /**
     * Check if certificate is selfsigned (root or otherwise).
     */
    protected void checkIfSelfSigned(CertificateToken token) {
        if (token.isSelfSigned()) {
            throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.selfsigned"),
                    GlobalRBundle.getBundle().getString("certificate.validation.selfsigned.operation"),
                    GlobalRBundle.getBundle().getString("certificate.validation.selfsigned.reason"));
        }
    }

    /**
     * Check if chain could be built to trusted certificates.
     */
    protected CertificateToken checkTrustChain(CertificateToken token) {
        // Contexts are searched in collection order and each pool in its iteration order, and the
        // first pool certificate that directly signed the token is returned. Only a one-level
        // chain counts, and an empty context list always fails.
        for (ValidationContextModel validationContext : validationContextList) {
            for (CertificateToken trustedToken : validationContext.getValidationPool()) {
                if (token.isSignedBy(trustedToken)) {
                    return trustedToken;
                }
            }
        }
        throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.untrusted"),
                GlobalRBundle.getBundle().getString("certificate.validation.untrusted.operation"),
                GlobalRBundle.getBundle().getString("certificate.validation.untrusted.reason"));
    }

    /**
     * Check if key usage is correct for a qualified certificate.
     */
    protected void checkKeyUsage(CertificateToken token) {
        List<KeyUsageBit> usageBits = token.getKeyUsageBits();
        // Only the non-repudiation bit is required; any other bits that are present do not matter.
        if (!usageBits.contains(KeyUsageBit.NON_REPUDIATION))
            throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
                    GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
                    GlobalRBundle.getBundle().getString("certificate.validation.keyusage.reason"));
    }

    /**
     * Hook for a certificate policy OID check; does nothing by default.
     */
    protected void checkPolicyOID(CertificateToken token) {
    }

    /**
     * Check if qualified statement is attached to certificate
     */
    protected void checkQCStatements(CertificateToken token) {
        QcStatements qcStatements = QcStatementUtils.getQcStatements(token);
        // Both the QC compliance and the QSCD statements must be present, and a null result fails
        // in the same way as a missing statement.
        if (qcStatements != null && qcStatements.isQcCompliance() && qcStatements.isQcQSCD()) {
            return;
        }
        throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
                GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
                GlobalRBundle.getBundle().getString("certificate.validation.qcstatement.reason"));
    }

    /**
     * Check if name is valid.
     */
    protected void checkCertificateName(CertificateToken token) {
        // A valid JMBG skips the extension check, while a name with no dash in its third part must
        // carry the three extensions instead. The hook runs in both cases and receives the result.
        boolean hasJMBG = hasValidJMBG(token);
        if (!hasJMBG) {
            checkForeignerExtensionObjects(token);
        }
        additionalNoJMBGPolicyCheck(token, hasJMBG);
    }

    protected void checkForeignerExtensionObjects(CertificateToken token) {
        // Only the presence of the three extension values is tested; their contents are not read.
        final byte[] brojPasosa = token.getCertificate().getExtensionValue("1.3.6.1.0.1");
        final byte[] imeDrzave = token.getCertificate().getExtensionValue("1.3.6.1.0.2");
        final byte[] datumIsteka = token.getCertificate().getExtensionValue("1.3.6.1.0.3");

        if (brojPasosa == null || imeDrzave == null || datumIsteka == null)
            throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
                    GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
                    GlobalRBundle.getBundle().getString("certificate.validation.jmbgextensionsabsent.reason"));
    }

    /**
     * Check policy if certificate has no JMBG.
     */
    protected void additionalNoJMBGPolicyCheck(CertificateToken token, boolean hasJMBG) {
        // does nothing by default
        return;
    }

    /**
     * Checks if certificate has valid JMBG.
     *
     * @return Returns true if JBMG was checked (and is OK). False otherwise.
     */
    protected boolean hasValidJMBG(CertificateToken certificate) {
        String cnName = DSSASN1Utils.getSubjectCommonName(certificate);
        // The common name is split on single spaces and the third part is used. For example, "A B
        // X-0101990710008" yields the JMBG 0101990710008, the text after the last dash.
        String[] nameParts = cnName.split(" ");
        // Fewer than three space-separated parts counts as a format error, not as a missing JMBG.
        if (nameParts.length < 3) {
            throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
                    GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
                    GlobalRBundle.getBundle().getString("certificate.validation.cnformat.reason"));
        }
        String jikPart = nameParts[2];
        int jmbgIndex = jikPart.lastIndexOf('-');
        if (jmbgIndex < 0) {
            // If no "-" exists, it may be because of foreigner certificate or some wierd format.
            return false;
        }
        // A dash as the last character leaves nothing after it, so it is rejected as a format
        // error rather than treated as an absent JMBG.
        if (jmbgIndex == jikPart.length() - 1)
            throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
                    GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
                    GlobalRBundle.getBundle().getString("certificate.validation.cnformat.reason"));

        String jmbg = jikPart.substring(jmbgIndex + 1);
        // validateJMBG throws on any defect, so returning true means the JMBG passed every check.
        validateJMBG(jmbg);
        return true;
    }

    protected void validateJMBG(String jmbg) {
        // The length must be exactly 13. Each character is then checked as a digit and stored as
        // its numeric value.
        if (jmbg.length() != 13)
            throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
                    GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
                    GlobalRBundle.getBundle().getString("certificate.validation.jmbglength.reason"));

        int jmbgParts[] = new int[13];
        for (int i = 0; i < 13; i++) {
            if (!Character.isDigit(jmbg.charAt(i)))
                throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
                        GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
                        GlobalRBundle.getBundle().getString("certificate.validation.jmbgnondigit.reason"));
            jmbgParts[i] = Integer.parseInt(String.valueOf(jmbg.charAt(i)));
        }

        // Day and month encoded in the first four digits must be in range
        if (jmbgParts[0] * 10 + jmbgParts[1] > 31 || jmbgParts[2] * 10 + jmbgParts[3] > 12) {
            throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
                    GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
                    GlobalRBundle.getBundle().getString("certificate.validation.jmbgbaddate.reason"));
        }

        // Region code 66 is accepted without the control digit check
        if (jmbgParts[7] == 6 && jmbgParts[8] == 6) {
            return;
        }

        // Weights 7 down to 2 pair digit i with digit i+6 for i from 0 to 5, and the modulo
        // applies to the whole weighted sum before it is subtracted from 11. For 0101990710008 the
        // sum is 0+6*(1+7)+5*(0+1)+4*(1+0)+3*(9+0)+2*(9+0)=102. Then 102 mod 11 is 3, and 11-3
        // gives the control digit 8.
        int controlDigit = 11 - (7 * (jmbgParts[0] + jmbgParts[6]) +
                6 * (jmbgParts[1] + jmbgParts[7]) +
                5 * (jmbgParts[2] + jmbgParts[8]) +
                4 * (jmbgParts[3] + jmbgParts[9]) +
                3 * (jmbgParts[4] + jmbgParts[10]) +
                2 * (jmbgParts[5] + jmbgParts[11])) % 11;

        // The formula yields 1 to 11, and 10 and 11 become 0; for example, a weighted sum
        // divisible by 11 gives 11 and therefore 0.
        if (controlDigit > 9) {
            controlDigit = 0;
        }

        // The thirteenth digit must equal the computed value.
        if (controlDigit != jmbgParts[12]) {
            throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"),
                    GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"),
                    GlobalRBundle.getBundle().getString("certificate.validation.jmbgcontrol.reason"));
        }
    }


    /**
     * A revoked status throws with result revoked. Every other failure, including no usable answer
     * from either source, becomes result revocation unknown, with the cause's message appended to
     * the reason.
     */
    protected void checkRevocation(CertificateToken token, CertificateToken issuerToken) {
        try {
            logger.debug("Checking certificate revocation...");
            // With no source configured the check cannot succeed; the outer catch turns this
            // exception into revocation unknown.
            if (ocspSource == null && crlSource == null) {
                throw new RuntimeException(GlobalRBundle.getBundle().getString("certificate.validation.revocation.error.norevocationsource"));
            }
            try {
                // OCSP is tried first. A good status returns at once and a revoked status fails. A
                // null response, unknown status, error or a response signed neither by the issuer nor
                // by a responder that the issuer certified for OCSP signing falls through to the CRL.
                OCSPToken ocspResp = ocspSource.getRevocationToken(token, issuerToken);
                if (ocspResp != null) {
                    if (!ocspResp.isSignedBy(issuerToken) && ocspResp.getCertificateSource().getCertificates().stream()
                            .noneMatch(c -> c.isSignedBy(issuerToken) && DSSASN1Utils.isOCSPSigning(c) && ocspResp.isSignedBy(c))) {
                        throw new RuntimeException("OCSP check returned invalid response.");
                    }
                    if (ocspResp.getStatus() == CertificateStatus.GOOD) {
                        logger.trace("CRL check returned true - certificate not revoked");
                        return;
                    } else if (ocspResp.getStatus() == CertificateStatus.REVOKED) {
                        logger.trace("OCSP check returned false - certificate IS revoked");
                        throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.revoked"),
                                GlobalRBundle.getBundle().getString("certificate.validation.revocation.operation"),
                                GlobalRBundle.getBundle().getString("certificate.validation.revocation.reason.ocsprevoked"));
                    } else {
                        logger.warn("OCSP check returned null - revocation unknown");
                    }
                }
                logger.trace("Certificate ocsp check didnt return anything.");
            } catch (QualifiedCertifivateValidationException ocspRevoked) {
                // Rethrown so that a revoked OCSP status is not swallowed by the catch below,
                // which only logs and moves on to the CRL.
                throw ocspRevoked;
            } catch (Exception ocspE) {
                // Any other OCSP problem, including a response with an unaccepted signer, is only
                // logged, and the CRL then decides.
                logger.error("Greska kod OCSP provere.", ocspE);
            }
            // The CRL is the last resort. It must be present and valid and must give a known
            // status, otherwise the check ends as revocation unknown.
            CRLToken crlResp = crlSource.getRevocationToken(token, issuerToken);
            if (crlResp != null) {
                // An invalid CRL ends as revocation unknown through the outer catch; it is not
                // treated as revoked.
                if (!crlResp.isValid()) {
                    throw new RuntimeException("CRL check returned invalid CRL.");
                }
                if (crlResp.getStatus() == CertificateStatus.GOOD) {
                    logger.trace("CRL check returned true - certificate not revoked");
                    return;
                } else if (crlResp.getStatus() == CertificateStatus.REVOKED) {
                    throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.revoked"),
                            GlobalRBundle.getBundle().getString("certificate.validation.revocation.operation"),
                            GlobalRBundle.getBundle().getString("certificate.validation.revocation.reason.crlrevoked"));
                } else {
                    logger.warn("CRL unknown.");
                }
            }
            // Reached when the CRL source returns nothing or the CRL reports an unknown status.
            throw new RuntimeException(GlobalRBundle.getBundle().getString("certificate.validation.revocation.error.nocrl"));
        } catch (QualifiedCertifivateValidationException ex) {
            // A revoked result passes through unchanged, and only other errors are rewrapped
            // below.
            throw ex;
        } catch (Exception e) {
            logger.debug("Error while checking revocation", e);
            throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.revocationunknown"),
                    GlobalRBundle.getBundle().getString("certificate.validation.revocation.operation"),
                    GlobalRBundle.getBundle().getString("certificate.validation.revocation.reason.error") + e.getMessage());
        }
    }
}
