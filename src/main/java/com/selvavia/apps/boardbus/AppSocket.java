package com.selvavia.apps.boardbus;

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
}
