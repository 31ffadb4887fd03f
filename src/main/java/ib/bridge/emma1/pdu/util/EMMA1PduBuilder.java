/*
 * Decodes line-based text PDUs. The first line, starting "BEGIN X", chooses the PDU class. The
 * channel variant then copies lines into one buffer until a line starting with "END" and passes
 * that buffer to the PDU's decode. The ByteBuffer variant only locates the first newline to learn
 * the type, then rewinds and decodes the whole buffer, header line included. Overloads taking a
 * key and crypto method ignore both and delegate; InputStream input is not supported.
 */
package ib.bridge.emma1.pdu.util;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.net.NIOTcpUtil;
import ib.frame.net.wrapper.BufferedSocketChannelWrapper;
import ib.frame.util.NIOUtil;
import ib.frame.util.StringUtil;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.emma1.SMGPdu;
import ib.pdu.emma1.SMGPduAck;
import ib.pdu.emma1.SMGPduAuth;
import ib.pdu.emma1.SMGPduConnect;
import ib.pdu.emma1.SMGPduPing;
import ib.pdu.emma1.SMGPduPong;
import ib.pdu.emma1.SMGPduReport;
import ib.pdu.emma1.SMGPduSend;
import ib.pdu.emma1.SMGPduUrl;
import ib.pdu.util.IPduBuilder;

import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMA1PduBuilder implements IPduBuilder {
	static final Logger logger = LoggerFactory.getLogger(EMMA1PduBuilder.class);
	
	@Override
	public BridgePdu decodePdu(ByteBuffer buf) throws PduException {
		String pduType = null; 
		BridgePdu res = null;
		// The header line must fit in 32 bytes.
		ByteBuffer headBuf = ByteBuffer.allocate(32);
		try {
			boolean ret = NIOUtil.readUntil(buf, headBuf, (byte)'\n');
			// No newline in the buffer means the type line is incomplete.
			if (!ret) {
				throw new PduException("can't not find '\n' ");
			}
			headBuf.flip();
			pduType = StringUtil.rtrim(new String(headBuf.array(), 0, headBuf.remaining()));
			res = getPduInstance(pduType);
			// rewind sets the position back to 0, so decode sees the BEGIN line as well as the
			// body.
			res.decode(buf.rewind()); 
			return res;
			
		} catch (Exception e) {
			throw new PduException(e.getMessage(), e);
		}
	}

	@Override
	public BridgePdu decodePdu(ReadableByteChannel sc) throws NetException, PduException {
		return decodePdu(sc, 0);
	}
	
	@Override
	public BridgePdu decodePdu(ReadableByteChannel sc, long timeout)
			throws NetException, PduException {

		String pduType = null; 
		BridgePdu res = null;
		ByteBuffer headBuf = ByteBuffer.allocate(32);
		// Each line is read into the 2048-byte tmpBuf and appended to the 4096-byte pduBuf;
		// exceeding either raises BufferOverflowException, which is reported as PduException
		// below.
		ByteBuffer tmpBuf = ByteBuffer.allocate(2048);
		ByteBuffer pduBuf = ByteBuffer.allocate(4096);
		// The channel must be a BufferedSocketChannelWrapper; any other type throws
		// ClassCastException, which is not caught here.
		BufferedSocketChannelWrapper bscw = (BufferedSocketChannelWrapper)sc;
		
		try {
			// first line names the PDU type
			NIOTcpUtil.readLine(bscw, headBuf, timeout);
			headBuf.flip();
			pduType = StringUtil.rtrim(new String(headBuf.array(), 0, headBuf.remaining()));
			logger.debug("pduType={}", pduType);
			res = getPduInstance(pduType);
			// An unknown type returns null without consuming the body lines.
			if (res != null) {
				// per line ---> pduBuf, until the END tag
				while (NIOTcpUtil.readLine(bscw, tmpBuf, timeout)) {
					tmpBuf.flip();
					logger.debug("tmpbuf={}", new String(tmpBuf.array(), 0,
							tmpBuf.remaining()));
					// After logging, rewind lets put copy the line from position 0; put leaves no
					// bytes remaining, so the second rewind restores them for the tag check.
					tmpBuf.rewind();
					pduBuf.put(tmpBuf);
					tmpBuf.rewind();

					String strTag = new String(tmpBuf.array(), 0,
							tmpBuf.remaining());
					strTag = strTag.trim();
					logger.debug("strTag={}", strTag);
					// The END line is already in pduBuf, so decode receives it as the last line;
					// the BEGIN line is not included in the body.
					if (strTag.startsWith("END"))
						break;
					// The loop also ends when readLine returns false, and decode then gets
					// whatever lines were collected.
					tmpBuf.clear();
				}
				pduBuf.flip();
				String strBody = new String(pduBuf.array(), 0,
						pduBuf.remaining());
				logger.debug("strBody={}", strBody);
				// Rewinding after the log keeps the whole body, from position 0 to the limit,
				// available to decode.
				pduBuf.rewind();
				if (logger.isDebugEnabled()) {
					strBody = new String(pduBuf.array(), 0,
							pduBuf.remaining());
					logger.debug("strBody={}", strBody);
					pduBuf.rewind();						
				}
				res.decode(pduBuf);
				return res;
			}
		} catch (NetException e) {
			throw e;
		} catch (BufferOverflowException e) {
			throw new PduException("PDU longer than the read buffer.", e);
		}
		return res;
		
	}

	@Override
	public BridgePdu decodePdu(InputStream is) throws NetException, PduException {
		throw new UnsupportedOperationException();
	}

	/**
	 * The checks test prefixes in order, e.g. "BEGIN SEND 01" gives SMGPduSend; a type matching
	 * none returns null.
	 */
	private static SMGPdu getPduInstance(String pduType) throws PduException{
		SMGPdu o = null; 
		
		if (pduType.startsWith("BEGIN CONNECT")) {
			o = new SMGPduConnect();
		} else if (pduType.startsWith("BEGIN AUTH")) {
			o = new SMGPduAuth();
		} else if (pduType.startsWith("BEGIN SEND")) {
			o = new SMGPduSend();
		} else if (pduType.startsWith("BEGIN URL")) {
			o = new SMGPduUrl();
		} else if (pduType.startsWith("BEGIN REPORT")) {
			o = new SMGPduReport();
		} else if (pduType.startsWith("BEGIN ACK")) {
			o = new SMGPduAck();
		} else if (pduType.startsWith("BEGIN PING")) {
			o = new SMGPduPing();
		} else if (pduType.startsWith("BEGIN PONG")) {
			o = new SMGPduPong();
		}
		
		return o;
	}

	/**
	 * Key and method are ignored; decoding matches the plain variant.
	 */
	@Override
	public BridgePdu decodePdu(ByteBuffer buf, byte[] symmKey, int cryptoMethod)
			throws PduException {
		return decodePdu(buf);
	}

	@Override
	public BridgePdu decodePdu(InputStream is, byte[] symmKey, int cryptoMethod)
			throws NetException, PduException {
		return decodePdu(is);
	}

	@Override
	public BridgePdu decodePdu(ReadableByteChannel sc, byte[] symmKey,
			int cryptoMethod) throws NetException, PduException {
		return decodePdu(sc);
	}

	@Override
	public BridgePdu decodePdu(ReadableByteChannel sc, long timeout,
			byte[] symmKey, int cryptoMethod) throws NetException, PduException {
		return decodePdu(sc, timeout);
	}

}
