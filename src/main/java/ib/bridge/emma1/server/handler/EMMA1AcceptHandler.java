/*
 * Runs the login handshake for one newly accepted client socket and, on success, hands the
 * connection to a dispatcher pool chosen by session type. run decodes the first PDU and branches:
 * a connect PDU is checked directly, while an auth PDU starts a two-step exchange in which a
 * random seed is sent back before the connect PDU is read and checked against it. Both paths
 * borrow an auth handler from the factory, apply session type and dispatcher settings through
 * checkSessionType, then call dispatchSession to register the session and pass it on. Every path
 * replies with an ack carrying the final code, and the socket is closed whenever that code is not
 * "100" or an exception escapes.
 */
package ib.bridge.emma1.server.handler;

import ib.bridge.emma1.authentication.EMMA1AuthHandler;
import ib.bridge.emma1.authentication.EMMA1AuthResult;
import ib.bridge.emma1.pdu.util.EMMA1PduBuilder;
import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.session.EBServerSessionManager;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.dispatcher.AbstractProcessDispatcher;
import ib.bridge.server.socket.handler.AbstractAcceptHandler;
import ib.bridge.server.socket.worker.AbstractDispatcherPool;
import ib.frame.crypto.MDUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.net.wrapper.BufferedChannel;
import ib.frame.net.wrapper.BufferedSocketChannelWrapper;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.emma1.SMGPdu;
import ib.pdu.emma1.SMGPduAck;
import ib.pdu.emma1.SMGPduAuth;
import ib.pdu.emma1.SMGPduConnect;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA1AcceptHandler extends AbstractAcceptHandler  {

	final static Logger logger = LoggerFactory.getLogger(EMMA1AcceptHandler.class);
	
	/**
	 * Shared by all handler instances; each hash-auth handshake draws its own 32 random bytes from
	 * it for the seed.
	 */
	private static final SecureRandom SEED_RANDOM = new SecureRandom();
	
	private EMMA1PduBuilder pduBuilder = null; 
	private EBServerSessionManager sessionManager = null;
	/**
	 * Null when the channel or its socket is missing; the log lines then print empty strings
	 * instead of the address and port.
	 */
	private InetSocketAddress remoteAddress = null;
	
	public EMMA1AcceptHandler(AbstractDispatcher dispatcher,SocketChannel sc, AbstractSocketUnitFactory unitFactory) throws IBException {
		super(dispatcher,sc,unitFactory);
		// The factory must supply an EMMA1PduBuilder here, or the cast throws and construction
		// fails.
		this.pduBuilder = (EMMA1PduBuilder)unitFactory.getPduBuilderInstance();
		this.sessionManager = unitFactory.getSessionManager();
		
		if(sc!=null && sc.socket()!=null){
			this.remoteAddress = (InetSocketAddress)sc.socket().getRemoteSocketAddress();
		}
	}
	
	@Override
	public void run() {
		try{
			logger.debug("auth run start.");

			boolean result = false;
			BufferedChannel bscw = BufferedSocketChannelWrapper.getWrapper(sc);
			// The first PDU picks the flow; 30000 is passed to decodePdu as the wait limit for it.
			BridgePdu pdu = this.pduBuilder.decodePdu(bscw, 30000);
			if(pdu instanceof SMGPduConnect){
				result = this.processAuthForConnect((SMGPduConnect)pdu);
			}else if(pdu instanceof SMGPduAuth){
				result = this.processAuthForMD5((SMGPduAuth)pdu,bscw);
			}else{
				this.processNotSupportPdu();
			}
			// Only a failed handshake closes here; on success the socket stays open because the
			// session now belongs to a dispatcher.
			if(!result) this.closeChannel(sc);
		}catch(PduException ex){
			logger.error("PduException occurred when accepting connection.", ex);
			this.closeChannel(sc);
		}catch(NetException ex){
			logger.error("NetException occurred when accepting connection.", ex);
			this.closeChannel(sc);
		}catch(Exception ex){
			logger.error("Exception occurred when accepting connection.", ex);
			this.closeChannel(sc);
		}
	}
	
	private boolean processAuthForConnect(SMGPduConnect pSMGPduConnect) throws IBException{
        logger.debug("Bind Start...");
		
		String clientId 		= pSMGPduConnect.getClientID();
		String clientPwd 		= pSMGPduConnect.getPassword();
		// 1001: MT send line, 1002: MT report line
		int sessionType 		= (pSMGPduConnect.getReportLine() == false)?1001:1002;
		// This flow always asks for reports to be received; only the session type depends on the
		// client.
		boolean reportRecvYn	= true;

		logger.info("CLIENT PLAIN REQ RECV... [id={}/pwd={}/sessionType={}/reportRecvYn={}/ip={}/port={}]", clientId,"****",sessionType,reportRecvYn,(this.remoteAddress!=null)?this.remoteAddress.getAddress():"",(this.remoteAddress!=null)?this.remoteAddress.getPort():"");
		
		EMMA1AuthHandler authHandler = null;
		
		// Polls the factory every 10 ms until it hands out a handler; the sleep also runs once
		// after a handler is obtained.
		while(authHandler==null){
			authHandler = (EMMA1AuthHandler)unitFactory.getAuthHandlerInstance();
			ThreadUtil.sleep(10);
		}
		
		EMMA1AuthResult authRes = null;
		// A session already registered for this socket with a stored seed is checked as a hash
		// login; otherwise the plain id and password are checked.
		EBServerSession newSession = sessionManager.getSession(sc);
		try{
			//Session 해시 값 있으면 VerifyAuth로 아닐경우 다른 들어옴
			if(newSession != null && newSession.getSessionHashSeed() != null){ 
				authRes = (EMMA1AuthResult)authHandler.verifyAuth(clientId,clientPwd.getBytes(),newSession.getSessionHashSeed().getBytes());
			}else{
				authRes = (EMMA1AuthResult)authHandler.verifyAuth(clientId,clientPwd);
			}
		}finally{
			// The borrowed handler is returned before the result is used, also when the check throws.
			unitFactory.finishAuthHandlerInstance(authHandler);
		}
				
		// Session type and report flag must be set before checkSessionType, which reads the type
		// to decide whether to downgrade the code.
		authRes.setSessionType(sessionType);
		authRes.setReportRecvYn(reportRecvYn);
		this.checkSessionType(authRes);
		
		String authResCode = authRes.getAuthStrResCode();
		
		// Only a successful check goes on to registration, which can still replace "100" with
		// "200".
		if(authResCode.equals("100")){
			authResCode = this.dispatchSession(authRes);
		}
		
		SMGPduAck pSMGPduAck = new SMGPduAck();
		pSMGPduAck.setCode(authResCode);
		
		this.writePdu(pSMGPduAck);
		
		logger.info("CLIENT PLAIN RES WRITE... [authCode={}]", pSMGPduAck.getCode());
				
		// Returns true only when the code actually sent to the client is "100", so run closes the
		// socket for every other code.
		if("100".equals(pSMGPduAck.getCode())){
			return true;
		}else{
			return false;
		}

		
	}
	
	/**
	 * Two-step hash login: the reply to the auth PDU carries a fresh seed, and the connect PDU
	 * that follows is checked with its password bytes plus that seed's bytes. If the second PDU is
	 * anything but a connect PDU, processNotSupportPdu throws a PduException that reaches run,
	 * which closes the socket.
	 */
	private boolean processAuthForMD5(SMGPduAuth pSMGPduAuth, BufferedChannel bscw) throws IBException{
        logger.debug("Auth Bind Start...");
		
		String  version = pSMGPduAuth.getVersion();
		byte[]	seedBytes = new byte[32];
		SEED_RANDOM.nextBytes(seedBytes);
		// The seed is a hex MD5 digest of the random bytes, so each connection gets a different
		// one.
		String  hashSeed = MDUtil.digestHex("MD5", seedBytes);
		
		logger.info("CLIENT HASH AUTH REQ RECV... [ver={}/ip={}/port={}]",version,(this.remoteAddress!=null)?this.remoteAddress.getAddress():"",(this.remoteAddress!=null)?this.remoteAddress.getPort():"");
		
		SMGPduAck pSMGPduAck = new SMGPduAck();
		// The seed ack always carries "100"; the real login result comes in the second ack.
		pSMGPduAck.setCode("100");				
		pSMGPduAck.setData(hashSeed);
		
		this.writePdu(pSMGPduAck);
		
		SMGPduConnect pSMGPduConnect = null;
		
		BridgePdu pdu = this.pduBuilder.decodePdu(BufferedSocketChannelWrapper.getWrapper(sc), 30000);
		if(!(pdu instanceof SMGPduConnect)){
			this.processNotSupportPdu();
			return false;
		}
		
		pSMGPduConnect = (SMGPduConnect)pdu;
		
		String hClientID 	= pSMGPduConnect.getClientID();
		String hPassword 	= pSMGPduConnect.getPassword();
		String hVersion 	= pSMGPduConnect.getVersion();
		int sessionType 	= (pSMGPduConnect.getReportLine() == false)?1001:1002;
		boolean reportRecvYn= true;

		logger.info("CLIENT HASH CONNECT REQ RECV... [id={}/pw={}/sessionType={}/ver={}/ip={}/port={}]",hClientID,"****",sessionType,hVersion,(this.remoteAddress!=null)?this.remoteAddress.getAddress():"",(this.remoteAddress!=null)?this.remoteAddress.getPort():"");
		
		EMMA1AuthHandler authHandler = null;
		
		while(authHandler==null){
			authHandler = (EMMA1AuthHandler)unitFactory.getAuthHandlerInstance();
			ThreadUtil.sleep(10);
		}
				
		EMMA1AuthResult authRes = null;
		try{
			// The same hashSeed string sent in the first ack is passed here, so the client's
			// answer is checked against the seed it was given.
			authRes = (EMMA1AuthResult)authHandler.verifyAuth(hClientID,hPassword.getBytes(),hashSeed.getBytes());
		}finally{
			unitFactory.finishAuthHandlerInstance(authHandler);
		}
		
		authRes.setSessionType(sessionType);
		authRes.setReportRecvYn(reportRecvYn);
		this.checkSessionType(authRes);
		
		String authResCode = authRes.getAuthStrResCode();
		
		if(authResCode.equals("100")){
			authResCode = this.dispatchSession(authRes);
		}
		
		pSMGPduAck = new SMGPduAck();
		pSMGPduAck.setCode(authResCode);
				
		this.writePdu(pSMGPduAck);
		
		logger.info("CLIENT PLAIN RES WRITE... [authCode={}]", pSMGPduAck.getCode());
				
		if("100".equals(pSMGPduAck.getCode())){
			return true;
		}else{
			return false;
		}

	}
	
	/**
	 * Downgrades a successful code when no enabled dispatcher serves the requested type. Example:
	 * sessionType 1002 with the MTR dispatcher disabled, and 1001, 1003 and 1004 not matching, so
	 * all four conditions hold; a code of 1000 becomes 1005, while any other code is left
	 * unchanged.
	 */
	private void checkSessionType(EMMA1AuthResult authRes){
		int sessionType = authRes.getSessionType();
		boolean useMts = unitFactory.isCfUseMTSDispatcher();
		boolean useMtr = unitFactory.isCfUseMTRDispatcher();
		boolean useSmo = unitFactory.isCfUseSMODispatcher();
		boolean useMmo = unitFactory.isCfUseMMODispatcher();
		// A session type whose dispatcher is disabled turns a successful auth (1000) into 1005
		if((!(useMts && sessionType == 1001)) && 
			(!(useMtr && sessionType == 1002)) &&
			(!(useSmo && sessionType == 1003)) &&
			(!(useMmo && sessionType == 1004)) 
			){
			if(authRes.getAuthResCode() == 1000){
				authRes.setAuthResCode(1005);
			}
		}
	}
	
	/**
	 * Fills a session from the auth result and socket, registers it with the session manager, and
	 * only if registration returns 1000 adds it to one dispatcher of the pool for its type.
	 * Returns "100" or "200" for the ack.
	 */
	private String dispatchSession(EMMA1AuthResult authRes) throws IBException{
		EBServerSession newSession = null;
		AbstractDispatcherPool<?> targetPool = null;
		AbstractDispatcher targetDispathcer = null;
		
		String clientId 		= authRes.getClientId();
		String clientCode 		= authRes.getClientCode();
		String clientGroup 		= authRes.getGroupCode();
		boolean useTranInfo		= authRes.getUseTranInfo();
		boolean useBilling 		= authRes.getUseBilling();
		boolean useSpamCheck 	= authRes.getUseSpamCheck();
		int sessionType 		= authRes.getSessionType();
		boolean reportRecvYn	= authRes.getReportRecvYn();
		String clientIpAddress	= sc.socket().getInetAddress().getHostAddress();
		int clientPort 			= sc.socket().getPort();
		
		newSession = sessionManager.getSession(sc);
		
		// A session already registered for this socket is reused and overwritten; otherwise a new
		// one is built.
		if(newSession == null){
			newSession = new EBServerSession(sessionManager);
		}
				
		// Login time is set only on the first login, so a reused session keeps its earlier time.
		if(newSession != null && newSession.isLogin() == false){
			newSession.setLogin(true);
			newSession.setLoginTime(System.currentTimeMillis());
		}
		
		newSession.setClientId(clientId);
		newSession.setClientCode(clientCode);
		newSession.setGroupCode(clientGroup);
		newSession.setClientType("E1");
		newSession.setClientIpAddr(clientIpAddress);
		newSession.setClientPort(clientPort);
		// Connection time is stored as a formatted string, not as milliseconds like the login
		// time.
		newSession.setConnTime(StringUtil.getToDate("", "YYYYMMDDhhmiss"));
		newSession.setListenerIdx(this.listnerIndex);
		newSession.setListenerPort(this.listenerPort);
		newSession.setUseBilling(useBilling);
		newSession.setUseSpamCheck(useSpamCheck);
		newSession.setUseTranInfo(useTranInfo);
		newSession.setPduVersion(authRes.getPduVersion());
		newSession.setSessionType(sessionType);
		newSession.setBridgeId(this.bridgeId);
		// The dispatcher reads this session's later PDUs through this wrapper of the same socket.
		newSession.setReadableSocketChannel(BufferedSocketChannelWrapper.getWrapper(sc));
		newSession.setReportRecvYn(reportRecvYn);
		newSession.setUseSmsMt(authRes.getUseSmsMt());
		newSession.setUseCallbackUrl(authRes.getUseUrlMt());
		newSession.setUseMmsMt(authRes.getUseMmsMt());
		newSession.setUseSmsMo(authRes.getUseSmsMo());
		newSession.setUseMmsMo(authRes.getUseMmsMo());
		
		newSession.setMaxMtsSessionCnt(authRes.getMaxMtsLine());		
		newSession.setMaxMtrSessionCnt(authRes.getMaxMtrLine());		
		newSession.setMaxSmoSessionCnt(authRes.getMaxSmoLine());
		newSession.setMaxMmoSessionCnt(authRes.getMaxMmoLine());
		
		newSession.setPrioritySmsSlow(authRes.getPrioritySmsSlow());		
		newSession.setPrioritySmsFast(authRes.getPrioritySmsFast());		
		newSession.setPrioritySmsReal(authRes.getPrioritySmsReal());
		newSession.setPriorityUrlSlow(authRes.getPriorityUrlSlow());
		newSession.setPriorityUrlFast(authRes.getPriorityUrlFast());
		newSession.setPriorityUrlReal(authRes.getPriorityUrlReal());
		newSession.setPriorityLmsSlow(authRes.getPriorityLmsSlow());
		newSession.setPriorityLmsFast(authRes.getPriorityLmsFast());
		newSession.setPriorityLmsReal(authRes.getPriorityLmsReal());
		newSession.setPriorityMmsSlow(authRes.getPriorityMmsSlow());
		newSession.setPriorityMmsFast(authRes.getPriorityMmsFast());
		newSession.setPriorityMmsReal(authRes.getPriorityMmsReal());
		
		// A registration result of 1000 maps to "100"; any other value, for example when the
		// manager refuses the session, maps to "200" and skips dispatching.
		String authResCode = (sessionManager.addSession(newSession) == 1000)?"100":"200";
		
		if(authResCode.equals("100")){
			/*
			 * 지정된 새션 Dispatcher로 Dispatching
			 */
			switch(sessionType){
			case 1001:
				targetPool = unitFactory.getMTSDispatcherPool();
				targetDispathcer = targetPool.getDispatcherByRoundRobin();
				((AbstractProcessDispatcher)targetDispathcer).addSessionToDispatcher(newSession);
				break;
			case 1002:
				targetPool = unitFactory.getMTRDispatcherPool();
				targetDispathcer = targetPool.getDispatcherByRoundRobin();
				((AbstractProcessDispatcher)targetDispathcer).addSessionToDispatcher(newSession);
				break;
			case 1003:
				targetPool = unitFactory.getSMODispatcherPool();
				targetDispathcer = targetPool.getDispatcherByRoundRobin();
				((AbstractProcessDispatcher)targetDispathcer).addSessionToDispatcher(newSession);
				break;
			case 1004:
				targetPool = unitFactory.getMMODispatcherPool();
				targetDispathcer = targetPool.getDispatcherByRoundRobin();
				((AbstractProcessDispatcher)targetDispathcer).addSessionToDispatcher(newSession);
				break;
			// Types outside 1001 to 1004 are logged and the socket is closed here.
			default:
				logger.error("Session created fail. [sessionType={}]",sessionType);
				this.closeChannel(sc);
				break;
			}
			
		}
		
		return authResCode;
	}
	
	/**
	 * An IOException from the write is rethrown as NetException, so callers only deal with the
	 * frame's exception types.
	 */
	private void writePdu(SMGPdu pdu) throws PduException, NetException{
		try{
			sc.write(pdu.encode());
		}catch(java.io.IOException ioe){
			throw new NetException(ioe.getMessage(),ioe);
		}
	}
	
	/**
	 * Used on every failure path; an IOException while closing is ignored so cleanup never throws.
	 */
	private void closeChannel(SocketChannel channel){
		try{
			InetSocketAddress remote = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
			logger.info("SOCKET CLOSE. [{}:{}]",(channel.socket()!=null)?remote.getAddress():"",(channel.socket()!=null)?remote.getPort():"");
			channel.close();
		}catch(IOException e){}
	}
	
	/**
	 * Always throws, so callers use it to abort the handshake through the PduException handling in
	 * run.
	 */
	private void processNotSupportPdu() throws IBException {
		throw new PduException("Not supporting Pdu recieved.");
	}

}
