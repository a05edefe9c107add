import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for an ADS-B receiver sending GDL90 over UDP: each recording (*.adsb, the app's own
 * recording form: int ms since the start, int length, the bytes) that appears in adsb/ of the data
 * folder is sent, block by block at its recorded pace, as datagrams to UDP port 43211 on this
 * machine, then deleted. Move a finished file into adsb/ so it is never read half written.
 */
class AdsbReceiver {
	static void start() {
		Thread t = new Thread(AdsbReceiver::watch, "ADS-B receiver");
		t.setDaemon(true);
		t.start();
	}

	static void watch() {
		File dir = new File(StandIns.data, "adsb");
		try (DatagramSocket socket = new DatagramSocket()) {
			InetAddress to = InetAddress.getLoopbackAddress();
			// Only recorded datagrams go out, so with no recording present nothing is sent at all,
			// whereas a GDL90 receiver sends its own heartbeat message once a second.
			while (true) {
				File[] files = dir.listFiles((d, n) -> n.endsWith(".adsb"));
				if (files != null) {
					for (File f : files) {
						long start = System.currentTimeMillis();
						try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
							while (true) {
								long due = start + in.readInt();
								byte[] b = new byte[in.readInt()];
								in.readFully(b);
								Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
								socket.send(new DatagramPacket(b, b.length, to, 43211));
							}
						} catch (EOFException end) {
							// sent whole
						} catch (Exception e) {
							e.printStackTrace();
						}
						f.delete();
					}
				}
				Thread.sleep(200);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
