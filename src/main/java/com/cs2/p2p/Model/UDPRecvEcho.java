/*
 * Binds a UDP socket on the given port across all local interfaces and sends each received
 * datagram straight back to its sender, logging its payload as text. The receive loop runs until
 * another thread sets stopRun. The socket timeout makes receive return periodically so the flag is
 * checked again. If the socket cannot be created, the thread returns without looping.
 */
package com.cs2.p2p.Model;

import com.cs2.p2p.Util.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPRecvEcho extends Thread {
    /**
     * Another thread sets this to true to end the echo loop. It is volatile so the running thread
     * sees the write, and it is checked before each receive.
     */
    public volatile boolean stopRun = false;
    /**
     * Receive timeout in milliseconds. It bounds how long receive blocks before stopRun is checked
     * again; zero blocks until a packet arrives.
     */
    public int socketTimeout;
    public int port;
    public int packetSize = 1024;

    public UDPRecvEcho(int port, int socketTimeout) {
        this.socketTimeout = socketTimeout;
        this.port = port;
    }

    @Override
    public void run() {
        super.run();

        LogUtil.d("$$$ UDP_RECV_ECHO_THREAD(port=" + port +") running.");

        InetAddress LocalAddr = null;

        try {
            LocalAddr = InetAddress.getByName("0.0.0.0"); // 0.0.0.0 binds to all local interfaces
        } catch (UnknownHostException e) {
            LogUtil.e("$$$ UDP_PING_THREAD getByName errno: " + e.getMessage());
            return;
        }

        DatagramSocket socket;
        try {
            socket = new DatagramSocket(port, LocalAddr);
            socket.setSoTimeout(socketTimeout);
            LogUtil.d("$$$ create socket success!");
        } catch (SocketException e) {
            LogUtil.e("$$$ UDP_RECV_ECHO_THREAD create socket exception: " + e.getMessage());
            return;
        }

        byte[] buffer = new byte[packetSize];
        DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);

        // Echo every received packet back to its sender until stopped
        while (!stopRun) {
            try {
                socket.receive(datagramPacket);
                // After receive, the packet holds the sender's address, port and received length,
                // so sending it unchanged returns exactly those bytes to the sender.
                socket.send(datagramPacket);
                // The buffer is reused across packets, so the logged text stops at the received
                // length or at the first zero byte, whichever comes first.
                LogUtil.d("$$$ UDP_RECV_ECHO_THREAD receive packet(size=" +
                        datagramPacket.getLength() + "):" +
                        new String(datagramPacket.getData(), 0, Math.min(datagramPacket.getLength(), getValidLength(datagramPacket.getData()))));

            } catch (SocketException e) {
                LogUtil.e("$$$ UDP_RECV_ECHO_THREAD SocketException: " + e.getMessage());
                break;
            } catch (IOException e) {
                String errorMessage = e.getMessage();
                // Only an IOException with exactly this message keeps the loop running; any other
                // IOException ends the thread.
                if ((errorMessage != null) && (errorMessage.equals("Poll timed out"))) {
                    continue;
                }
                LogUtil.e("$$$ UDP_RECV_ECHO_THREAD IO Exception: " + errorMessage);
                break;
            }
        }

        LogUtil.d("$$$ UDP_RECV_ECHO_THREAD(port=" + port + ") exit, socket close.");
        socket.close();
    }

    /**
     * Counts the bytes before the first zero, so {65, 66, 0, 67} gives 2. It returns the array
     * length when there is no zero, and 0 for a null or empty array.
     */
    int getValidLength(byte[] bytes) {
        int len = 0;
        if (bytes == null || bytes.length == 0) {
            return len;
        }

        for (len = 0; len < bytes.length; len++) {
            if (bytes[len] == 0) {
                break;
            }
        }
        return len;
    }
}
