package ib.bridge.server.socket.handler;

/** Names the log of the bridge's report (MTR) handling. */
public class EMBPMTRHandler {
}
