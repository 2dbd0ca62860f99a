package selnelin;

import org.microemu.app.Headless;

/** Starts MicroEmulator in this JVM once, headless, with its record stores in memory, running Selnelin. */
class Phone {

    private static boolean started = false;

    static synchronized void start() {
        if (!started) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "selnelin.Selnelin"});
            started = true;
        }
    }
}
