package ib.frame.collection;

import ib.frame.exception.SysException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A FIFO queue kept in a folder, one file an element, so that other processes can share it. An
 * element is written under a temporary name and renamed into place; a reader claims the head by
 * renaming it, so each element is taken once.
 */
public class IBFlexNIOQue {
	/**
	 * Static, so all queues in one JVM share the sequence. The pid in the name keeps names from
	 * different processes apart.
	 */
	private static final AtomicLong sequence = new AtomicLong();
	private static final String SUFFIX = ".q";

	private final Path dir;

	public IBFlexNIOQue(Path dir) throws SysException {
		this.dir = dir;
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new SysException(e);
		}
	}

	/**
	 * %015d pads the time to 15 digits, so names compare as text in numeric order.
	 */
	public void putToTail(byte[] data) throws SysException {
		// time first, then a sequence, so that names sort in the order they were put
		String name = String.format("%015d-%012d-%d", System.currentTimeMillis(), sequence.incrementAndGet(),
				ProcessHandle.current().pid());
		try {
			// Written as .tmp first. elements() lists only .q names, so a reader never sees a
			// half-written file.
			Path tmp = Files.write(dir.resolve(name + ".tmp"), data);
			// Throws AtomicMoveNotSupportedException, an IOException, where the file system cannot
			// rename atomically.
			Files.move(tmp, dir.resolve(name + SUFFIX), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new SysException(e);
		}
	}

	/** The element at the head, taken off the queue; null when the queue is empty. */
	public byte[] takeFromHead() throws SysException {
		try {
			for (Path head : elements()) {
				// The .taken name no longer ends in .q, so other readers skip the file once it is
				// claimed.
				Path claimed = dir.resolve(head.getFileName() + ".taken");
				try {
					Files.move(head, claimed, StandardCopyOption.ATOMIC_MOVE);
				} catch (NoSuchFileException e) {
					continue; // taken by another reader
				}
				// If reading or deleting fails, the element stays as .taken and is never offered
				// again.
				byte[] data = Files.readAllBytes(claimed);
				Files.delete(claimed);
				return data;
			}
			return null;
		} catch (IOException e) {
			throw new SysException(e);
		}
	}

	private List<Path> elements() throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			// The whole folder is listed and sorted on every take, so the cost grows with the
			// number of elements.
			return files.filter(p -> p.getFileName().toString().endsWith(SUFFIX)).sorted()
					.collect(Collectors.toList());
		}
	}
}
