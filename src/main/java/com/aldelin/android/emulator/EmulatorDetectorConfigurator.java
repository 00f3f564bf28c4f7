/*
 * Builds a single default EmulatorDetectorConfig. It holds a score, strict and enabled flags, a
 * map from system property names to values, a pair of long values, and many string lists of
 * identifiers such as phone numbers, file and socket paths, and package, model and device names.
 * getConfig builds that object lazily through initConfig and then returns the same instance to
 * every later caller. Changes a caller makes to its fields are therefore seen by all other callers
 * until initConfig runs again.
 */
package com.aldelin.android.emulator;

import java.util.HashMap;

public class EmulatorDetectorConfigurator {

    /**
     * Cached config that stays null until the first getConfig or initConfig call. It is
     * package-visible, so code in the same package can read or replace it directly.
     */
    EmulatorDetectorConfig config = null;

    /**
     * Returns a new object on each call and never touches the cached field, because the local
     * variable of the same name shadows it; only initConfig stores the result.
     */
    private EmulatorDetectorConfig createDefaultConfig(){
        EmulatorDetectorConfig config = new EmulatorDetectorConfig();
        // Every array below is freshly allocated on each call, so two configs built here never
        // share an array instance.
        config.score = 5;
        config.strict = false;
        config.enabled = true;
        config.phoneNumbers = new String[]{
                "15555215554", "15555215556", "15555215558", "15555215560", "15555215562",
                "15555215564", "15555215566", "15555215568", "15555215570", "15555215572",
                "15555215574", "15555215576", "15555215578", "15555215580", "15555215582",
                "15555215584"
        };
        config.noxProcesses = new String[]{
                "noxd"
        };
        config.deviceIds = new String[]{
                "000000000000000", "e21833235b6eef10", "012345678912345"
        };
        config.kernelNames = new String[]{
                "goldfish", "Genymotion"
        };
        config.subscriberIds = new String[]{
                "310260000000000"
        };
        config.genymotionSockets = new String[]{
                "/dev/socket/genyd",
                "/dev/socket/baseband_genyd"
        };
        config.hardwareNames = new String[]{
                "goldfish"
        };
        config.qemuSockets = new String[]{
                "/dev/socket/qemud",
                "/dev/qemu_pipe"
        };

        config.vboxFiles = new String[]{
                "ueventd.android_x86.rc",
                "x86.prop",
                "ueventd.ttVM_x86.rc",
                "init.ttVM_x86.rc",
                "fstab.ttVM_x86",
                "fstab.vbox86",
                "init.vbox86.rc",
                "ueventd.vbox86.rc"
        };


        config.andyFiles = new String[]{
                "fstab.andy",
                "ueventd.andy.rc"
        };


        config.noxFiles = new String[]{
                "fstab.nox",
                "init.nox.rc",
                "ueventd.nox.rc",
                "noxd"
        };

        // HashMap accepts null values, so properties such as init.svc.qemud are stored with a null
        // value while containsKey still reports them. Entries such as ro.kernel.qemu carry a
        // string value instead. The insertion order is not kept by HashMap, so the order of these
        // puts has no effect.
        config.systemProperties = new HashMap<>();
        config.systemProperties.put("init.svc.qemud", null);
        config.systemProperties.put("init.svc.qemu-props", null);
        config.systemProperties.put("qemu.hw.mainkeys", null);
        config.systemProperties.put("qemu.sf.fake_camera", null);
        config.systemProperties.put("qemu.sf.lcd_density", null);
        config.systemProperties.put("ro.bootloader", "unknown");
        config.systemProperties.put("ro.bootmode", "unknown");
        config.systemProperties.put("ro.hardware", "goldfish");
        config.systemProperties.put("ro.kernel.android.qemud", null);
        config.systemProperties.put("ro.kernel.qemu.gles", null);
        config.systemProperties.put("ro.kernel.qemu", "1");
        config.systemProperties.put("ro.product.device", "generic");
        config.systemProperties.put("ro.product.model", "sdk");
        config.systemProperties.put("ro.product.name", "sdk");
        config.systemProperties.put("ro.serialno", null);

        config.ipAddresses = new String[]{
                "10.0.2.15"
        };

        config.packageNames = new String[]{
                "com.google.android.launcher.layouts.genymotion",
                "com.bluestacks.gamepophome",
                "com.bluestacks",
                "com.android.emulator.radio.config",
                "com.google.android.overlay.emulatorgmsconfig",
                "com.bluestacks.BstCommandProcessor",
                "com.bluestacks.appguidance",
                "com.bluestacks.home",
                "com.bignox.app",
                "noxd",
                "microvirt",
                "com.kop",
                "com.nox",
                "cn.itools",
                "com.kaopu",
                "me.haima",
                "com.vphone"
        };

        config.buildFingerprints = new String[]{
                "generic",
                "unknown"
        };

        // The trailing comma after the last entry is legal in a Java array initializer and adds no
        // element, so this array has four entries.
        config.models = new String[]{
                "google_sdk",
                "droid4x",
                "Emulator",
                "Android SDK built for x86",
        };

        config.boardNames = new String[]{
                "vbox",
                "generic"
        };

        config.manufacturers = new String[]{
                "Genymotion",
                "Genymobile",
                "Andy"
        };

        config.vbox86Names = new String[]{
                "vbox86"
        };

        config.products = new String[]{
                "goldfish",
                "vbox",
                "nox"
        };

        config.devices = new String[]{
                "sdk",
                "google_sdk",
                "sdk_google",
                "sdk_gphone64_arm64",
                "sdk_x86",
                "vbox86p",
                "simulator",
                "emulator",
                "andy",
                "iToolsAVM",
                "nox"
        };

        config.brands = new String[]{
            "nox"
        };

        config.hosts = new String[]{
                "nox"
        };
        config.buildTags = new String[]{
                "Build2"
        };

        config.bootloaders = new String[]{
                "nox"
        };

        config.versions = new String[]{
                null,
                "",
                "1.0.0.0"
        };

        config.cpuAbis = new String[]{
                "generic"
        };

        config.bluestacksNames = new String[]{
                "bluestacks"
        };

        // Primitive long array with exactly two entries, 0 and -1.
        config.longValues = new long[]{0, -1};

        config.cpuVendors = new String[]{"intel", "amd", "x86"};
        config.cpuArchitectures = new String[]{"i686", "x86_64"};
        config.genymotionTags = new String[]{"genymotion"};

        return config;
    }

    /**
     * Builds the defaults on the first call only. Every later call returns the same object, so
     * edits made through the returned reference persist.
     */
    public EmulatorDetectorConfig getConfig() {
        if (config == null) {
            initConfig();
        }
        return config;
    }

    /**
     * Replaces any cached config with freshly built defaults and discards earlier edits. getConfig
     * calls it only while the field is null.
     */
    void initConfig(){
            config = createDefaultConfig();
    }
}
