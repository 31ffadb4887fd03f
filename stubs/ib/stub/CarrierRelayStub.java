/*
 * STAND-IN for the carrier relay, another program that delivers the bridge's send queue to the
 * carriers. This one delivers nothing: it takes each MT request from the send queue and queues a
 * delivery report (code 100) for the request's client, a report a recipient.
 */
package ib.stub;

import ib.bridge.queue.TranQueFactory;
import ib.frame.exception.IBException;
import ib.frame.util.DateUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.IBPduWrapper;
import ib.pdu.bridge.socket.EMBPduMtReq;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.bridge.socket.EMBPduMtUrlReq;
import ib.pdu.bridge.socket.EMBPduRecipientInfo;

public class CarrierRelayStub {
	private static final String[] CARRIERS = { "SKT", "KT", "LGU" };

	public static void main(String[] args) throws IBException {
		while (true) {
			if (relayPending() == 0) {
				ThreadUtil.sleep(100);
			}
		}
	}

	/** Relays every request now on the send queue; the count relayed. */
	public static int relayPending() throws IBException {
		int count = 0;
		byte[] data;
		while ((data = TranQueFactory.getSendQueInstance().takeFromHead()) != null) {
			EMBPduMtReq request = (EMBPduMtReq) IBPduWrapper.unwrap(data);
			String now = DateUtil.getCurrentDateString("yyyyMMddHHmmss");
			for (EMBPduRecipientInfo recipient : request.getReceipientInfoList()) {
				EMBPduMtReportReq report = new EMBPduMtReportReq();
				report.setReportType(request instanceof EMBPduMtUrlReq ? "URL" : "SMS");
				report.setMtReportcode("100");
				report.setClientMsgKey(request.getClientMsgKey());
				report.setClientCode(request.getClientCode());
				report.setRecipientNum(recipient.getRecipientNum());
				// the carrier by the last digit of the number: 0 SKT, 1 KT, 2 LGU, 3 SKT, ...
				String num = recipient.getRecipientNum();
				report.setCarrier(CARRIERS[num.charAt(num.length() - 1) % CARRIERS.length]);
				report.setDateSent(now);
				report.setDateRslt(now);
				report.setDateMtReport(now);
				TranQueFactory.getReportQueInstance(request.getClientCode()).putToTail(IBPduWrapper.wrap(report));
			}
			count++;
		}
		return count;
	}
}
