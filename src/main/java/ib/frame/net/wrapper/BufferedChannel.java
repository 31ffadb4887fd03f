package ib.frame.net.wrapper;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;

/**
 * A readable channel that keeps the bytes it has read ahead for its next reads.
 */
public interface BufferedChannel extends ReadableByteChannel {
	/**
	 * The socket underneath, used for writes and for socket state.
	 */
	SocketChannel getChannel();
}
