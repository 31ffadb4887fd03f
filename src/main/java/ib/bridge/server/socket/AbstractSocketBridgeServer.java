package ib.bridge.server.socket;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.handler.AbstractAcceptHandler;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TCP listener of the bridge: bridge.cf gives its bind host (loopback when unset) and port by
 * index. Each connection is logged in by the factory's accept handler on a thread of its own.
 */
public abstract class AbstractSocketBridgeServer {
	static final Logger logger = LoggerFactory.getLogger(AbstractSocketBridgeServer.class);

	protected AbstractSocketUnitFactory unitFactory = null;
	private InetSocketAddress listenAddress = null;

	public void init(int index) throws IBException {
		IBConfiguration conf = IBConfiguration.getInstance("bridge.cf");
		String host = conf.get("listener." + index + ".host", "");
		int port = conf.getInt("listener." + index + ".port", 0);
		// An empty host binds to loopback only, which other machines cannot reach. Port 0 lets the
		// system pick a free port.
		listenAddress = host.isEmpty() ? new InetSocketAddress(InetAddress.getLoopbackAddress(), port)
				: new InetSocketAddress(host, port);
		// init must run before start, which uses both the address and the factory.
		unitFactory = newSocketUnitFactoryInstance(index);
	}

	protected abstract AbstractSocketUnitFactory newSocketUnitFactoryInstance(int listenerIndex) throws IBException;

	/** Listens until the process ends. */
	public void start() throws IBException {
		try (ServerSocketChannel server = ServerSocketChannel.open()) {
			server.bind(listenAddress);
			logger.info("Listening on {}.", server.getLocalAddress());
			while (true) {
				SocketChannel sc = server.accept();
				// Non-blocking because the dispatchers poll their sessions in turn, and a blocking
				// read would stall the other sessions.
				sc.configureBlocking(false);
				// No dispatcher is passed, because the login runs outside any dispatcher.
				AbstractAcceptHandler handler = unitFactory.newAcceptHandlerInstance(null, sc, unitFactory);
				// One thread per connection, so a slow login never holds up accept.
				new Thread(() -> {
					handler.run();
					// the login ack is written: the session's dispatcher may serve it now
					EBServerSession session = unitFactory.getSessionManager().getSession(sc);
					// Null when the handler registered no session for this channel.
					if (session != null) {
						session.setReady(true);
					}
				}, "accept-" + sc.socket().getPort()).start();
			}
		} catch (IOException e) {
			throw new NetException(e.getMessage(), e);
		}
	}
}
