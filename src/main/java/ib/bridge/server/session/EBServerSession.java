/*
 * Holds the state of one client connection after login: the channel to read, the dispatcher
 * serving it, the ready flag, the client's identity and network details, its service switches, its
 * line caps per session type and its priority settings. EBServerSessionManager registers the
 * session by its channel and checks its caps. AbstractProcessDispatcher reads the session only
 * once ready is true, which the accept thread in AbstractSocketBridgeServer sets after the accept
 * handler returns. Priorities are stored as strings and read back as ints.
 */
package ib.bridge.server.session;

import ib.bridge.server.socket.dispatcher.AbstractProcessDispatcher;
import ib.frame.net.wrapper.BufferedSocketChannelWrapper;

/**
 * A logged-in client connection: who the client is, what it may use, and the dispatcher serving it.
 */
public class EBServerSession {
	/**
	 * The owning manager; no method of this class reads it.
	 */
	private final EBServerSessionManager sessionManager;
	/**
	 * Null until setReadableSocketChannel is called. EBServerSessionManager.addSession keys the
	 * session by this wrapper's channel, so calling it before this is set throws
	 * NullPointerException.
	 */
	private BufferedSocketChannelWrapper socketChannel = null;
	private String sessionHashSeed = null;
	/**
	 * Set by AbstractProcessDispatcher.addSessionToDispatcher. closeSession uses it to take the
	 * session off that dispatcher and skips that step while it is null.
	 */
	private AbstractProcessDispatcher dispatcher = null;
	// set once the client has its login ack; its dispatcher serves it from then on
	private volatile boolean ready = false;

	private boolean login;
	private long loginTime;
	/**
	 * Must be set before addSession. The line count calls equals on the clientId of each
	 * registered session, so one registered session with a null id makes every later count throw.
	 */
	private String clientId;
	private String clientCode;
	private String groupCode;
	private String clientType;
	private String clientIpAddr;
	private int clientPort;
	private String connTime;
	private int listenerIdx;
	private int listenerPort;
	private boolean useBilling;
	private boolean useSpamCheck;
	private boolean useTranInfo;
	private String pduVersion;
	/**
	 * Selects both the handler and the line cap: 1001 is MTS, 1002 MTR, 1003 SMO, and anything
	 * else MMO. A 1002 session is also fed the reports queued for its client code whenever it has
	 * no open transaction.
	 */
	private int sessionType;
	private String bridgeId;
	private boolean reportRecvYn;
	private boolean useSmsMt;
	private boolean useCallbackUrl;
	private boolean useMmsMt;
	private boolean useSmsMo;
	private boolean useMmsMo;
	/**
	 * addSession compares these caps with the count of this client's registered sessions of the
	 * same type. With a cap of 2 and two already registered, a third session gets 1006 and is not
	 * registered.
	 */
	private int maxMtsSessionCnt;
	private int maxMtrSessionCnt;
	private int maxSmoSessionCnt;
	private int maxMmoSessionCnt;
	/**
	 * These start as empty strings rather than null, so a priority that was never set reads back
	 * as 0.
	 */
	private String prioritySmsSlow = "";
	private String prioritySmsFast = "";
	private String prioritySmsReal = "";
	private String priorityUrlSlow = "";
	private String priorityUrlFast = "";
	private String priorityUrlReal = "";
	private String priorityLmsSlow = "";
	private String priorityLmsFast = "";
	private String priorityLmsReal = "";
	private String priorityMmsSlow = "";
	private String priorityMmsFast = "";
	private String priorityMmsReal = "";

