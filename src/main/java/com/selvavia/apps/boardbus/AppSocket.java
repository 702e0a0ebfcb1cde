/*
 * Holds host names and ports for the main, ad and e-ticket servers, and sends one-line requests to
 * the main server. Addresses are static but ports are instance fields, so reading a port needs an
 * AppSocket instance.
 */
package com.selvavia.apps.boardbus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class AppSocket {

    // Local Variables
    private final int serverPort = 22001, serverPortAd = 23001, serverPortETicket = 22100;
    private static final String serverAddress = "bb-ns01.boardbus.example";
    private static final String serverAddressAd = "bb-ad-ns01.boardbus.example";
    private static final String serverAddressETicket = "bb-eticket-ns01.boardbus.example";

    public static String getServerAddress() {
        return serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public static String getServerAddressAd() {
        return serverAddressAd;
    }

    public int getServerPortAd() {
        return serverPortAd;
    }

    public static String getServerAddressETicket() {
        return serverAddressETicket;
    }

    public int getServerPortETicket() {
        return serverPortETicket;
    }

    // sends one request line to the app server and returns its reply line
    public String request(String message) throws IOException {
        // Each call opens a fresh connection; the finally block closes it whether the write and
        // read succeed or throw, and readLine yields null if the server closes without replying.
        Socket soc = new Socket(InetAddress.getByName(getServerAddress()), getServerPort());
        try {
            PrintWriter pw = new PrintWriter(soc.getOutputStream());
            pw.println(message);
            pw.flush();
            return new BufferedReader(new InputStreamReader(soc.getInputStream())).readLine();
        } finally {
            soc.close();
        }
    }
}
