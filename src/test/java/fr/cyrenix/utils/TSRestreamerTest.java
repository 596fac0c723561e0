/*
 * Tests the restreamer entry point: a file of 188-byte packets is sent in a loop to every listed
 * port, paced at the given bitrate, and bad arguments print a usage line instead of failing. The
 * looping run happens on a daemon thread that the test interrupts and then waits on.
 */
package fr.cyrenix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class TSRestreamerTest {

	@Test
	public void restreamsWholePacketsToEveryPortInALoop() throws Exception {
		// 60 whole packets, each filled with its index + 1, then a partial one of zeros that is never
		// sent.
		final byte[] whole = new byte[60 * 188];
		for (int i = 0; i < whole.length; i++) {
			// Each packet holds its index + 1 (packet 0 holds 1, packet 59 holds 60), so a
			// skipped, repeated or reordered packet changes the bytes compared.
			whole[i] = (byte) (i / 188 + 1);
		}
		final File file = File.createTempFile("restream", ".ts");
		file.deleteOnExit();
		// The 100 trailing zero bytes form the partial packet.
		Files.write(file.toPath(), Arrays.copyOf(whole, whole.length + 100));
		final InetAddress loopback = InetAddress.getByName("127.0.0.1");
		try (DatagramSocket first = new DatagramSocket(0, loopback);
				DatagramSocket second = new DatagramSocket(0, loopback)) {
			// The space after the comma checks that port entries are trimmed.
			final String ports = first.getLocalPort() + ", " + second.getLocalPort();
			final long start = System.currentTimeMillis();
			// main keeps looping over the file, so it runs on a daemon thread; the lambda wraps
			// the checked UnknownHostException because Runnable cannot throw it.
			final Thread thread = new Thread(() -> {
				try {
					TSRestreamer.main(new String[] { "1000000", file.getPath(), "127.0.0.1", ports });
				} catch (UnknownHostException e) {
					throw new AssertionError(e);
				}
			});
			thread.setDaemon(true);
			thread.start();
			for (final DatagramSocket socket : new DatagramSocket[] { first, second }) {
				// Each port must get three full passes, 3 × 11280 = 33840 bytes, in order.
				assertArrayEquals(repeat(whole, 3), receive(socket, 3 * whole.length));
			}
			// The third pass's last four packets go out at the start of the fourth, once three
			// passes of 11280 bytes have been paced at 125,000 bytes/s: about 270 ms.
			assertTrue(System.currentTimeMillis() - start >= 250);
			// Interrupting must end the loop; the bounded join and the isAlive check fail the test
			// if it does not.
			thread.interrupt();
			thread.join(10000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void badArgumentsPrintUsageAndReturn() throws Exception {
		final PrintStream err = System.err;
		final ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			// Cases: no port list, a non-numeric bitrate, a non-numeric port, and an empty port
			// entry.
			for (final String[] args : new String[][] { { "1000000", "a.ts", "127.0.0.1" },
					{ "fast", "a.ts", "127.0.0.1", "5000" }, { "1000000", "a.ts", "127.0.0.1", "5000,x" },
					{ "1000000", "a.ts", "127.0.0.1", "5000,,5001" } }) {
				// Cleared so each case must print the usage line itself.
				captured.reset();
				TSRestreamer.main(args);
				assertTrue(captured.toString().contains("TSRestreamer <bitrate_bps>"));
			}
			// A missing file is only required not to throw out of main.
			TSRestreamer.main(new String[] { "1000000", "missing.ts", "127.0.0.1", "5000" });
		} finally {
			System.setErr(err);
		}
	}

	private static byte[] repeat(byte[] bytes, int times) {
		final byte[] result = new byte[bytes.length * times];
		for (int i = 0; i < times; i++) {
			System.arraycopy(bytes, 0, result, i * bytes.length, bytes.length);
		}
		return result;
	}

	private static byte[] receive(DatagramSocket socket, int length) throws Exception {
		socket.setSoTimeout(5000);
		final byte[] result = new byte[length];
		int pos = 0;
		while (pos < length) {
			final DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			socket.receive(packet);
			// 1316 bytes is seven 188-byte packets, the largest allowed datagram.
			assertTrue(packet.getLength() <= 1316);
			// Math.min stops a final datagram from overrunning the expected length; pos still
			// moves by the full length, which ends the loop.
			System.arraycopy(packet.getData(), 0, result, pos, Math.min(packet.getLength(), length - pos));
			pos += packet.getLength();
		}
		return result;
	}
}