	public EBServerSession(EBServerSessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public BufferedSocketChannelWrapper getSocketChannel() { return socketChannel; }
	public void setReadableSocketChannel(BufferedSocketChannelWrapper channel) { this.socketChannel = channel; }
	public String getSessionHashSeed() { return sessionHashSeed; }
	public AbstractProcessDispatcher getDispatcher() { return dispatcher; }
	public void setDispatcher(AbstractProcessDispatcher dispatcher) { this.dispatcher = dispatcher; }
	public boolean isReady() { return ready; }
	/**
	 * Written by the accept thread and read by the dispatcher thread, which is why the field is
	 * volatile. Until it is true, the dispatcher skips the session entirely, including its report
	 * queue.
	 */
	public void setReady(boolean ready) { this.ready = ready; }
	public boolean isLogin() { return login; }
	public void setLogin(boolean login) { this.login = login; }
	public void setLoginTime(long loginTime) { this.loginTime = loginTime; }
	public String getClientId() { return clientId; }
	public void setClientId(String clientId) { this.clientId = clientId; }
	public String getClientCode() { return clientCode; }
	public void setClientCode(String clientCode) { this.clientCode = clientCode; }
	public String getGroupCode() { return groupCode; }
	public void setGroupCode(String groupCode) { this.groupCode = groupCode; }
	public String getClientType() { return clientType; }
	public void setClientType(String clientType) { this.clientType = clientType; }
	public String getClientIpAddr() { return clientIpAddr; }
	public void setClientIpAddr(String clientIpAddr) { this.clientIpAddr = clientIpAddr; }
	public int getClientPort() { return clientPort; }
	public void setClientPort(int clientPort) { this.clientPort = clientPort; }
	public void setConnTime(String connTime) { this.connTime = connTime; }
	public void setListenerIdx(int listenerIdx) { this.listenerIdx = listenerIdx; }
	public void setListenerPort(int listenerPort) { this.listenerPort = listenerPort; }
	public boolean getUseBilling() { return useBilling; }
	public void setUseBilling(boolean useBilling) { this.useBilling = useBilling; }
	public boolean getUseSpamCheck() { return useSpamCheck; }
	public void setUseSpamCheck(boolean useSpamCheck) { this.useSpamCheck = useSpamCheck; }
	public boolean getUseTranInfo() { return useTranInfo; }
	public void setUseTranInfo(boolean useTranInfo) { this.useTranInfo = useTranInfo; }
	public void setPduVersion(String pduVersion) { this.pduVersion = pduVersion; }
	public int getSessionType() { return sessionType; }
	public void setSessionType(int sessionType) { this.sessionType = sessionType; }
	public String getBridgeId() { return bridgeId; }
	public void setBridgeId(String bridgeId) { this.bridgeId = bridgeId; }
	public boolean getReportRecvYn() { return reportRecvYn; }
	public void setReportRecvYn(boolean reportRecvYn) { this.reportRecvYn = reportRecvYn; }
	public boolean getUseSmsMt() { return useSmsMt; }
	public void setUseSmsMt(boolean useSmsMt) { this.useSmsMt = useSmsMt; }
	public boolean getUseCallbackUrl() { return useCallbackUrl; }
	public void setUseCallbackUrl(boolean useCallbackUrl) { this.useCallbackUrl = useCallbackUrl; }
	public void setUseMmsMt(boolean useMmsMt) { this.useMmsMt = useMmsMt; }
	public void setUseSmsMo(boolean useSmsMo) { this.useSmsMo = useSmsMo; }
	public void setUseMmsMo(boolean useMmsMo) { this.useMmsMo = useMmsMo; }
	public int getMaxMtsSessionCnt() { return maxMtsSessionCnt; }
	public void setMaxMtsSessionCnt(int maxMtsSessionCnt) { this.maxMtsSessionCnt = maxMtsSessionCnt; }
	public int getMaxMtrSessionCnt() { return maxMtrSessionCnt; }
	public void setMaxMtrSessionCnt(int maxMtrSessionCnt) { this.maxMtrSessionCnt = maxMtrSessionCnt; }
	public int getMaxSmoSessionCnt() { return maxSmoSessionCnt; }
	public void setMaxSmoSessionCnt(int maxSmoSessionCnt) { this.maxSmoSessionCnt = maxSmoSessionCnt; }
	public int getMaxMmoSessionCnt() { return maxMmoSessionCnt; }
	public void setMaxMmoSessionCnt(int maxMmoSessionCnt) { this.maxMmoSessionCnt = maxMmoSessionCnt; }
	public void setPrioritySmsSlow(String priority) { this.prioritySmsSlow = priority; }
	public void setPrioritySmsFast(String priority) { this.prioritySmsFast = priority; }
	public void setPrioritySmsReal(String priority) { this.prioritySmsReal = priority; }
	public void setPriorityUrlSlow(String priority) { this.priorityUrlSlow = priority; }
	public void setPriorityUrlFast(String priority) { this.priorityUrlFast = priority; }
	public void setPriorityUrlReal(String priority) { this.priorityUrlReal = priority; }
	public void setPriorityLmsSlow(String priority) { this.priorityLmsSlow = priority; }
	public void setPriorityLmsFast(String priority) { this.priorityLmsFast = priority; }
	public void setPriorityLmsReal(String priority) { this.priorityLmsReal = priority; }
	public void setPriorityMmsSlow(String priority) { this.priorityMmsSlow = priority; }
	public void setPriorityMmsFast(String priority) { this.priorityMmsFast = priority; }
	public void setPriorityMmsReal(String priority) { this.priorityMmsReal = priority; }
	/**
	 * Each call parses the string again, so a bad setting throws NumberFormatException on every
	 * read, not when it is stored.
	 */
	public int getPrioritySmsSlow() { return toPriority(prioritySmsSlow); }
	public int getPrioritySmsFast() { return toPriority(prioritySmsFast); }
	public int getPrioritySmsReal() { return toPriority(prioritySmsReal); }
	public int getPriorityUrlSlow() { return toPriority(priorityUrlSlow); }
	public int getPriorityUrlFast() { return toPriority(priorityUrlFast); }
	public int getPriorityUrlReal() { return toPriority(priorityUrlReal); }

	/** A priority setting as a number; empty is 0. */
	private static int toPriority(String priority) {
		// The value is trimmed first, so " 7 " gives 7; anything else that is not a whole number
		// throws NumberFormatException.
		return (priority == null || priority.isBlank()) ? 0 : Integer.parseInt(priority.trim());
	}
}
