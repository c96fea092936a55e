/*
 * Runs whole master sessions over one socat pseudo-terminal pair, made once for the class. Where a
 * test needs it, a ModbusSlaveDevice is opened on the far end. Each test sets master and device,
 * and the after-each hook closes whichever exist, leaving the shared line free. The tests cover
 * RTU reads and writes, retries after time-outs, raw input waiting, open and setting rules, an
 * ASCII session at 7 data bits with even parity, and ELAM reads at unit 300.
 */
package com.obdavan.fieldtalk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import device.ModbusSlaveDevice;

/**
 * RTU, ASCII and ELAM sessions on a socat pseudo-terminal pair, with the device
 * stand-in on the other end. All tests here stay well under the 100 serial
 * transactions of the evaluation limit.
 */
class SerialMasterTest
{
    static SocatPair line;
    ModbusSlaveDevice device;
    MbusSerialMasterProtocol master;

    @BeforeAll
    static void cable() throws IOException
    {
        line = new SocatPair();
    }

    @AfterAll
    static void unplug()
    {
        line.close();
    }

    @AfterEach
    void close() throws IOException
    {
        // The null checks cover tests that open no master or no device.
        if (master != null) master.closeProtocol();
        if (device != null) device.close();
    }

    void openRtu(MbusRtuMasterProtocol rtu) throws Exception
    {
        master = rtu;
        rtu.openProtocol(line.masterEnd, 19200, MbusSerialMasterProtocol.DATABITS_8,
                MbusSerialMasterProtocol.STOPBITS_1, MbusSerialMasterProtocol.PARITY_NONE);
    }

    @Test
    void rtuSession() throws Exception
    {
        device = ModbusSlaveDevice.rtu(line.deviceEnd, 1, false);
        openRtu(new MbusRtuMasterProtocol());
        assertTrue(master.isOpen());

        master.writeMultipleRegisters(1, 10, new short[] { 1, 2, 3 });
        short[] regs = new short[3];
        master.readMultipleRegisters(1, 10, regs);
        assertArrayEquals(new short[] { 1, 2, 3 }, regs);

        // exception status: the coils at addresses 0 to 7 as bits 0 to 7
        master.forceMultipleCoils(1, 1, new boolean[] { true, false, false, true, false, false, false, true });
        // Coils 1 to 8 are addresses 0 to 7, so the pattern sets bits 0, 3 and 7: 0x01 + 0x08 +
        // 0x80 = 0x89.
        assertEquals((byte) 0x89, master.readExceptionStatus(1));
        // Four successes: the write, the read, the force and the status read.
        assertEquals(4, master.getSuccessCounter());

        master.closeProtocol();
        assertFalse(master.isOpen());
    }

    @Test
    void rtuRetriesAfterReplyTimeout() throws Exception
    {
        device = ModbusSlaveDevice.rtu(line.deviceEnd, 1, false);
        MbusRtuMasterProtocol rtu = new MbusRtuMasterProtocol();
        // Time-out and retry count must be set before opening; once the master is open, setting
        // them throws IllegalStateException.
        rtu.setTimeout(200);
        rtu.setRetryCnt(2);
        openRtu(rtu);
        long timeouts = ReplyTimeoutException.getCounter();

        // unit 2 gets no reply: one try and two retries
        assertThrows(ReplyTimeoutException.class, () -> master.readCoils(2, 1, new boolean[1]));
        assertEquals(timeouts + 3, ReplyTimeoutException.getCounter());
        // Every try counts as a transaction, and none of them succeeds.
        assertEquals(3, master.getTotalCounter());
        assertEquals(0, master.getSuccessCounter());
    }

    @Test
    void serialInputWaitsForTheNextByte() throws Exception
    {
        openRtu(new MbusRtuMasterProtocol());
        com.fazecast.jSerialComm.SerialPort deviceSide = com.fazecast.jSerialComm.SerialPort.getCommPort(line.deviceEnd);
        assertTrue(deviceSide.openPort());
        try {
            new Thread(() -> {
                try { Thread.sleep(100); } catch (InterruptedException e) { }
                deviceSide.writeBytes(new byte[] { 0x5A }, 1);
            }).start();
            // the byte comes 100 ms after the read starts, well within the time-out
            assertEquals(0x5A, master.messaging.inputStream.read());
        } finally {
            deviceSide.closePort();
        }
    }

