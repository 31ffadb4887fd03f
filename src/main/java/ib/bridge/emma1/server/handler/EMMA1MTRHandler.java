/*
 * Handles the PDUs of one report-line session: it sends delivery reports to the client, matches
 * the client's acks against them, and answers pings. onEnque runs when work is queued and opens a
 * transaction with auto-commit off for each report request; doProcess later routes by PDU type. A
 * report is converted and written, then the ack that follows commits or rolls back that
 * transaction, looked up by session. Any failure in sending or processing closes the session
 * through the session manager, and send failures roll back the open transaction first.
 */
package ib.bridge.emma1.server.handler;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.session.EBServerSessionManager;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.dispatcher.AbstractProcessDispatcher;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.bridge.server.socket.handler.EMBPMTRHandler;
import ib.bridge.server.socket.pdu.IPduConvertor;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.wrapper.BufferedChannel;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.emma1.SMGPduAck;
import ib.pdu.emma1.SMGPduPing;
import ib.pdu.emma1.SMGPduPong;
import ib.pdu.emma1.SMGPduReport;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA1MTRHandler extends AbstractProcessHandler{
	
	final static Logger logger = LoggerFactory.getLogger(EMBPMTRHandler.class);
	
	protected EBServerSessionManager sessionManager = null;
	/**
	 * Taken from the session at construction; its channel is what gets closed on every error path.
	 */
	protected BufferedChannel sc = null;
	protected IPduConvertor pduConvertor = null;
 	
	public EMMA1MTRHandler(AbstractDispatcher dispatcher, BridgePdu data, EBServerSession session, AbstractSocketUnitFactory unitFactory) {
		super(dispatcher, data, session, unitFactory);
		this.sc = session.getSocketChannel();
		this.sessionManager = this.unitFactory.getSessionManager();
		this.pduConvertor = unitFactory.getPduConvertorInstance();
	}

	@Override
	public void onEnque() throws SysException {
		if(this.pduInstance instanceof EMBPduMtReportReq){//Report Req일때만 등록한다.
			// Only report requests open a transaction, kept open with the PDU attached until the
			// client's ack arrives.
			this.unitFactory.getTransactionManager().startTransaction((AbstractProcessDispatcher)this.dispatcher, this, this.session,false).setPdu(this.pduInstance).setAutoCommit(false);
		}
	}

	@Override
	public void doProcess() {
		try{
			
			if(this.pduInstance instanceof EMBPduMtReportReq){
				this.processReportReq((EMBPduMtReportReq)this.pduInstance);
			}else if(this.pduInstance instanceof SMGPduAck){
				this.processReportRes((SMGPduAck)this.pduInstance);
			}else if(this.pduInstance instanceof SMGPduPing){
				this.processSesChkReq((SMGPduPing)this.pduInstance);
			}else{
				this.processUnknownPdu(this.pduInstance);
			}
		}catch(Exception ex){
			logger.error("Exception occurred when LISTENER REPORT PROCESS.",ex);
			// Last-resort handler: any exception that escapes the per-type methods closes the
			// whole session.
			this.sessionManager.closeSession(this.sc.getChannel());
		}
	}
	
	private void processReportReq(EMBPduMtReportReq pEMBPMtReportReq){
		try{
			
			// The converter turns the internal report request into the client's report PDU using
			// the session's settings.
			SMGPduReport pSMGPduReport = (SMGPduReport)this.pduConvertor.convertPdu(pEMBPMtReportReq, this.session, this.unitFactory);
			
			/*
			 * Send Report To Client
			 */
			this.doWritePdu(pSMGPduReport.encode(), this.session);
			logger.info("LISTENER REPORT SEND. [{}/{}/ck={}/{}/{}/{}/{}/{}/{}/{}/{}/{}]"
					,pEMBPMtReportReq.getReportType()
					,pEMBPMtReportReq.getMtReportcode()				
					,pEMBPMtReportReq.getClientMsgKey()
					,pEMBPMtReportReq.getRecipientNum()
					,pEMBPMtReportReq.getCarrier()
					,pEMBPMtReportReq.getDateSent()
					,pEMBPMtReportReq.getDateRslt()
					,pEMBPMtReportReq.getDateMtReport()
					,(this.session != null)?this.session.getClientIpAddr():""
					,(this.session != null)?this.session.getClientPort():""
					,(this.session != null)?this.session.getClientCode():""
					,(this.dispatcher != null)?this.dispatcher.getName():""
					);
			
		}catch(NetException ne){
			logger.error("NetException occurred when LISTENER REPORT SEND.",ne);
			// A failed send rolls back the transaction opened in onEnque before the session is
			// closed, so the report is not left marked as pending.
			this.unitFactory.getTransactionManager().rollbackTransaction(this.session);
			this.sessionManager.closeSession(this.sc.getChannel());
		}catch(PduException pe){
			logger.error("PduException occurred when LISTENER REPORT SEND.",pe);
			this.unitFactory.getTransactionManager().rollbackTransaction(this.session);
			this.sessionManager.closeSession(this.sc.getChannel());
		}catch(Exception ex){
			logger.error("Exception occurred when LISTENER REPORT SEND.",ex);
			this.unitFactory.getTransactionManager().rollbackTransaction(this.session);
			this.sessionManager.closeSession(this.sc.getChannel());
		}
	}
	
	private void processReportRes(SMGPduAck pSMGPduAck){
		
		EMBPduMtReportReq sendingPduInstance = null;

		// Reads the report that onEnque attached to this session's transaction, so the ack must
		// follow a report request queued on the same session.
		BridgePdu pduInstance = this.unitFactory.getTransactionManager().getTransactionInfo(this.session).getPdu();
		
		if(pduInstance != null && pduInstance instanceof EMBPduMtReportReq){
			sendingPduInstance = (EMBPduMtReportReq)pduInstance;
		}
		
		try{
			//전송이후처리
			logger.debug("LISTENER REPORT READ. [res={}]",pSMGPduAck.getCode());
			// "100" commits the report; any other code rolls it back and is logged with the
			// report's details.
			if(pSMGPduAck.getCode().equals("100")){
				this.unitFactory.getTransactionManager().commitTransaction(this.session);
				logger.info("LISTENER REPORT. [{}/{}/ck={}/{}/{}/{}/{}/{}/{}/{}/{}/{}]"
						,sendingPduInstance.getReportType()
						,sendingPduInstance.getMtReportcode()				
						,sendingPduInstance.getClientMsgKey()
						,sendingPduInstance.getRecipientNum()
						,sendingPduInstance.getCarrier()
						,sendingPduInstance.getDateSent()
						,sendingPduInstance.getDateRslt()
						,sendingPduInstance.getDateMtReport()
						,(this.session != null)?this.session.getClientIpAddr():""
						,(this.session != null)?this.session.getClientPort():""
						,(this.session != null)?this.session.getClientCode():""
						,(this.dispatcher != null)?this.dispatcher.getName():""
						);
			}else{
				this.unitFactory.getTransactionManager().rollbackTransaction(this.session);
				logger.info("LISTENER REPORT failed. [{}/{}/{}/ck={}/{}/{}/{}/{}/{}/{}/{}/{}/{}]"
						,pSMGPduAck.getCode()
						,sendingPduInstance.getReportType()
						,sendingPduInstance.getMtReportcode()				
						,sendingPduInstance.getClientMsgKey()
						,sendingPduInstance.getRecipientNum()
						,sendingPduInstance.getCarrier()
						,sendingPduInstance.getDateSent()
						,sendingPduInstance.getDateRslt()
						,sendingPduInstance.getDateMtReport()
						,(this.session != null)?this.session.getClientIpAddr():""
						,(this.session != null)?this.session.getClientPort():""
						,(this.session != null)?this.session.getClientCode():""
						,(this.dispatcher != null)?this.dispatcher.getName():""
						);
			}
			
		}catch(Exception ex){
			logger.error("Exception occurred when LISTENER REPORT.",ex);
			// An exception while handling the ack rolls back and closes the session, as a failed
			// send does.
			this.unitFactory.getTransactionManager().rollbackTransaction(this.session);
			this.sessionManager.closeSession(this.sc.getChannel());
		}
	}
	
	private void processSesChkReq(SMGPduPing pSMGPduPing){
		try{
			
			// The key is echoed in the pong so the client can match the reply to its ping.
			String clientMsgKey = pSMGPduPing.getKey();
			
			logger.debug("SES CHK REQ RECV. [clientMsgKey={}]",clientMsgKey);
			this.responseSesChkReq(clientMsgKey);
			logger.debug("SES CHK RES SEND. [clientMsgKey={}]",clientMsgKey);
			
		}catch(Exception ex){
			logger.error("Exception occurreed while processing NotSupportingReq.",ex);
			this.sessionManager.closeSession(this.sc.getChannel());
		}
	}
	
	private void processUnknownPdu(BridgePdu pdu){
		// Any PDU type this handler does not route ends the session.
		logger.error("Not Supporting Req Pdu. {}",pdu.getClass().toString());
		this.sessionManager.closeSession(this.sc.getChannel());		
	}
	
	private void responseSesChkReq(String clientMsgKey){
		try{
			
			SMGPduPong response = new SMGPduPong();
			response.setKey(clientMsgKey);
			
			// Write failures here close the session, since a missing pong would leave the client
			// without a reply.
			this.doWritePdu(response.encode(), this.session);
		}catch(NetException ne){
			logger.error("NetException occurred when writing SMT RES.",ne);
			this.sessionManager.closeSession(this.sc.getChannel());
		}catch(PduException pe){
			logger.error("PduException occurred when writing SMT RES.",pe);
			this.sessionManager.closeSession(this.sc.getChannel());
		}catch(Exception ex){
			logger.error("Exception occurred when writing SMT RES.",ex);
			this.sessionManager.closeSession(this.sc.getChannel());
		}
	}
	
	private void doWritePdu( ByteBuffer buf, EBServerSession session) throws PduException,NetException{
		// Delegates to the inherited writePdu, which receives the encoded buffer and the target
		// session.
		this.writePdu(buf, session);
	}

}
