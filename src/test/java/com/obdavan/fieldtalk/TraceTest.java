/*
 * Checks the version banner and the logger's output on System.out. Before the tests, a
 * logger.properties file that turns on the logger and the FUNC category is written, and System.out
 * is sent to a buffer. After the tests both are undone. All checks search that one buffer, which
 * keeps what every test printed.
 */
package com.obdavan.fieldtalk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obdavan.util.Logger;

import device.ModbusSlaveDevice;

/** The version banner and the trace, both on System.out, seen from the start of a JVM. */
class TraceTest
{
    static final File SETTINGS = new File("logger.properties");
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static PrintStream systemOut = System.out;

    @BeforeAll
    static void traceFuncByFile() throws Exception
    {
        FileWriter w = new FileWriter(SETTINGS);
        w.write("logger.enable=true\nlogger.category.FUNC=true\n");
        w.close();
        System.setOut(new PrintStream(out, true));
    }

    @AfterAll
    static void restore()
    {
        System.setOut(systemOut);
        SETTINGS.delete();
    }

    static int count(String text, String part)
    {
        // Quoting makes the brackets literal, and the -1 limit keeps empty trailing parts, so
        // "x[SEND]y[SEND]" splits into 3 parts and counts 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void bannerPrintedOnce()
    {
        new MbusTcpMasterProtocol();
        new MbusRtuMasterProtocol();
        // Two protocol objects of different classes still print the banner only once.
        assertEquals(1, count(out.toString(), Version.VERSION));
    }

    @Test
    void categoriesFromFileAndStaticCalls() throws Exception
    {
        try (ModbusSlaveDevice device = ModbusSlaveDevice.tcp(0, 1)) {
            MbusTcpMasterProtocol master = new MbusTcpMasterProtocol();
            master.setPort(device.getPort());
            master.openProtocol("localhost");
            java.time.LocalDate today = java.time.LocalDate.now();
            master.readCoils(1, 1, new boolean[1]);
            String date = today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth();
            // The FUNC line starts with year, month and day joined by dashes, then a dot and the
            // time.
            assertTrue(java.util.regex.Pattern.compile("^" + date + "\\.[0-9:.]+\\[FUNC\\]: Read coils: 1, 1, 1$",
                java.util.regex.Pattern.MULTILINE).matcher(out.toString()).find(), out.toString());
            // SEND is not turned on by the file, so no frames were printed.
            assertEquals(0, count(out.toString(), "[SEND]"));

            Logger.categoryEnable("SEND");
            Logger.categoryDisable("FUNC");
            master.readCoils(1, 1, new boolean[1]);
            String trace = out.toString();
            // The Modbus/TCP frame of that read: a header with length 6, then unit 1, function 1,
            // address 0 for coil 1, and quantity 1.
            assertTrue(trace.contains("[SEND]: 00 00 00 00 00 06 01 01 00 00 00 01"));
            // Only the first read was traced under FUNC.
            assertEquals(1, count(trace, "Read coils"));
            master.closeProtocol();
        }
    }

    @Test
    void disabledWhileALineIsPrinted()
    {
        PrintStream traced = System.out;
        // the trace is switched off halfway through a line, as another thread may do
        System.setOut(new PrintStream(new OutputStream() {
            // Each byte printed switches the logger off, and println must still finish without
            // throwing.
            public void write(int b) { Logger.loggerDisable(); }
        }));
        Logger.loggerEnable();
        Logger.categoryEnable("TEST");
        try {
            assertDoesNotThrow(() -> new Logger("TEST").println("a line"));
        } finally {
            System.setOut(traced);
            // Turns the logger back on for the other tests.
            Logger.loggerEnable();
        }
    }
}
