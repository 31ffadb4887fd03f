package ib.frame.net;

import ib.frame.exception.NetException;
import ib.frame.net.wrapper.BufferedSocketChannelWrapper;
import ib.frame.util.ThreadUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NIOTcpUtil {

	/**
	 * Puts one line, its '\n' included, into dst and returns true. A timeout of 0 waits without
	 * limit; a closed peer or the timeout throws NetException.
	 */
	public static boolean readLine(BufferedSocketChannelWrapper channel, ByteBuffer dst, long timeout)
			throws NetException {
		// Example: a timeout of 3000 sets the deadline 3 s from now. With 0 the deadline is never
		// checked.
		long deadline = System.currentTimeMillis() + timeout;
		try {
			// A line longer than the free room in dst throws BufferOverflowException.
			while (!channel.readUntil(dst, (byte) '\n')) {
				int buffered = channel.fill();
				// fill gives -1 only when nothing is buffered, so bytes received before the close
				// are read out first.
				if (buffered < 0) {
					throw new NetException("Connection closed by peer.");
				}
				if (buffered == 0) {
					if (timeout > 0 && System.currentTimeMillis() > deadline) {
						throw new NetException("Read timed out after " + timeout + " ms.");
					}
					ThreadUtil.sleep(5);
				}
			}
			return true;
		} catch (IOException e) {
			throw new NetException(e.getMessage(), e);
		}
	}
}
