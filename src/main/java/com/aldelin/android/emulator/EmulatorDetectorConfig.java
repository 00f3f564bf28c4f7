/*
 * Holds only public, mutable fields and has no logic. Readers and the configurator set these
 * fields directly, so a change is seen by every holder of the same instance.
 */
package com.aldelin.android.emulator;

import java.util.HashMap;

/**
 * Plain holder of the emulator signs that EmulatorDetectorConfigurator fills in.
 */
public class EmulatorDetectorConfig {

    /**
     * The default build sets this to 5, as the configurator's test checks.
     */
    public int score;
    public boolean strict;
    public boolean enabled;

    public String[] phoneNumbers;
    public String[] noxProcesses;
    public String[] deviceIds;
    public String[] kernelNames;
    public String[] subscriberIds;
    public String[] genymotionSockets;
    public String[] hardwareNames;
    public String[] qemuSockets;
    public String[] vboxFiles;
    public String[] andyFiles;
    public String[] noxFiles;

    /**
     * Maps property names to expected values; the default maps ro.hardware to goldfish and
     * includes ro.serialno.
     */
    public HashMap<String, String> systemProperties;

    public String[] ipAddresses;
    public String[] packageNames;
    public String[] buildFingerprints;
    public String[] models;
    public String[] boardNames;
    public String[] manufacturers;
    public String[] vbox86Names;
    public String[] products;
    public String[] devices;
    public String[] brands;
    public String[] hosts;
    public String[] buildTags;
    public String[] bootloaders;
    public String[] versions;
    public String[] cpuAbis;
    public String[] bluestacksNames;

    /**
     * The default holds 0 and -1.
     */
    public long[] longValues;

    public String[] cpuVendors;
    public String[] cpuArchitectures;
    public String[] genymotionTags;
}
