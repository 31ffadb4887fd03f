/*
 * Builds the shared parts that one listener's sessions use and leaves the protocol-specific pieces
 * to subclasses. The constructor reads bridge.cf, creates one transaction manager and a session
 * manager bound to it, and creates a dispatcher pool only for each message kind that is switched
 * on. AbstractSocketBridgeServer asks for one accept handler per connection.
 * AbstractProcessDispatcher asks for a new process handler for each PDU, choosing the method by
 * session type.
 */
package ib.bridge.server.factory;

import ib.bridge.authentication.IAuthHandler;
import ib.bridge.server.billing.callback.BridgeBillingCallback;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.session.EBServerSessionManager;
import ib.bridge.server.socket.AbstractSocketBridgeServer;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.dispatcher.AbstractProcessDispatcher;
import ib.bridge.server.socket.handler.AbstractAcceptHandler;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.bridge.server.socket.pdu.IPduConvertor;
import ib.bridge.server.socket.transaction.TransactionManager;
import ib.bridge.server.socket.worker.AbstractDispatcherPool;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.util.IPduBuilder;

import java.nio.channels.SocketChannel;

/**
 * The parts of one listener: its sessions, transactions and dispatcher pools, set up from
 * bridge.cf, and the protocol's own builder, convertor and handlers that a subclass supplies.
 */
public abstract class AbstractSocketUnitFactory {
	private final AbstractSocketBridgeServer bridgeServer;
	private final int listenerIndex;
	private final String bridgeId;
	private final TransactionManager tranManager = new TransactionManager();
	/**
	 * Built from tranManager, so it must stay below that field. Field initialisers run in
	 * declaration order, and moving this line above would pass null.
	 */
	private final EBServerSessionManager sessionManager = new EBServerSessionManager(tranManager);
	private final boolean cfUseMTSDispatcher;
	private final boolean cfUseMTRDispatcher;
	private final boolean cfUseSMODispatcher;
	private final boolean cfUseMMODispatcher;
	private final AbstractDispatcherPool<AbstractProcessDispatcher> mtsDispatcherPool;
	private final AbstractDispatcherPool<AbstractProcessDispatcher> mtrDispatcherPool;
	private final AbstractDispatcherPool<AbstractProcessDispatcher> smoDispatcherPool;
	private final AbstractDispatcherPool<AbstractProcessDispatcher> mmoDispatcherPool;
	private final boolean isUseBillingCallback;
	private BridgeBillingCallback billingCallback = null;
	/**
	 * Only read and stored here. It is protected, so subclasses can read it directly.
	 */
	protected int cfAuthHandlerCount;

	public AbstractSocketUnitFactory(AbstractSocketBridgeServer bridgeServer, int listenerIndex) throws IBException {
		IBConfiguration conf = IBConfiguration.getInstance("bridge.cf");
		this.bridgeServer = bridgeServer;
		this.listenerIndex = listenerIndex;
		// BridgeKey builds message keys from this id and the listener index with the format
		// %s%02d%d_%s. For example, id EB01, listener 3, sequence 42 and client key A1 give
		// EB010342_A1.
		this.bridgeId = conf.get("bridge.id", "EB01");
		this.cfAuthHandlerCount = conf.getInt("auth.handler.count", 4);
		// By default the MTS and MTR dispatchers are on and the SMO and MMO dispatchers are off.
		this.cfUseMTSDispatcher = conf.getBoolean("dispatcher.mts.use", true);
		this.cfUseMTRDispatcher = conf.getBoolean("dispatcher.mtr.use", true);
		this.cfUseSMODispatcher = conf.getBoolean("dispatcher.smo.use", false);
		this.cfUseMMODispatcher = conf.getBoolean("dispatcher.mmo.use", false);
		// The same count is passed to every enabled pool. A kind that is switched off gets no
		// pool, and its getter returns null.
		int count = conf.getInt("dispatcher.count", 1);
		this.mtsDispatcherPool = cfUseMTSDispatcher ? newDispatcherPool("MTS", count) : null;
		this.mtrDispatcherPool = cfUseMTRDispatcher ? newDispatcherPool("MTR", count) : null;
		this.smoDispatcherPool = cfUseSMODispatcher ? newDispatcherPool("SMO", count) : null;
		this.mmoDispatcherPool = cfUseMMODispatcher ? newDispatcherPool("MMO", count) : null;
		this.isUseBillingCallback = conf.getBoolean("billing.callback.use", false);
		// Billing is off by default. When it is on, the class named by billing.callback.class is
		// created through its no-argument constructor. A missing class, a missing or inaccessible
		// constructor, or a constructor that throws becomes a SysException, and the factory is not
		// built. A class that is not a BridgeBillingCallback throws ClassCastException, which is
		// not caught here.
		if (isUseBillingCallback) {
			try {
				billingCallback = (BridgeBillingCallback) Class.forName(conf.get("billing.callback.class", ""))
						.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new SysException(e);
			}
		}
	}

