package ib.bridge.queue;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.SysException;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * The bridge's queues, under the queue folder of bridge.cf (queue.dir): the send queue that the
 * carrier relay takes, a report queue per client code, and the transaction DB queues.
 */
public class TranQueFactory {
	private static final Map<String, IBFlexNIOQue> queues = new HashMap<>();

	/**
	 * Synchronized so that each name maps to one queue object, which every caller of that name
	 * shares. The folder is read only when a name is first used.
	 */
	private static synchronized IBFlexNIOQue getQue(String name) throws SysException {
		IBFlexNIOQue que = queues.get(name);
		if (que == null) {
			String dir = IBConfiguration.getInstance("bridge.cf").get("queue.dir", "queue");
			que = new IBFlexNIOQue(Path.of(dir, name));
			queues.put(name, que);
		}
		return que;
	}

	public static IBFlexNIOQue getTranDBQueInstance(int index) throws SysException {
		return getQue("trandb/" + index);
	}

	public static IBFlexNIOQue getSendQueInstance() throws SysException {
		return getQue("send");
	}

	/**
	 * A null client code becomes the queue report/null.
	 */
	public static IBFlexNIOQue getReportQueInstance(String clientCode) throws SysException {
		return getQue("report/" + clientCode);
	}
}
