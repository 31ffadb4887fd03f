package ib.frame.net.wrapper;

import ib.frame.util.NIOUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Read-ahead buffer over a non-blocking socket channel. There is one wrapper a channel, so the
 * bytes buffered while a client logs in are read later by its dispatcher.
 */
public class BufferedSocketChannelWrapper implements BufferedChannel {
	/**
	 * Shared by every thread; it is only touched inside the synchronized getWrapper.
	 */
	private static final Map<SocketChannel, BufferedSocketChannelWrapper> wrappers = new HashMap<>();

	private final SocketChannel channel;
	// kept in fill mode: position is the count of buffered bytes
	private final ByteBuffer readAhead = ByteBuffer.allocate(8192);

	private BufferedSocketChannelWrapper(SocketChannel channel) {
		this.channel = channel;
	}

	public static synchronized BufferedSocketChannelWrapper getWrapper(SocketChannel sc) {
		// Wrappers of closed channels are dropped on each lookup, together with any bytes they
		// still buffer.
		wrappers.values().removeIf(w -> !w.channel.isOpen());
		// While a channel is open, it always gets the same wrapper, so bytes read ahead pass to
		// its next user.
		return wrappers.computeIfAbsent(sc, BufferedSocketChannelWrapper::new);
	}

	@Override
	public SocketChannel getChannel() {
		return channel;
	}

	/**
	 * Reads what the socket has without waiting; the count of buffered bytes, or -1 when the peer
	 * has closed and nothing is buffered.
	 */
	public synchronized int fill() throws IOException {
		// A full buffer reads nothing and just reports its count, so a caller must drain it before
		// more can arrive.
		int n = readAhead.hasRemaining() ? channel.read(readAhead) : 0;
		// Example: a peer that closed with 12 bytes buffered gives 12, not -1.
		return (n < 0 && readAhead.position() == 0) ? -1 : readAhead.position();
	}

	/** Moves buffered bytes to dst up to and including delim; true when delim was moved. */
	public synchronized boolean readUntil(ByteBuffer dst, byte delim) {
		// Compacted in finally, so the buffer returns to fill mode even if dst overflows.
		readAhead.flip();
		try {
			return NIOUtil.readUntil(readAhead, dst, delim);
		} finally {
			readAhead.compact();
		}
	}

	@Override
	public synchronized int read(ByteBuffer dst) throws IOException {
		// With nothing buffered, it reads straight from the socket and may return 0 or -1 as the
		// channel does.
		if (readAhead.position() == 0) {
			return channel.read(dst);
		}
		int n = 0;
		readAhead.flip();
		// Copies only buffered bytes and never reads the socket in the same call.
		while (readAhead.hasRemaining() && dst.hasRemaining()) {
			dst.put(readAhead.get());
			n++;
		}
		readAhead.compact();
		return n;
	}

	@Override
	public boolean isOpen() {
		return channel.isOpen();
	}

	@Override
	public void close() throws IOException {
		// The wrapper leaves the map on the next getWrapper call.
		channel.close();
	}
}
