package cat.gencat.ctti.canigo.arch.security.saml.validation;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Result of a SAMLValidator validation: whether the user may continue, the
 * error message when not, and the data read from the assertion.
 */
public class SAMLValidatorResult {

	/** Whether the validation passed. */
	private boolean ok;

	/** Error message of a failed validation. */
	private String errMsg;

	/** Subject (NameID value) of the assertion. */
	private String subject;

	/** Format of the subject NameID. */
	private String subjectFormat;

	/** Issuer of the assertion. */
	private String issuer;

	/** Audience of the assertion. */
	private String audience;

	/** Start of the assertion validity. */
	private DateTime notBefore;

	/** End (exclusive) of the assertion validity. */
	private DateTime notOnOrAfter;

	/** Attribute values keyed by attribute identifier. */
	private Map<String, List<String>> attributes;

	/**
	 * @return whether the validation passed.
	 */
	public boolean isOk() {
		// A new result reads as failed, since ok stays false until setOk(true) is called.
		return this.ok;
	}

	/**
	 * @param ok whether the validation passed.
	 */
	public void setOk(boolean ok) {
		this.ok = ok;
	}

	/**
	 * @return the error message of a failed validation.
	 */
	public String getErrMsg() {
		// Null unless a failure set it, so callers should test isOk first instead of checking this
		// for null.
		return this.errMsg;
	}

	/**
	 * @param errMsg the error message of a failed validation.
	 */
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	/**
	 * @return the subject of the assertion.
	 */
	public String getSubject() {
		return this.subject;
	}

	/**
	 * @param subject the subject of the assertion.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the format of the subject.
	 */
	public String getSubjectFormat() {
		return this.subjectFormat;
	}

	/**
	 * @param subjectFormat the format of the subject.
	 */
	public void setSubjectFormat(String subjectFormat) {
		this.subjectFormat = subjectFormat;
	}

	/**
	 * @return the issuer of the assertion.
	 */
	public String getIssuer() {
		return this.issuer;
	}

	/**
	 * @param issuer the issuer of the assertion.
	 */
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * @return the audience of the assertion.
	 */
	public String getAudience() {
		return this.audience;
	}

	/**
	 * @param audience the audience of the assertion.
	 */
	public void setAudience(String audience) {
		this.audience = audience;
	}

	/**
	 * @return the start of the assertion validity.
	 */
	public DateTime getNotBefore() {
		return this.notBefore;
	}

	/**
	 * @param notBefore the start of the assertion validity.
	 */
	public void setNotBefore(DateTime notBefore) {
		this.notBefore = notBefore;
	}

	/**
	 * @return the end (exclusive) of the assertion validity.
	 */
	public DateTime getNotOnOrAfter() {
		// Exclusive end: the assertion is no longer valid at this instant itself.
		return this.notOnOrAfter;
	}

	/**
	 * @param notOnOrAfter the end (exclusive) of the assertion validity.
	 */
	public void setNotOnOrAfter(DateTime notOnOrAfter) {
		this.notOnOrAfter = notOnOrAfter;
	}

	/**
	 * @return the attribute values keyed by attribute identifier.
	 */
	public Map<String, List<String>> getAttributes() {
		// Returns the stored map itself, so changes made by the caller change this result too.
		return this.attributes;
	}

	/**
	 * @param attributes the attribute values keyed by attribute identifier.
	 */
	public void setAttributes(Map<String, List<String>> attributes) {
		// The given map is kept by reference, not copied; later changes to it show through
		// getAttributes.
		this.attributes = attributes;
	}

}
