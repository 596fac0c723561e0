/*
 * Replays a file as UDP datagrams to one address on several ports, paced to a bit rate given on
 * the command line. Each read is trimmed to a multiple of 188 bytes; full 1316-byte blocks go to
 * every sender, and the rest of a short read goes out in 188-byte writes that UdpSender
 * accumulates. A short read is treated as end of file, so the stream is closed and reopened from
 * the beginning. After each read the loop sleeps to keep bytes sent in step with elapsed time, and
 * it runs until an I/O error or interruption.
 */
package fr.cyrenix.utils;

import fr.cyrenix.a.UdpSender;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class TSRestreamer {

	public static void main(String[] args) throws UnknownHostException {
		if (args.length != 4) {
			printUsage();
			return;
		}
		final double bpsDouble;
		try {
			bpsDouble = Double.parseDouble(args[0]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			printUsage();
			return;
		}
		// 10,000,000 bps gives 1,250,000 bytes/s.
		final double bytesPerSecond = bpsDouble / 8d;
		System.out.println("Vizion'R TS Real Time Re-Streamer will perform re-streaming at : "
				+ NumberFormat.getIntegerInstance().format(bpsDouble) + " bps : "
				+ NumberFormat.getIntegerInstance().format(bytesPerSecond) + " bytes/s");
		final String input = args[1];
		final String udpAddress = args[2];
		final InetAddress udpDestination = InetAddress.getByName(udpAddress);
		final String ports = args[3];
		final List<Integer> udpPorts = new ArrayList<>();
		// "1234, 1235" yields ports 1234 and 1235; one bad entry prints usage and exits before any
		// socket is made.
		for (String port : ports.trim().split(",")) {
			try {
				udpPorts.add(Integer.valueOf(port.trim()));
			} catch (NumberFormatException e) {
				printUsage();
				return;
			}
		}
		// Create the UDP sockets.
		final List<UdpSender> udpSenders = new ArrayList<>();
		for (final Integer udpPort : udpPorts) {
			try {
				udpSenders.add(new UdpSender(udpDestination, udpPort));
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		InputStream is = null;
		try {
			// 1316 × 1024 = 1,347,584 bytes, which is 1024 full datagrams per read.
			final int streamBufferSize = UdpSender.PACKET_SIZE * 1024;
			final byte[] bytes = new byte[streamBufferSize];
			long startTime = System.currentTimeMillis();
			long sent = 0l;
			int read;
			int count = 0;
			System.out.println("Type CTRL-C to stop");
			while (true) {
				if (is == null) {
					System.out.println("Reconnecting to input stream : " + input + " - output to : " + udpAddress + "@" + udpPorts + " with UDP size=" + UdpSender.PACKET_SIZE + " bytes / UDP packet");
					is = new BufferedInputStream(new FileInputStream(input), bytes.length << 4);
				}
				if ((read = is.read(bytes)) > 0) {
					// A 1000-byte read keeps 940 bytes (5 × 188) and the other 60 are not sent. At
					// end of file read is -1, so no writes happen and the stream is closed below.
					read = read - (read % 188);
				}
				int pos = 0;
				while (pos + UdpSender.PACKET_SIZE <= read) {
					for (final UdpSender udpSender : udpSenders) {
						udpSender.write(bytes, pos, UdpSender.PACKET_SIZE);
					}
					pos += UdpSender.PACKET_SIZE;
					sent += UdpSender.PACKET_SIZE;
				}
				if (read != bytes.length) {
					// We are in the end of the stream, we need to flush everything ...
					while (pos < read) {
						for (final UdpSender udpSender : udpSenders) {
							udpSender.write(bytes, pos, 188);
						}
						sent += 188l;
						pos += 188;
					}
					is.close();
					is = null;
				}
				// Tempo in every case
				final long estimatedTime = Math.round(1000l * sent / bytesPerSecond);
				long toSleep = estimatedTime - (System.currentTimeMillis() - startTime);
				if (toSleep > 0) {
					Thread.sleep(toSleep);
				} else if (toSleep < -1000) {
					System.err.println("- Too slow - Reinit");
					sent = 0;
					startTime = System.currentTimeMillis();
				}
				if (count % 256 == 0) {
					// Report the measured rate every 256 reads.
					final long elapsed = System.currentTimeMillis() - startTime;
					if (elapsed > 0) {
						final long bytesPerSecondActually = 1000l * sent / elapsed;
						System.err.println("Bytes/sec:\t" + NumberFormat.getNumberInstance().format(bytesPerSecondActually) + "\t(" + NumberFormat.getNumberInstance().format(bytesPerSecondActually << 3) + "bps)");
					}
				}
				count = count + 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void printUsage() {
		System.err.println("TSRestreamer <bitrate_bps> <stream_file> <udp_destination> <udp_ports_comma_separated>");
	}
}
