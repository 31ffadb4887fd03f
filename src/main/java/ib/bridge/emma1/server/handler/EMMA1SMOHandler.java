/*
 * Processing handler whose construction only passes its arguments to the base class and whose
 * doProcess does nothing, so a PDU routed here gets no reply, queuing or session change.
 */
package ib.bridge.emma1.server.handler;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.pdu.bridge.BridgePdu;

public class EMMA1SMOHandler extends AbstractProcessHandler {
	public EMMA1SMOHandler(AbstractDispatcher dispatcher, BridgePdu data, EBServerSession session,
			AbstractSocketUnitFactory unitFactory) {
		super(dispatcher, data, session, unitFactory);
	}

	@Override
	public void doProcess() {
	}
}
