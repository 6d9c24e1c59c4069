// Stand-in for the public NTP pool that com.dorrevo.clock.NtpClient asks for the network time:
// answers each SNTP request on UDP 127.0.0.1:123 (the client's fixed port; binding it needs root)
// with this machine's clock, echoing the client's transmit time as the originate time.
package servers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class NtpServer {
    public static final int PORT = 123;
    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

    private NtpServer() {
    }

    public static DatagramSocket start(int port) throws Exception {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[48];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    long received = System.currentTimeMillis();
                    System.arraycopy(buffer, 40, buffer, 24, 8);
                    buffer[0] = 0x1c; // leap indicator 0, version 3, mode 4 (server)
                    buffer[1] = 1; // stratum 1
                    writeTimestamp(buffer, 32, received);
                    writeTimestamp(buffer, 40, System.currentTimeMillis());
                    socket.send(new DatagramPacket(buffer, buffer.length, request.getSocketAddress()));
                } catch (Exception e) {
                    if (socket.isClosed()) {
                        return;
                    }
                }
            }
        }, "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    private static void writeTimestamp(byte[] array, int offset, long millis) {
        long seconds = millis / 1000L + NTP_EPOCH_OFFSET_SECONDS;
        long fraction = (millis % 1000L) * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            array[offset + i] = (byte) seconds;
            seconds >>= 8;
            array[offset + 4 + i] = (byte) fraction;
            fraction >>= 8;
        }
    }
}
