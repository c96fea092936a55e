package com.obdavan.fieldtalk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Test helper: the serial cable, a pseudo-terminal pair made by socat. */
final class SocatPair implements AutoCloseable
{
    /** The end the library opens, and the end the device stand-in opens. */
    final String masterEnd, deviceEnd;
    private final Process socat;

    SocatPair() throws IOException
    {
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0")
                .redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(socat.getInputStream()));
        List<String> ends = new ArrayList<String>();
        String line;
        while (ends.size() < 2 && (line = log.readLine()) != null) {
            int at = line.indexOf("/dev/pts/");
            if (at >= 0) ends.add(line.substring(at).trim());
        }
        if (ends.size() < 2) throw new IOException("socat made no pseudo-terminal pair");
        masterEnd = ends.get(0);
        deviceEnd = ends.get(1);
    }

    public void close()
    {
        socat.destroy();
    }
}
