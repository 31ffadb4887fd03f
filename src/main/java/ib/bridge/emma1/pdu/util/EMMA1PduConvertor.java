/*
 * Translates PDUs between the EMMA1 client protocol and the bridge's internal EMB protocol for one
 * session. convertPdu checks the runtime type of the PDU. An incoming SMS send or URL send becomes
 * an EMB MT request, filled from the client PDU, the session's settings, and the factory's bridge
 * id and transaction key. An outgoing EMB report request becomes an EMMA1 report. Both MT paths
 * share routePriority, which takes the request's priority from the session, and any failure inside
 * a conversion surfaces as a PduException.
 */
package ib.bridge.emma1.pdu.util;

import ib.bridge.key.BridgeKey;
import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.pdu.IPduConvertor;
import ib.bridge.server.socket.transaction.TransactionInfo;
import ib.frame.exception.PduException;
import ib.frame.util.CodeUtil;
import ib.frame.util.DateUtil;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.bridge.socket.EMBPdu;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.bridge.socket.EMBPduMtReq;
import ib.pdu.bridge.socket.EMBPduMtSmsReq;
import ib.pdu.bridge.socket.EMBPduMtUrlReq;
import ib.pdu.bridge.socket.EMBPduRecipientInfo;
import ib.pdu.emma1.SMGPduReport;
import ib.pdu.emma1.SMGPduSend;
import ib.pdu.emma1.SMGPduUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA1PduConvertor implements IPduConvertor{
    static final Logger logger = LoggerFactory.getLogger(EMMA1PduConvertor.class);

    public EMMA1PduConvertor() {
    }

    @Override
    public BridgePdu convertPdu(BridgePdu src,EBServerSession session,AbstractSocketUnitFactory unitFactory)
    		throws PduException {
        // Types are tested in this order, and a PDU matching none of the three passes through
        // unchanged, so the caller gets back the same object it gave.
        if (src instanceof SMGPduSend) {
            return convertMtSmsReq((SMGPduSend) src, session, unitFactory);
        }
        else if (src instanceof SMGPduUrl) {
            return convertMtUrlReq((SMGPduUrl) src, session, unitFactory);
        }
        else if (src instanceof EMBPduMtReportReq) {
            // Unlike the two branches above, this one converts toward the client, from an internal
            // report to an EMMA1 report.
            return convertMtReportReq((EMBPduMtReportReq) src,session,unitFactory);
        }
        
        return src;
    }
    
    private EMBPdu convertMtSmsReq(SMGPduSend pSMGPduSend,EBServerSession session
    		,AbstractSocketUnitFactory unitFactory) throws PduException{
        EMBPduMtSmsReq pEMBPMtSmsReq = new EMBPduMtSmsReq();

        try {
        	// The transaction info is looked up before any field is set. If the lookup throws or
        	// yields null, the catch below turns the error into a PduException and no partly
        	// filled request is returned.
        	TransactionInfo traninfo = unitFactory.getTransactionManager().getTransactionInfo(session);
        	
        	String clientMsgKey = pSMGPduSend.getKey();

            String content = pSMGPduSend.getData();
            String callback = pSMGPduSend.getCallback();

            pEMBPMtSmsReq.setClientMsgKey(clientMsgKey);
            pEMBPMtSmsReq.setContent(content);
            pEMBPMtSmsReq.setCallback(callback);

            // Exactly one recipient is added, because the EMMA1 send carries a single receiver
            // number.
            EMBPduRecipientInfo recipient = new EMBPduRecipientInfo();
            recipient.setRecipientNum(pSMGPduSend.getReceiverNum());
            pEMBPMtSmsReq.addReceipientInfo(recipient);

            // Sets the priority from the session's SMS priorities. routePriority reads only the
            // request's type, so its place among these setters does not change the result.
            routePriority(pEMBPMtSmsReq,session);
            
            pEMBPMtSmsReq.setBridgeId(unitFactory.getBridgeId());
            pEMBPMtSmsReq.setClientCode(session.getClientCode());
            // Stamps the moment of conversion, not the time the client sent the message, as a
            // 14-digit string running from year down to seconds.
            pEMBPMtSmsReq.setBridgeRecvTime(DateUtil.getCurrentDateString("yyyyMMddHHmmss"));
            pEMBPMtSmsReq.setReportRecvYn(session.getReportRecvYn());
            // The bridge key is derived from the client's message key together with state held by
            // the factory.
            pEMBPMtSmsReq.setBridgeKey(BridgeKey.getBridgeSmsKey(clientMsgKey, unitFactory));
            pEMBPMtSmsReq.setClientType(session.getClientType());
            pEMBPMtSmsReq.setUseTranInfoYn(session.getUseTranInfo());
            pEMBPMtSmsReq.setSpamCheckYn(session.getUseSpamCheck());
            pEMBPMtSmsReq.setCreditKey(traninfo.getTranKey());
            
            
        }
        catch(Exception e) {
            // Wraps any exception, including a NullPointerException from a missing session or
            // transaction value, and keeps the original as the cause.
            throw new PduException(e.getMessage(),e);
        }
        
        return pEMBPMtSmsReq;
    }

    /**
     * Mirrors convertMtSmsReq field for field. Only the request type differs, and that makes
     * routePriority use the session's URL priorities instead of the SMS ones.
     */
    private EMBPdu convertMtUrlReq(SMGPduUrl pSMGPduUrl,EBServerSession session
    		,AbstractSocketUnitFactory unitFactory) throws PduException{
        EMBPduMtUrlReq pEMBPMtUrlReq = new EMBPduMtUrlReq();

        try {
        	TransactionInfo traninfo = unitFactory.getTransactionManager().getTransactionInfo(session);
        	
        	String clientMsgKey = pSMGPduUrl.getKey();
            String content = pSMGPduUrl.getData();
            String callback = pSMGPduUrl.getCallback();

            pEMBPMtUrlReq.setClientMsgKey(clientMsgKey);
            pEMBPMtUrlReq.setContent(content);
            pEMBPMtUrlReq.setCallback(callback);

            EMBPduRecipientInfo recipient = new EMBPduRecipientInfo();
            recipient.setRecipientNum(pSMGPduUrl.getReceiverNum());
            pEMBPMtUrlReq.addReceipientInfo(recipient);

            routePriority(pEMBPMtUrlReq,session);
            
            pEMBPMtUrlReq.setBridgeId(unitFactory.getBridgeId());
            pEMBPMtUrlReq.setClientCode(session.getClientCode());
            pEMBPMtUrlReq.setBridgeRecvTime(DateUtil.getCurrentDateString("yyyyMMddHHmmss"));
            pEMBPMtUrlReq.setReportRecvYn(session.getReportRecvYn());
            pEMBPMtUrlReq.setBridgeKey(BridgeKey.getBridgeSmsKey(clientMsgKey, unitFactory));
            pEMBPMtUrlReq.setClientType(session.getClientType());
            pEMBPMtUrlReq.setUseTranInfoYn(session.getUseTranInfo());
            pEMBPMtUrlReq.setSpamCheckYn(session.getUseSpamCheck());
            pEMBPMtUrlReq.setCreditKey(traninfo.getTranKey());
        }
        catch(Exception e) {
            throw new PduException(e.getMessage(),e);
        }
        
        return pEMBPMtUrlReq;
    }

    private BridgePdu convertMtReportReq(EMBPduMtReportReq pEMBPduMtReportReq
    		,EBServerSession session,AbstractSocketUnitFactory unitFactory) throws PduException{
        SMGPduReport pSMGPduReport = new SMGPduReport();
        
        try {
        	String mtReportCode = pEMBPduMtReportReq.getMtReportcode();
        	String clientMsgKey = pEMBPduMtReportReq.getClientMsgKey();
        	
        	pSMGPduReport.setKey(clientMsgKey);
        	pSMGPduReport.setCode(mtReportCode);
        	pSMGPduReport.setDate(pEMBPduMtReportReq.getDateRslt());
        	pSMGPduReport.setData("");
        	// The carrier value of the internal report is translated by CodeUtil.ptdCarrier into
        	// the network code that the EMMA1 report carries.
        	pSMGPduReport.setNet(CodeUtil.ptdCarrier(pEMBPduMtReportReq.getCarrier()));
        }
        catch(Exception e) {
            throw new PduException(e.getMessage(),e);
        }
        return pSMGPduReport;
    }
    
    
    /**
     * Sets the priority to the highest of the session's slow, fast and real values for the
     * request's kind; for example, slow 1, fast 3 and real 2 give 3. A request that is neither an
     * SMS nor a URL request keeps its priority unchanged.
     */
    private void routePriority(EMBPduMtReq pEMBPMtReq, EBServerSession session){
        if (pEMBPMtReq instanceof EMBPduMtSmsReq) {
            int slowPriority = session.getPrioritySmsSlow();
            int fastPriority = session.getPrioritySmsFast();
            int realPriority = session.getPrioritySmsReal();

            int priority = slowPriority;
            // When two values are equal either one may be kept, since both are the same number, so
            // the direction of the comparison does not affect the result.
            priority = (priority > fastPriority) ? priority : fastPriority;
            priority = (priority > realPriority) ? priority : realPriority;

            pEMBPMtReq.setPriority(priority);
        }
        else if (pEMBPMtReq instanceof EMBPduMtUrlReq) {
            int slowPriority = session.getPriorityUrlSlow();
            int fastPriority = session.getPriorityUrlFast();
            int realPriority = session.getPriorityUrlReal();

            int priority = slowPriority;
            priority = (priority > fastPriority) ? priority : fastPriority;
            priority = (priority > realPriority) ? priority : realPriority;

            pEMBPMtReq.setPriority(priority);
        }
    }
}
