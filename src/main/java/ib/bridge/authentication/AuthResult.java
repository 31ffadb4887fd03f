/*
 * Carries the outcome of one login check as a plain mutable bean: the client's identity and group,
 * a switch for each service, line caps per session kind, priority strings per message kind and
 * speed, the session type, the protocol version and a result code. Nothing is validated or
 * derived; each getter returns exactly what its setter last stored. A fresh instance reads as
 * success, with every switch off, every cap 0 and every string null.
 */
package ib.bridge.authentication;

/**
 * What a login check found: the client's settings and the result code (1000 is success).
 */
public class AuthResult {
	/**
	 * Identity fields stay null until set, and nothing here checks that an id, code or password is
	 * present.
	 */
	private String clientId;
	private String clientCode;
	private String clientPwd;
	private String groupCode;
	/**
	 * Service switches start false, so a result whose flags were never set grants none of these
	 * services.
	 */
	private boolean useBilling;
	private boolean useSpamCheck;
	private boolean useTranInfo;
	private boolean useSmsMt;
	private boolean useUrlMt;
	private boolean useMmsMt;
	private boolean useSmsMo;
	private boolean useMmsMo;
	/**
	 * Line caps start at 0 and are not enforced here. The session caps that
	 * EBServerSessionManager.addSession enforces are limits on the count of sessions already
	 * registered, so a cap of 0 there refuses every session of that type.
	 */
	private int maxMtsLine;
	private int maxMtrLine;
	private int maxSmoLine;
	private int maxMmoLine;
	/**
	 * Kept as strings and null until set. EBServerSession reads its own priority strings back as
	 * ints, treating null or blank as 0 and throwing NumberFormatException for anything that is
	 * not a whole number.
	 */
	private String prioritySmsSlow;
	private String prioritySmsFast;
	private String prioritySmsReal;
	private String priorityUrlSlow;
	private String priorityUrlFast;
	private String priorityUrlReal;
	private String priorityLmsSlow;
	private String priorityLmsFast;
	private String priorityLmsReal;
	private String priorityMmsSlow;
	private String priorityMmsFast;
	private String priorityMmsReal;
	/**
	 * Compared elsewhere as a plain int: 1001, 1002 and 1003 each pick their own handler and line
	 * cap, and any other value takes the fourth branch.
	 */
	private int sessionType;
	private boolean reportRecvYn;
	private String pduVersion;
	/**
	 * Starts at 1000, the success code, so a check that never calls setAuthResCode reports success
	 * and a failed check must set its own code. EBServerSessionManager.addSession answers with
	 * codes in the same style: 1000, or 1006 when a line limit is reached.
	 */
	private int authResCode = 1000;

