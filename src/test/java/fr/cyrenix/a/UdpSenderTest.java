/*
 * Checks over loopback that the sender splits a long write into datagrams of at most 1316 bytes,
 * sends a short tail at once, buffers short writes until a full datagram is ready, and rejects a
 * negative length.
 */
package fr.cyrenix.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class UdpSenderTest {

	@Test
	public void splitsLongWritesAndBuffersShortOnes() throws Exception {
		final InetAddress loopback = InetAddress.getByName("127.0.0.1");
		try (DatagramSocket receiver = new DatagramSocket(0, loopback)) {
			// The timeout makes a datagram that never arrives fail the test instead of blocking
			// it.
			receiver.setSoTimeout(5000);
			final UdpSender sender = new UdpSender(loopback, receiver.getLocalPort());
			final byte[] data = new byte[3000];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) i;
			}
			sender.write(data, 0, data.length);
			int pos = 0;
			// 3000 bytes split as 1316 + 1316 + 368, in order, so pos walks the source array
			// alongside.
			for (final int expected : new int[] { 1316, 1316, 368 }) {
				final byte[] got = receive(receiver);
				assertEquals(expected, got.length);
				assertArrayEquals(Arrays.copyOfRange(data, pos, pos + expected), got);
				pos += expected;
			}
			// Seven 188-byte writes fill one 1316-byte datagram, which goes out on the eighth.
			for (int i = 0; i < 8; i++) {
				sender.write(data, 188 * i, 188);
			}
			assertArrayEquals(Arrays.copyOfRange(data, 0, 1316), receive(receiver));
			assertThrows(IllegalArgumentException.class, () -> sender.write(data, 0, -1));
		}
	}

	private static byte[] receive(DatagramSocket receiver) throws Exception {
		// The buffer is larger than 1316 so an oversized datagram shows up as a wrong length
		// rather than being cut short.
		final DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
		receiver.receive(packet);
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}
}