    @Test
    void openAndStateRules() throws Exception
    {
        MbusRtuMasterProtocol rtu = new MbusRtuMasterProtocol();
        assertThrows(IllegalStateException.class, () -> rtu.readCoils(1, 1, new boolean[1]));
        // The RTU master refuses 7 data bits with IllegalArgumentException, while the ASCII
        // session below uses 7.
        assertThrows(IllegalArgumentException.class, () -> rtu.openProtocol(line.masterEnd, 19200,
                MbusSerialMasterProtocol.DATABITS_7, MbusSerialMasterProtocol.STOPBITS_1,
                MbusSerialMasterProtocol.PARITY_NONE));
        assertThrows(IOException.class, () -> rtu.openProtocol("/dev/no-such-port", 19200,
                MbusSerialMasterProtocol.DATABITS_8, MbusSerialMasterProtocol.STOPBITS_1,
                MbusSerialMasterProtocol.PARITY_NONE));
        // The failed opens leave the master closed, so the open below still succeeds.
        assertFalse(rtu.isOpen());

        openRtu(rtu);
        assertThrows(IllegalStateException.class, () -> rtu.setTimeout(500));
        assertThrows(IllegalStateException.class, () -> rtu.setRetryCnt(1));
    }

    @Test
    void asciiSession() throws Exception
    {
        device = ModbusSlaveDevice.ascii(line.deviceEnd, 7);
        MbusAsciiMasterProtocol ascii = new MbusAsciiMasterProtocol();
        master = ascii;
        ascii.openProtocol(line.masterEnd, 9600, MbusSerialMasterProtocol.DATABITS_7,
                MbusSerialMasterProtocol.STOPBITS_1, MbusSerialMasterProtocol.PARITY_EVEN);

        // -1 goes out as 0xFFFF and reads back as -1 through the signed short.
        master.writeMultipleRegisters(7, 20, new short[] { 0x7ABC, -1 });
        short[] regs = new short[2];
        // The device answers input-register reads with the holding registers just written.
        master.readInputRegisters(7, 20, regs);
        assertArrayEquals(new short[] { 0x7ABC, -1 }, regs);
        master.writeCoil(7, 3, true);
        boolean[] coils = new boolean[3];
        // Three coils from coil 2 cover coils 2, 3 and 4, so only the middle one is set.
        master.readCoils(7, 2, coils);
        assertArrayEquals(new boolean[] { false, true, false }, coils);
        // 65536 passes the argument check, but two registers from there run past the device's
        // table, so the device answers with the illegal-address exception.
        assertThrows(MbusIllegalAddressException.class,
                () -> master.readMultipleRegisters(7, 65536, new short[2]));
    }

    @Test
    void elamReadsAboveAddress247() throws Exception
    {
        // The device serves unit 300 with ELAM turned on, on the same line settings as the RTU
        // tests.
        device = ModbusSlaveDevice.rtu(line.deviceEnd, 300, true);
        openRtu(new MbusElamMasterProtocol());

        short[] first = new short[123], second = new short[77];
        for (int i = 0; i < first.length; i++) first[i] = (short) (i + 1);
        for (int i = 0; i < second.length; i++) second[i] = (short) (1000 + i);
        // Together the two writes fill references 1 to 200.
        master.writeMultipleRegisters(300, 1, first);
        master.writeMultipleRegisters(300, 124, second);

        short[] regs = new short[200];
        // All 200 registers come back in one read, more than the 125 of a standard read. regs[199]
        // is second[76], that is 1000 + 76 = 1076.
        master.readMultipleRegisters(300, 1, regs);
        assertEquals(1, regs[0]);
        assertEquals(123, regs[122]);
        assertEquals(1076, regs[199]);
        short[] inputs = new short[200];
        // With unit 300 counting from zero, address 0 names the register that reference 1 named
        // before.
        master.configureCountFromZero(300);
        master.readInputRegisters(300, 0, inputs);
        assertArrayEquals(regs, inputs);

        // One past the ELAM limit of 2500 registers in a read.
        assertThrows(IllegalArgumentException.class, () -> master.readMultipleRegisters(300, 0, new short[2501]));
        assertThrows(IllegalArgumentException.class, () -> master.readMultipleRegisters(2296, 0, new short[1]));
    }
}