	public String getClientId() { return clientId; }
	public void setClientId(String clientId) { this.clientId = clientId; }
	public String getClientCode() { return clientCode; }
	public void setClientCode(String clientCode) { this.clientCode = clientCode; }
	public String getClientPwd() { return clientPwd; }
	public void setClientPwd(String clientPwd) { this.clientPwd = clientPwd; }
	public String getGroupCode() { return groupCode; }
	public void setGroupCode(String groupCode) { this.groupCode = groupCode; }
	public boolean getUseBilling() { return useBilling; }
	public void setUseBilling(boolean useBilling) { this.useBilling = useBilling; }
	public boolean getUseSpamCheck() { return useSpamCheck; }
	public void setUseSpamCheck(boolean useSpamCheck) { this.useSpamCheck = useSpamCheck; }
	public boolean getUseTranInfo() { return useTranInfo; }
	public void setUseTranInfo(boolean useTranInfo) { this.useTranInfo = useTranInfo; }
	public boolean getUseSmsMt() { return useSmsMt; }
	public void setUseSmsMt(boolean useSmsMt) { this.useSmsMt = useSmsMt; }
	public boolean getUseUrlMt() { return useUrlMt; }
	public void setUseUrlMt(boolean useUrlMt) { this.useUrlMt = useUrlMt; }
	public boolean getUseMmsMt() { return useMmsMt; }
	public void setUseMmsMt(boolean useMmsMt) { this.useMmsMt = useMmsMt; }
	public boolean getUseSmsMo() { return useSmsMo; }
	public void setUseSmsMo(boolean useSmsMo) { this.useSmsMo = useSmsMo; }
	public boolean getUseMmsMo() { return useMmsMo; }
	public void setUseMmsMo(boolean useMmsMo) { this.useMmsMo = useMmsMo; }
	public int getMaxMtsLine() { return maxMtsLine; }
	public void setMaxMtsLine(int maxMtsLine) { this.maxMtsLine = maxMtsLine; }
	public int getMaxMtrLine() { return maxMtrLine; }
	public void setMaxMtrLine(int maxMtrLine) { this.maxMtrLine = maxMtrLine; }
	public int getMaxSmoLine() { return maxSmoLine; }
	public void setMaxSmoLine(int maxSmoLine) { this.maxSmoLine = maxSmoLine; }
	public int getMaxMmoLine() { return maxMmoLine; }
	public void setMaxMmoLine(int maxMmoLine) { this.maxMmoLine = maxMmoLine; }
	public String getPrioritySmsSlow() { return prioritySmsSlow; }
	public void setPrioritySmsSlow(String prioritySmsSlow) { this.prioritySmsSlow = prioritySmsSlow; }
	public String getPrioritySmsFast() { return prioritySmsFast; }
	public void setPrioritySmsFast(String prioritySmsFast) { this.prioritySmsFast = prioritySmsFast; }
	public String getPrioritySmsReal() { return prioritySmsReal; }
	public void setPrioritySmsReal(String prioritySmsReal) { this.prioritySmsReal = prioritySmsReal; }
	public String getPriorityUrlSlow() { return priorityUrlSlow; }
	public void setPriorityUrlSlow(String priorityUrlSlow) { this.priorityUrlSlow = priorityUrlSlow; }
	public String getPriorityUrlFast() { return priorityUrlFast; }
	public void setPriorityUrlFast(String priorityUrlFast) { this.priorityUrlFast = priorityUrlFast; }
	public String getPriorityUrlReal() { return priorityUrlReal; }
	public void setPriorityUrlReal(String priorityUrlReal) { this.priorityUrlReal = priorityUrlReal; }
	public String getPriorityLmsSlow() { return priorityLmsSlow; }
	public void setPriorityLmsSlow(String priorityLmsSlow) { this.priorityLmsSlow = priorityLmsSlow; }
	public String getPriorityLmsFast() { return priorityLmsFast; }
	public void setPriorityLmsFast(String priorityLmsFast) { this.priorityLmsFast = priorityLmsFast; }
	public String getPriorityLmsReal() { return priorityLmsReal; }
	public void setPriorityLmsReal(String priorityLmsReal) { this.priorityLmsReal = priorityLmsReal; }
	public String getPriorityMmsSlow() { return priorityMmsSlow; }
	public void setPriorityMmsSlow(String priorityMmsSlow) { this.priorityMmsSlow = priorityMmsSlow; }
	public String getPriorityMmsFast() { return priorityMmsFast; }
	public void setPriorityMmsFast(String priorityMmsFast) { this.priorityMmsFast = priorityMmsFast; }
	public String getPriorityMmsReal() { return priorityMmsReal; }
	public void setPriorityMmsReal(String priorityMmsReal) { this.priorityMmsReal = priorityMmsReal; }
	public int getSessionType() { return sessionType; }
	public void setSessionType(int sessionType) { this.sessionType = sessionType; }
	public boolean getReportRecvYn() { return reportRecvYn; }
	public void setReportRecvYn(boolean reportRecvYn) { this.reportRecvYn = reportRecvYn; }
	public String getPduVersion() { return pduVersion; }
	public void setPduVersion(String pduVersion) { this.pduVersion = pduVersion; }
	public int getAuthResCode() { return authResCode; }
	public void setAuthResCode(int authResCode) { this.authResCode = authResCode; }
}