	/**
	 * Each pool creates its dispatchers as an anonymous AbstractProcessDispatcher named
	 * type-listener-index. For example, MTR on listener 2 at index 0 is named MTR-2-0, and
	 * AbstractDispatcher uses that name as the thread name.
	 */
	private AbstractDispatcherPool<AbstractProcessDispatcher> newDispatcherPool(String type, int count) {
		return new AbstractDispatcherPool<AbstractProcessDispatcher>(count) {
			@Override
			protected AbstractProcessDispatcher createDispatcher(int index) {
				return new AbstractProcessDispatcher(type + "-" + listenerIndex + "-" + index,
						AbstractSocketUnitFactory.this) {
				};
			}
		};
	}

	/**
	 * Called each time a dispatcher decodes a PDU from a session's channel.
	 */
	public abstract IPduBuilder getPduBuilderInstance();

	public abstract IPduConvertor getPduConvertorInstance();

	/**
	 * AbstractSocketBridgeServer.start calls this once per accepted connection and passes a null
	 * dispatcher.
	 */
	public abstract AbstractAcceptHandler newAcceptHandlerInstance(AbstractDispatcher dispatcher, SocketChannel sc,
			AbstractSocketUnitFactory unitFactory) throws IBException;

	/**
	 * AbstractProcessDispatcher.process calls this for each PDU of a 1001 session and passes
	 * itself as the dispatcher. The methods below serve 1002, 1003 and every other session type in
	 * the same way.
	 */
	public abstract AbstractProcessHandler newMTSHandlerInstance(AbstractDispatcher dispatcher, BridgePdu data,
			EBServerSession session, AbstractSocketUnitFactory unitFactory);

	public abstract AbstractProcessHandler newMTRHandlerInstance(AbstractDispatcher dispatcher, BridgePdu data,
			EBServerSession session, AbstractSocketUnitFactory unitFactory);

	public abstract AbstractProcessHandler newSMOHandlerInstance(AbstractDispatcher dispatcher, BridgePdu data,
			EBServerSession session, AbstractSocketUnitFactory unitFactory);

	public abstract AbstractProcessHandler newMMOHandlerInstance(AbstractDispatcher dispatcher, BridgePdu data,
			EBServerSession session, AbstractSocketUnitFactory unitFactory);

	public abstract IAuthHandler getAuthHandlerInstance() throws IBException;

	public abstract void finishAuthHandlerInstance(IAuthHandler authHandler);

	public AbstractSocketBridgeServer getBridgeServerInstacne() { return bridgeServer; }
	public int getListenerIndex() { return listenerIndex; }
	public String getBridgeId() { return bridgeId; }
	public EBServerSessionManager getSessionManager() { return sessionManager; }
	public TransactionManager getTransactionManager() { return tranManager; }
	public boolean getIsUseBillingCallback() { return isUseBillingCallback; }
	/**
	 * Null unless billing.callback.use was true.
	 */
	public BridgeBillingCallback getBillingCallbackInstance() { return billingCallback; }
	public boolean isCfUseMTSDispatcher() { return cfUseMTSDispatcher; }
	public boolean isCfUseMTRDispatcher() { return cfUseMTRDispatcher; }
	public boolean isCfUseSMODispatcher() { return cfUseSMODispatcher; }
	public boolean isCfUseMMODispatcher() { return cfUseMMODispatcher; }
	/**
	 * Each pool getter returns null when that kind's dispatcher is switched off.
	 */
	public AbstractDispatcherPool<AbstractProcessDispatcher> getMTSDispatcherPool() { return mtsDispatcherPool; }
	public AbstractDispatcherPool<AbstractProcessDispatcher> getMTRDispatcherPool() { return mtrDispatcherPool; }
	public AbstractDispatcherPool<AbstractProcessDispatcher> getSMODispatcherPool() { return smoDispatcherPool; }
	public AbstractDispatcherPool<AbstractProcessDispatcher> getMMODispatcherPool() { return mmoDispatcherPool; }
}
