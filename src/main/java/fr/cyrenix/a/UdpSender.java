/*
 * Collects written bytes into one datagram-sized buffer and sends it as a UDP datagram to a fixed
 * address and port once the next write would not fit. Writes longer than PACKET_SIZE skip the
 * buffer and go out at once in chunks.
 */
package fr.cyrenix.a;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public final class UdpSender {

	/**
	 * 1316 is 7 × 188, so a datagram holds a whole number of the 188-byte units that TSRestreamer
	 * writes.
	 */
	public static final int PACKET_SIZE = 1316;
	private final int port;
	private final InetAddress address;
	private final DatagramSocket socket;
	private final byte[] buffer;
	private int buffPosition = 0;
	private volatile boolean closed = false;

	public UdpSender(InetAddress address, int port) throws SocketException {
		this.port = port;
		this.address = address;
		socket = new DatagramSocket();
		buffer = new byte[PACKET_SIZE];
	}

	@Override
	public final String toString() {
		return "udp://" + address.getHostAddress() + ':' + port;
	}

	public final void write(byte[] buff, int offset, int len) throws IOException {
		if (len < 0) {
			throw new IllegalArgumentException("len must be > 0 but was=" + len);
		}
		// At position 1128 a 188-byte write still fits (1316), but the next one (1504) first sends
		// the 1316 buffered bytes.
		if (buffPosition + len > PACKET_SIZE) {
			if (buffPosition > buffer.length) {
				buffPosition = 0;
				throw new IllegalStateException("buffPosition should be lower than " + buffer.length + " but was "
						+ buffPosition + ", len was=" + len);
			}
			if (buffPosition > 0) {
				socket.send(new DatagramPacket(buffer, buffPosition, address, port));
			}
			buffPosition = 0;
		}
		if (len > PACKET_SIZE) {
			// Oversized writes bypass the buffer and go out in PACKET_SIZE chunks.
			int pos = 0;
			while (pos < len) {
				// A 3000-byte write goes out as 1316, 1316 and 368 bytes.
				byte[] b = new byte[Math.min(PACKET_SIZE, len - pos)];
				System.arraycopy(buff, offset + pos, b, 0, b.length);
				pos += PACKET_SIZE;
				socket.send(new DatagramPacket(b, b.length, address, port));
			}
			buffPosition = 0;
		} else {
			System.arraycopy(buff, offset, buffer, buffPosition, len);
			buffPosition += len;
		}
	}
}
