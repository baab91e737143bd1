package com.pririvex.anysign.anysignjs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Random;

/**
 * What the tests give the stand-ins and read back: the server's data (a fresh copy per run) and
 * records, and the device's su log. Each test uses its own player code, so its records are its own.
 */
public final class StandIns {
    public static final File DATA = new File("target/stand-ins/data");
    public static final File RECORDS = new File("target/stand-ins/records");
    public static final File DEVICE_LOG = new File("target/device.log");

    private StandIns() {
    }

    public static String newCode() {
        return String.valueOf(20_000_000 + new Random().nextInt(70_000_000));
    }

    /** Writes (or with append, adds to) a file of the server's data. */
    public static void data(String path, String text, boolean append) {
        try {
            File file = new File(DATA, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String read(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file of a player's records whose name contains part, or null. */
    public static File record(String code, String part) {
        File[] files = new File(RECORDS, code).listFiles((dir, name) -> name.contains(part));
        return files == null || files.length == 0 ? null : files[0];
    }

    /** Where the device log ends now; deviceLogSince(mark) gives what su logged after. */
    public static long mark() {
        return DEVICE_LOG.length();
    }

    public static String deviceLogSince(long mark) {
        String log = read(DEVICE_LOG);
        return log.substring((int) Math.min(mark, log.length()));
    }
}
