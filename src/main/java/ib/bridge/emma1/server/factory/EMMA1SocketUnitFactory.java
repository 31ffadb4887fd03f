/*
 * Supplies the EMMA1-specific parts of a listener: the PDU builder and converter, the accept
 * handler, the handlers for MT reports, MT sends and SMS MO, and the authentication handlers.
 * Authentication handlers come from a pool created at construction, so each handler obtained
 * through getAuthHandlerInstance should be handed back through finishAuthHandlerInstance. The key
 * getters reach through to the owning EMMA1BridgeServer.
 */
package ib.bridge.emma1.server.factory;

import ib.bridge.authentication.IAuthHandler;
import ib.bridge.emma1.authentication.EMMA1AuthHandler;
import ib.bridge.emma1.pdu.util.EMMA1PduBuilder;
import ib.bridge.emma1.pdu.util.EMMA1PduConvertor;
import ib.bridge.emma1.server.EMMA1BridgeServer;
import ib.bridge.emma1.server.handler.EMMA1AcceptHandler;
import ib.bridge.emma1.server.handler.EMMA1MTRHandler;
import ib.bridge.emma1.server.handler.EMMA1MTSHandler;
import ib.bridge.emma1.server.handler.EMMA1SMOHandler;
import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.AbstractSocketBridgeServer;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.handler.AbstractAcceptHandler;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.bridge.server.socket.pdu.IPduConvertor;
import ib.frame.exception.IBException;
import ib.frame.pool.HandlerPool;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.util.IPduBuilder;

import java.nio.channels.SocketChannel;

public class EMMA1SocketUnitFactory extends AbstractSocketUnitFactory{
    
    /**
     * Holds reusable auth handlers and stays null until the constructor has run
     * initializeAuthHandlers.
     */
    private HandlerPool<EMMA1AuthHandler> authPool = null;
	
    public EMMA1SocketUnitFactory(AbstractSocketBridgeServer socketBridgeServer,int listenerIndex) throws IBException{
    	super(socketBridgeServer,listenerIndex);
    	// Runs after the superclass constructor, as Java requires, so the pool is sized from the
    	// inherited cfAuthHandlerCount as that constructor left it.
    	initializeAuthHandlers();
    }

    private void initializeAuthHandlers() throws IBException{
    	// The anonymous subclass supplies createHandler, which the pool calls to make each
    	// EMMA1AuthHandler it holds.
    	authPool = new HandlerPool<EMMA1AuthHandler>(cfAuthHandlerCount) {
    		@Override
    		protected EMMA1AuthHandler createHandler() throws IBException {
    			return new EMMA1AuthHandler();
    		}
        };
    }
    
	public byte[] getServerPublicKey(){
		// Casts the server passed to the constructor, so a factory built with a server of another
		// type throws ClassCastException here.
		return ((EMMA1BridgeServer)getBridgeServerInstacne()).getServerPubKey();
	}
	
	public byte[] getServerPrivateKey(){
		return ((EMMA1BridgeServer)getBridgeServerInstacne()).getServerPriKey();
	}
	
	@Override
	public IPduBuilder getPduBuilderInstance() {
		// Returns a fresh builder on each call rather than a shared instance.
		return new EMMA1PduBuilder();
	}

	@Override
	public IPduConvertor getPduConvertorInstance() {
		// A new converter is returned on each call as well. EMMA1PduConvertor keeps no
		// per-instance fields, so any instance behaves like any other.
		return new EMMA1PduConvertor();
	} 
	
    @Override
	public AbstractAcceptHandler newAcceptHandlerInstance(AbstractDispatcher dispatcher
			,SocketChannel sc,AbstractSocketUnitFactory unitFactory) throws IBException{
		return new EMMA1AcceptHandler(dispatcher,sc,unitFactory);
	}

	@Override
	public AbstractProcessHandler newMMOHandlerInstance(
			AbstractDispatcher dispatcher, BridgePdu data
			,EBServerSession session, AbstractSocketUnitFactory unitFactory) {
		throw new UnsupportedOperationException();//EMMA1에서는 MMS MO를 지원하지 않는다.
	}

	@Override
	public AbstractProcessHandler newMTRHandlerInstance(
			AbstractDispatcher dispatcher, BridgePdu data
			,EBServerSession session, AbstractSocketUnitFactory unitFactory) {
		return new EMMA1MTRHandler(dispatcher,data,session,unitFactory);
	}

	@Override
	public AbstractProcessHandler newMTSHandlerInstance(
			AbstractDispatcher dispatcher, BridgePdu data
			,EBServerSession session, AbstractSocketUnitFactory unitFactory) {
		return new EMMA1MTSHandler(dispatcher,data,session,unitFactory);
	}

	@Override
	public AbstractProcessHandler newSMOHandlerInstance(
			AbstractDispatcher dispatcher, BridgePdu data
			,EBServerSession session, AbstractSocketUnitFactory unitFactory) {
		return new EMMA1SMOHandler(dispatcher,data,session,unitFactory);
	}

	@Override
	public IAuthHandler getAuthHandlerInstance() throws IBException {
		// Borrows a handler from the pool, and callers pair this call with
		// finishAuthHandlerInstance.
		return authPool.get();
	}

	@Override
	public void finishAuthHandlerInstance(IAuthHandler authHandler) {
		// The cast assumes the handler came from getAuthHandlerInstance, so any other IAuthHandler
		// type throws ClassCastException.
		authPool.put((EMMA1AuthHandler) authHandler);
	}

}
