package oracle.forms.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for the Metrics Server, the load-balancing server that the start page
 * (FormsServlet.getLeastLoadedHost) asks for %leastloadedhost%. It weighs no loads:
 * it answers every ping with the one host named on its command line.
 *
 * Usage: java -cp target/classes oracle.forms.stubs.MetricsServerStandIn host [port]
 * (UDP on 127.0.0.1, port 9020 by default).
 *
 * The reply is laid out as the caller reads it: byte 17 holds the name's length,
 * the name follows from byte 18; the bytes before are not read and stay 0.
 */
public class MetricsServerStandIn
{
    public static void main(String[] args) throws IOException
    {
        if (args.length < 1)
        {
            System.out.println("usage: MetricsServerStandIn host [port]");
            System.exit(2);
        }
        int aPort = (args.length > 1) ? Integer.parseInt(args[1]) : 9020;
        DatagramSocket aSocket = new DatagramSocket(aPort, InetAddress.getByName("127.0.0.1"));
        System.out.println("MetricsServerStandIn: naming " + args[0] + ", UDP 127.0.0.1:" + aPort);
        serve(aSocket, args[0]);
    }

    /* answers each ping on the socket with the host, until the socket is closed */
    public static void serve(DatagramSocket socket, String host)
    {
        byte[] aName = host.getBytes();
        byte[] aReply = new byte[18 + aName.length];
        aReply[17] = (byte) aName.length;
        System.arraycopy(aName, 0, aReply, 18, aName.length);

        try
        {
            while (true)
            {
                DatagramPacket aPing = new DatagramPacket(new byte[12], 12);
                socket.receive(aPing);
                socket.send(new DatagramPacket(aReply, aReply.length, aPing.getSocketAddress()));
            }
        } catch (IOException ioExc) {
            // socket closed: stop
        }
    }
}
