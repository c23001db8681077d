package com.google.android.gms.drive;

/** Stand-in for the Drive API's upload preferences: a(int) sets the network type (2 Wi-Fi only, 1 any). */
public class k {
    int network;

    public void a(int networkType) {
        network = networkType;
    }
}
