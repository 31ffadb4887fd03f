/*
 * Processes PDUs read from one client session. A send or URL request is converted to an internal
 * MT request, checked, optionally billed, queued and answered with an ack; a ping is answered with
 * a pong; any other type closes the session. onEnque opens a transaction for send and URL PDUs
 * before doProcess runs, and the processing methods then use that tranInfo for billing and for
 * choosing a queue. The response methods commit the transaction when the code is "100" and roll it
 * back otherwise, before writing the ack. Failures are logged and end with the session's channel
 * being closed through the session manager.
 */
package ib.bridge.emma1.server.handler;

import ib.bridge.queue.TranQueFactory;
import ib.bridge.server.billing.callback.BridgeBillingCallback;
import ib.bridge.server.billing.callback.BridgeBillingResult;
import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.session.EBServerSessionManager;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.dispatcher.AbstractProcessDispatcher;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.bridge.server.socket.handler.helper.HandlerHelper;
import ib.bridge.server.socket.pdu.IPduConvertor;
import ib.bridge.server.socket.transaction.TranServiceType;
import ib.bridge.server.socket.transaction.TransactionInfo;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.wrapper.BufferedSocketChannelWrapper;
import ib.frame.util.DateUtil;
import ib.frame.util.TransactionKey;
import ib.pdu.IBPduWrapper;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.bridge.internal.MPduTranInfo;
import ib.pdu.bridge.socket.EMBPdu;
import ib.pdu.bridge.socket.EMBPduMtSmsReq;
import ib.pdu.bridge.socket.EMBPduMtUrlReq;
import ib.pdu.emma1.SMGPduAck;
import ib.pdu.emma1.SMGPduPing;
import ib.pdu.emma1.SMGPduPong;
import ib.pdu.emma1.SMGPduSend;
import ib.pdu.emma1.SMGPduUrl;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA1MTSHandler extends AbstractProcessHandler {
	static final Logger logger = LoggerFactory.getLogger(EMMA1MTSHandler.class);
	/**
	 * Channel wrapper of the session, kept so every error path can hand its channel to the session
	 * manager for closing.
	 */
	protected BufferedSocketChannelWrapper sc = null;
	/**
	 * Only consulted when both the factory's billing-callback flag and the session's billing flag
	 * are on.
	 */
	protected BridgeBillingCallback billCallback = null;
	protected EBServerSessionManager sessionManager = null;
	private IPduConvertor pduConvertor = null;
	
	public EMMA1MTSHandler(
			AbstractDispatcher dispatcher, BridgePdu pdu, EBServerSession session,
			AbstractSocketUnitFactory unitFactory) {
		super(dispatcher, pdu, session, unitFactory);
		this.sc = session.getSocketChannel();
		this.sessionManager = unitFactory.getSessionManager();
		this.pduConvertor = unitFactory.getPduConvertorInstance();
		this.billCallback = unitFactory.getBillingCallbackInstance();
	}

	@Override
	public void onEnque() throws IBException {
		if (pduInstance instanceof SMGPduSend) {
			this.tranInfo = tranManager.startTransaction((AbstractProcessDispatcher) this.dispatcher, this, session, false)
					.setPdu(pduInstance)
					.setTranServiceType(TranServiceType.SMS)
					.setContentSummary(((SMGPduSend) pduInstance).getData())
					.setTranDate(DateUtil.getCurrentDateString("yyyyMMddHHmmss"))
					.setReservedYn(false)
					.setTranKey(TransactionKey.getKey(unitFactory.getBridgeId(), unitFactory.getListenerIndex()));
			
		} else if (pduInstance instanceof SMGPduUrl) {
			this.tranInfo = tranManager.startTransaction((AbstractProcessDispatcher) this.dispatcher, this, session, false)
					.setPdu(pduInstance)
					.setTranServiceType(TranServiceType.URL)
					.setContentSummary(((SMGPduUrl) pduInstance).getData())
					.setTranDate(DateUtil.getCurrentDateString("yyyyMMddHHmmss"))
					.setReservedYn(false)
					.setTranKey(TransactionKey.getKey(unitFactory.getBridgeId(), unitFactory.getListenerIndex()));
			
		}
	}

	@Override
	public void doProcess() {
		try {
			if (pduInstance instanceof SMGPduPing) {
				processSesChkReq((SMGPduPing) pduInstance);
				
			} else if (pduInstance instanceof SMGPduSend) {
				processSMTReq((SMGPduSend)pduInstance);
				
			} else if (pduInstance instanceof SMGPduUrl) {
		        processURLReq((SMGPduUrl)pduInstance);
		        
			} else {
				processNotSupportingReq(pduInstance);
				
			}
		}  catch (Exception e) {
			logger.error("Exception occurred while processing Req.", e);
			
			sessionManager.closeSession(sc.getChannel());
		}
	}
	
	private void processSMTReq(SMGPduSend pSMGPduSend) {
		try {
			// The converter must return the SMS request type for a send PDU; any other type raises
			// ClassCastException, which the last catch handles by closing the session.
			EMBPduMtSmsReq pEMBPMtSmsReq = (EMBPduMtSmsReq)pduConvertor.convertPdu(pSMGPduSend, session, unitFactory);
			logger.debug("SMT REQ RECV. {}/{}", pEMBPMtSmsReq.getClientMsgKey(), pEMBPMtSmsReq.getBridgeKey());
			
			String msgKey = pEMBPMtSmsReq.getClientMsgKey();
			// Any result other than 1000 is answered with "200", which rolls the transaction back
			// and queues nothing. The SMS path passes 0 as the last argument, the URL path passes
			// 1.
			int resCode = HandlerHelper.processMtReqCheck(pEMBPMtSmsReq, session, 0);
			if (resCode != 1000) {
				responseSMTReq(msgKey, "200");
				return;
			}
			
			// Bill status records how billing was handled: "2" after an immediate charge of one
			// unit returns SUCCESS, "1" when the session bills but the factory callback is off,
			// "0" when the session does not bill. A failed charge answers "300" and stops before
			// queuing. Example: callback flag on, session billing on, charge returns SUCCESS gives
			// status "2".
			if (unitFactory.getIsUseBillingCallback() && session.getUseBilling()) {
				if (billCallback.doBillImmediately(session.getClientCode(), tranInfo.getTranKey(),
	                     tranInfo.getTranServiceType(), 1, null) != BridgeBillingResult.SUCCESS ) {
					responseSMTReq(msgKey, "300");
					return;
				}
				pEMBPMtSmsReq.setBillStatus("2");
			} else {
				if (session.getUseBilling()) {
					pEMBPMtSmsReq.setBillStatus("1");
				} else {
					pEMBPMtSmsReq.setBillStatus("0");	
				}
			}
			
			// Async transactions go to the transaction queue, others straight to the send queue;
			// the "100" ack, which commits, is written only after queuing.
			if (tranInfo.isAsyncTran()) {
				HandlerHelper.putToTailTranQue(pEMBPMtSmsReq, session, dispatcher, tranInfo);
			} else {
				HandlerHelper.putToTailSendQue(pEMBPMtSmsReq, session, dispatcher, tranInfo);
			}
			responseSMTReq(msgKey, "100");
			
			if (logger.isDebugEnabled())
				logger.debug("LISTNER RES. [SMT/{}/{}]", pEMBPMtSmsReq.getClientMsgKey(), pEMBPMtSmsReq.getBridgeId());
			
		} catch (PduException e) {
			// Each failure here, from conversion through queuing, drops the client connection
			// instead of answering it.
			logger.error("PduException occurreed while LISTENER ENQUE.", e);
			
			sessionManager.closeSession(sc.getChannel());
		} catch (NetException e) {
			logger.error("NetException occurreed while LISTENER ENQUE.", e);
			
			sessionManager.closeSession(sc.getChannel());
		} catch (SysException e) {
			logger.error("NetException occurreed while LISTENER ENQUE.", e);
			
			sessionManager.closeSession(sc.getChannel());
		} catch (Exception e) {
			logger.error("Exception occurreed while LISTENER ENQUE.", e);
			
			sessionManager.closeSession(sc.getChannel());
		}
	}
	
	private void processURLReq(SMGPduUrl pSMGPduUrl) {
		try {
			// Same flow as processSMTReq with the URL request type; the rejection paths call
			// responseSMTReq, which writes the same ack and does the same commit or rollback as
			// responseURLReq.
			EMBPduMtUrlReq pEMBPMtUrlReq = (EMBPduMtUrlReq)pduConvertor.convertPdu(pSMGPduUrl, session, unitFactory);
			logger.debug("URL REQ RECV. {}/{}", pEMBPMtUrlReq.getClientMsgKey(), pEMBPMtUrlReq.getBridgeKey());
			
			String msgKey = pEMBPMtUrlReq.getClientMsgKey();
			int resCode = HandlerHelper.processMtReqCheck(pEMBPMtUrlReq, session, 1);
			if (resCode != 1000) {
				responseSMTReq(msgKey, "200");
				return;
			}
			
			if (unitFactory.getIsUseBillingCallback() && session.getUseBilling()) {
				if (billCallback.doBillImmediately(session.getClientCode(), tranInfo.getTranKey(),
	                     tranInfo.getTranServiceType(), 1, null) != BridgeBillingResult.SUCCESS ) {
					responseSMTReq(msgKey, "300");
					return;
				}
				pEMBPMtUrlReq.setBillStatus("2");
			} else {
				if (session.getUseBilling()) {
					pEMBPMtUrlReq.setBillStatus("1");
				} else {
					pEMBPMtUrlReq.setBillStatus("0");	
				}
			}
			
			if (tranInfo.isAsyncTran()) {
				HandlerHelper.putToTailTranQue(pEMBPMtUrlReq, session, dispatcher, tranInfo);
			} else {
				HandlerHelper.putToTailSendQue(pEMBPMtUrlReq, session, dispatcher, tranInfo);
			}
			responseURLReq(msgKey, "100");
			
			if (logger.isDebugEnabled())
				logger.debug("LISTNER RES. [URL/{}/{}]", pEMBPMtUrlReq.getClientMsgKey(), pEMBPMtUrlReq.getBridgeKey());
			
		} catch (PduException e) {
			logger.error("PduException occurreed while LISTENER ENQUE.", e);
			
			sessionManager.closeSession(sc.getChannel());
		} catch (NetException e) {
			logger.error("NetException occurreed while LISTENER ENQUE.", e);
			
			sessionManager.closeSession(sc.getChannel());
		} catch (SysException e) {
			logger.error("NetException occurreed while LISTENER ENQUE.", e);
			
			sessionManager.closeSession(sc.getChannel());
		} catch (Exception e) {
			logger.error("Exception occurreed while LISTENER ENQUE.", e);
			
			sessionManager.closeSession(sc.getChannel());
		}
	}

	private void processSesChkReq(SMGPduPing pSMGPduPing) {
		try {
			// The pong echoes the ping's key; no transaction is touched on this path.
			String clientMsgKey = pSMGPduPing.getKey();
			logger.debug("SES CHK REQ RECV. [clientMsgKey={}]", clientMsgKey);
			
			responseSesChkReq(clientMsgKey);
			logger.debug("SES CHK RES SEND. [clientMsgKey={}]", clientMsgKey);
			
		} catch (Exception e) {
			logger.error("Exception occurreed while processing NotSupportingReq.", e);

			sessionManager.closeSession(sc.getChannel());
		}
	}
	
	private void processNotSupportingReq(BridgePdu pdu) {
		try {
			// Unsupported PDUs are logged with a packet dump and the connection is closed without
			// any reply.
			logger.error("Not Supporting Req Pdu. [{}]{}", pdu.getClass().toString(), EMBPdu.getPacketDump(pdu));
			
			sessionManager.closeSession(sc.getChannel());
		} catch (Exception e) {
			logger.error("Exception occurreed while processing NotSupportingReq.", e);

			sessionManager.closeSession(sc.getChannel());
		}
	}
	
	private void responseSMTReq(String msgKey, String mtResCode) {
		try {
			// Commit or rollback is requested before the ack is encoded and written, so a later
			// write failure only closes the session and does not undo that step.
			if (mtResCode.equals("100")) {
				tranManager.commitTransaction(session);
			} else {
				tranManager.rollbackTransaction(session);
			}
			
			logger.debug("responseSMTReq {}/{}", msgKey, mtResCode);
			// The ack carries the client's message key and the result code: "100" after queuing,
			// "200" when the request check fails, "300" when billing fails.
			SMGPduAck response = new SMGPduAck();
			response.setKey(msgKey);
			response.setCode(mtResCode);
			response.setData("");
			
			doWritePdu(response.encode(), session);
		} catch (NetException e) {
			logger.error("NetException occurred when writing SMT RES.", e);
			
			sessionManager.closeSession(sc.getChannel());
		} catch (PduException e) {
			logger.error("PduException occurred when writing SMT RES.", e);
			
			sessionManager.closeSession(sc.getChannel());
		} catch (Exception e) {
			logger.error("Exception occurred when writing SMT RES.", e);
			
			sessionManager.closeSession(sc.getChannel());
		}
	}
	
	/**
	 * Behaves like responseSMTReq; only the debug label differs.
	 */
	private void responseURLReq(String msgKey, String mtResCode) {
		try {
			if (mtResCode.equals("100")) {
				tranManager.commitTransaction(session);
			} else {
				tranManager.rollbackTransaction(session);
			}
			
			logger.debug("responseURLReq {}/{}", msgKey, mtResCode);
			SMGPduAck response = new SMGPduAck();
			response.setKey(msgKey);
			response.setCode(mtResCode);
			response.setData("");
			
			doWritePdu(response.encode(), session);
		} catch (NetException e) {
			logger.error("NetException occurred when writing SMT RES.", e);
			
			sessionManager.closeSession(sc.getChannel());
		} catch (PduException e) {
			logger.error("PduException occurred when writing SMT RES.", e);
			
			sessionManager.closeSession(sc.getChannel());
		} catch (Exception e) {
			logger.error("Exception occurred when writing SMT RES.", e);
			
			sessionManager.closeSession(sc.getChannel());
		}
	}

	private void responseSesChkReq(String clientMsgKey) {
		try {
			SMGPduPong response = new SMGPduPong();
			response.setKey(clientMsgKey) ;
			doWritePdu(response.encode(), session);
		} catch (NetException e) {
			logger.error("NetException occurred when writing SMT RES.", e);
			
			sessionManager.closeSession(sc.getChannel());
		} catch (PduException e) {
			logger.error("PduException occurred when writing SMT RES.", e);
			
			sessionManager.closeSession(sc.getChannel());
		} catch (Exception e) {
			logger.error("Exception occurred when writing SMT RES.", e);
			
			sessionManager.closeSession(sc.getChannel());
		}
	}
	
	/**
	 * Thin wrapper over the inherited writePdu, used by all three response methods.
	 */
	private void doWritePdu(ByteBuffer buf, EBServerSession session) 
			throws PduException,NetException {
		writePdu(buf, session);		
	}

	@Override
	public void doCommitCallback(TransactionInfo tranInfo) throws SysException {
		if (session.getUseTranInfo()) {
			IBFlexNIOQue tranQue = TranQueFactory.getTranDBQueInstance(0);
			IBPduWrapper pduWrapper = new IBPduWrapper();
			MPduTranInfo pTranInfo = new MPduTranInfo();

			pTranInfo.setCreditKey(tranInfo.getTranKey());
			pTranInfo.setBridgeId(session.getBridgeId());
			pTranInfo.setClientCode(session.getClientCode());
			pTranInfo.setClientGroupCode(session.getGroupCode());
			pTranInfo.setContentSummary(tranInfo.getContentSummary());
			pTranInfo.setTrandate(tranInfo.getTranDate());
			pTranInfo.setTrancnt(tranInfo.getTranCount());
			pTranInfo.setServiceType(Integer.toString(tranInfo.getTranServiceType().typeByInteger()));
			pTranInfo.setCientType(session.getClientType());
			pTranInfo.setReserved(tranInfo.getReservedYn());
			pTranInfo.setUserField01("");
			pTranInfo.setUserField02("");
			pTranInfo.setUserField03("");
			pTranInfo.setUserField04("");
			pTranInfo.setUserField05("");

			pduWrapper.setPduType(MPduTranInfo.class.getName());
			pduWrapper.setPduBytes(pTranInfo.encode());

			tranQue.putToTail(pduWrapper.encode());
			logger.info("TRAN ENQUE DBQUE. key:{}/serviceType:{}/count:{}", 
					tranInfo.getTranKey(), tranInfo.getTranServiceType(), tranInfo.getTranCount());
		}
	}
}
