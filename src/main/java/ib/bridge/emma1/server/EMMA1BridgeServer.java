/*
 * Runs the EMMA1 socket bridge listener. The inherited server handles the listening itself, while
 * this class supplies an EMMA1 factory for each listener index and a main entry point that
 * initializes and starts one listener.
 */
package ib.bridge.emma1.server;

import ib.bridge.emma1.server.factory.EMMA1SocketUnitFactory;
import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.socket.AbstractSocketBridgeServer;
import ib.frame.exception.IBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA1BridgeServer extends AbstractSocketBridgeServer {
    static final Logger logger = LoggerFactory.getLogger(EMMA1BridgeServer.class);
    
    private byte[] serverPubKey = null;
    private byte[] serverPriKey = null;
    
    public byte[] getServerPubKey() {
		return serverPubKey;
	}

	public byte[] getServerPriKey() {
		return serverPriKey;
	}

	@Override
	public void init(int index) throws IBException{
		super.init(index);
        
        logger.debug("EmmaBridge EMMA1BridgeServer Listener initiated.");
    }

    /**
     * Called with a listener index, it builds the factory that gives that listener its EMMA1
     * handlers, PDU builder and PDU converter.
     */
    protected AbstractSocketUnitFactory newSocketUnitFactoryInstance(int listenerIndex) throws IBException {
        return new EMMA1SocketUnitFactory(this,listenerIndex);
    }

    /**
     * Starts the listener of the index given as first argument (0 when none).
     */
    public static void main(String[] args) throws IBException {
        EMMA1BridgeServer server = new EMMA1BridgeServer();
        // A first argument that is not an integer makes parseInt throw NumberFormatException
        // before init runs.
        server.init(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
    }
}
