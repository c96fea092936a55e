/*
 * Checks each Modbus function of MbusTcpMasterProtocol against a fresh ModbusSlaveDevice serving
 * unit 1 on a loopback port. Before each test the device starts, and the master takes the port the
 * device reports and opens. After each test both are closed, so tests that close or reopen the
 * master still end in closeProtocol. Further tests cover retries after a time-out on new
 * connections, int and float word orders, counting from zero or one, setting rules, counters and
 * argument limits.
 */
package com.obdavan.fieldtalk;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import device.ModbusSlaveDevice;

/** The Modbus functions over Modbus/TCP, against the device stand-in (unit 1) on a loopback port. */
class TcpMasterTest
{
    ModbusSlaveDevice device;
    /**
     * By default JUnit makes a new test instance for each test method, so every test starts with a
     * new master.
     */
    MbusTcpMasterProtocol master = new MbusTcpMasterProtocol();

    @BeforeEach
    void open() throws Exception
    {
        device = ModbusSlaveDevice.tcp(0, 1);
        master.setPort(device.getPort());
        master.openProtocol("localhost");
    }

    @AfterEach
    void close() throws Exception
    {
        master.closeProtocol();
        device.close();
    }

    @Test
    void sessionOpensTransactsAndCloses() throws Exception
    {
        assertTrue(master.isOpen());
        // -2 goes out as 0xFFFE and reads back unchanged as a signed short.
        master.writeMultipleRegisters(1, 100, new short[] { 10, -2, 30 });
        short[] regs = new short[3];
        master.readMultipleRegisters(1, 100, regs);
        assertArrayEquals(new short[] { 10, -2, 30 }, regs);
        short[] inputs = new short[3];
        // The device returns the same values for input registers as for holding registers.
        master.readInputRegisters(1, 100, inputs);
        assertArrayEquals(regs, inputs);

        master.closeProtocol();
        assertFalse(master.isOpen());
        assertThrows(IllegalStateException.class, () -> master.readMultipleRegisters(1, 100, regs));
    }

    @Test
    void replyTimeoutReconnectsAndRetries() throws Exception
    {
        // Time-out and retry count can only be changed while closed, so the master opened before
        // the test is closed first.
        master.closeProtocol();
        master.setTimeout(200);
        master.setRetryCnt(1);
        master.openProtocol("localhost");
        // Kept to show that the retries replace the socket.
        Socket before = master.tcpSocket;
        long timeouts = ReplyTimeoutException.getCounter();

        // unit 2 gets no reply: one try and one retry, each on a fresh connection
        assertThrows(ReplyTimeoutException.class, () -> master.readCoils(2, 1, new boolean[1]));
        assertEquals(timeouts + 2, ReplyTimeoutException.getCounter());
        assertNotSame(before, master.tcpSocket);
        // After the failures the master is still open, and the write below goes through on the new
        // connection.
        assertTrue(master.isOpen());
        master.writeSingleRegister(1, 1, (short) 5);
    }

    @Test
    void coilsAndDiscretes() throws Exception
    {
        master.writeCoil(1, 5, true);
        boolean[] pattern = { true, false, true, true, false, false, false, false, true };
        master.forceMultipleCoils(1, 10, pattern);
        // Coil 12, the third pattern entry, is cleared again.
        master.writeCoil(1, 12, false);

        boolean[] coils = new boolean[14];
        // Fourteen coils from coil 5 cover coils 5 to 18. Set are 5, 10, 13 and 18.
        master.readCoils(1, 5, coils);
        assertArrayEquals(new boolean[] { true, false, false, false, false,
                true, false, false, true, false, false, false, false, true }, coils);
        boolean[] discretes = new boolean[14];
        master.readInputDiscretes(1, 5, discretes);
        assertArrayEquals(coils, discretes);
    }

    @Test
    void singleMaskAndReadWriteRegisters() throws Exception
    {
        master.writeSingleRegister(1, 300, (short) 0x1234);
        // (0x1234 AND 0x00F2) OR (0x0025 AND NOT 0x00F2) = 0x0030 OR 0x0005 = 0x0035.
        master.maskWriteRegister(1, 300, (short) 0x00F2, (short) 0x0025);
        short[] read = new short[2];
        // One request writes 7 to 301 and reads 300 and 301. The read returns the 7, so the write
        // takes effect first.
        master.readWriteRegisters(1, 300, read, 301, new short[] { 7 });
        assertArrayEquals(new short[] { 0x0035, 7 }, read);
    }

    @Test
    void wordOrdersOfIntsAndFloats() throws Exception
    {
        short[] regs = new short[2];
        int[] ints = new int[1];
        float[] floats = new float[1];

        // By default an int goes out low word first: 0x12345678 becomes 0x5678, then 0x1234.
        master.writeMultipleRegisters(1, 400, new int[] { 0x12345678 });
        master.readMultipleRegisters(1, 400, regs);
        assertArrayEquals(new short[] { 0x5678, 0x1234 }, regs);

        // Unit 1 switches to high word first for ints, on both writes and reads.
        master.configureBigEndianInts(1);
        master.writeMultipleRegisters(1, 400, new int[] { 0x12345678 });
        master.readMultipleRegisters(1, 400, regs);
        assertArrayEquals(new short[] { 0x1234, 0x5678 }, regs);
        master.readInputRegisters(1, 400, ints);
        assertEquals(0x12345678, ints[0]);
        master.configureLittleEndianInts();
        // The call without a unit also undoes unit 1's setting. The stored 0x1234, 0x5678 now
        // reads low word first as 0x56781234.
        master.readMultipleRegisters(1, 400, ints);
        assertEquals(0x56781234, ints[0]);

        // Floats also go low word first by default, so the zero low word of 1.5f comes first.
        master.writeMultipleRegisters(1, 500, new float[] { 1.5f });   // 0x3FC00000
        master.readMultipleRegisters(1, 500, regs);
        assertArrayEquals(new short[] { 0, 0x3FC0 }, regs);
        master.configureSwappedFloats();
        master.writeMultipleRegisters(1, 500, new float[] { 1.5f });
        master.readMultipleRegisters(1, 500, regs);
        assertArrayEquals(new short[] { 0x3FC0, 0 }, regs);
        master.readInputRegisters(1, 500, floats);
        assertEquals(1.5f, floats[0]);
        master.configureLittleEndianFloats(1);
        master.readMultipleRegisters(1, 500, floats);
        // Back to low word first, unit 1 reads the stored 0x3FC0, 0 as the bits 0x00003FC0, which
        // is not 1.5.
        assertEquals(Float.intBitsToFloat(0x00003FC0), floats[0]);
    }

    @Test
    void historyLogAndAdamPassThrough() throws Exception
    {
        master.writeMultipleRegisters(1, 4, new short[] { 11, 12, 13 });   // addresses 3 to 5
        short[] history = new short[3];
        // The log read at 3 returns the three values written from reference 4.
        master.readHistoryLog(1, 3, 1, history);
        assertArrayEquals(new short[] { 11, 12, 13 }, history);

        // the device keeps the command in its registers and reads it back as its answer
        assertEquals("@01$02", master.adamSendReceiveAsciiCmd("@01$02"));
        // the longest command, 255 characters and the CR, goes out: the device refuses its 128 registers
        char[] longest = new char[255];
        java.util.Arrays.fill(longest, 'A');
        assertThrows(MbusIllegalValueException.class, () -> master.adamSendReceiveAsciiCmd(new String(longest)));
    }

    @Test
    void countFromZeroOrOne() throws Exception
    {
        master.writeSingleRegister(1, 1, (short) 42);   // address 0
        master.configureCountFromZero(1);
        short[] reg = new short[1];
        // Counting from zero, reference 0 names address 0, where the write to reference 1 landed.
        master.readMultipleRegisters(1, 0, reg);
        assertEquals(42, reg[0]);

        master.configureCountFromOne();
        // Back to counting from one, reference 0 is refused as an argument.
        assertThrows(IllegalArgumentException.class, () -> master.readMultipleRegisters(1, 0, reg));
        master.readMultipleRegisters(1, 1, reg);
        assertEquals(42, reg[0]);
    }

    @Test
    void settingsOnlyWhileClosedAndInRange() throws Exception
    {
        assertThrows(IllegalStateException.class, () -> master.setTimeout(500));
        assertThrows(IllegalStateException.class, () -> master.setPort(502));
        master.closeProtocol();

        // Each value lies just outside its range; the in-range values below are then accepted and
        // read back.
        assertThrows(IllegalArgumentException.class, () -> master.setTimeout(100001));
        assertThrows(IllegalArgumentException.class, () -> master.setPollDelay(-1));
        assertThrows(IllegalArgumentException.class, () -> master.setRetryCnt(11));
        assertThrows(IllegalArgumentException.class, () -> master.setPort(65536));
        master.setTimeout(500);
        master.setPollDelay(10);
        master.setRetryCnt(3);
        assertEquals(500, master.getTimeout());
        assertEquals(10, master.getPollDelay());
        assertEquals(3, master.getRetryCnt());
    }

    @Test
    void transactionCounters() throws Exception
    {
        master.writeSingleRegister(1, 1, (short) 1);
        master.readMultipleRegisters(1, 1, new short[1]);
        // The failed status read counts toward the total but not toward the successes, giving 3
        // and 2.
        assertThrows(MbusIllegalFunctionException.class, () -> master.readExceptionStatus(1));
        assertEquals(3, master.getTotalCounter());
        assertEquals(2, master.getSuccessCounter());

        master.resetTotalCounter();
        master.resetSuccessCounter();
        assertEquals(0, master.getTotalCounter());
        assertEquals(0, master.getSuccessCounter());
    }

    @Test
    void exceptionRepliesAndTheirCounters() throws Exception
    {
        // The per-type counters are static and keep counts from earlier tests, so they are reset
        // here. The BusProtocolException counter is compared by its difference instead.
        MbusIllegalFunctionException.resetCounter();
        MbusIllegalAddressException.resetCounter();
        MbusIllegalValueException.resetCounter();
        MbusResponseException.resetCounter();
        long all = BusProtocolException.getCounter();

        // code 1: read exception status is for serial lines only
        assertThrows(MbusIllegalFunctionException.class, () -> master.readExceptionStatus(1));
        // code 2: past the end of the register table
        assertThrows(MbusIllegalAddressException.class,
                () -> master.readMultipleRegisters(1, 65536, new short[2]));
        // code 3: one register a value asks for 1 register and sends 4 bytes
        master.configureSingleReg32BitMode(1);
        assertThrows(MbusIllegalValueException.class,
                () -> master.writeMultipleRegisters(1, 1, new int[] { 1 }));
        master.configureStandard32BitMode();
        // Back in standard mode, the same write asks for 2 registers and succeeds.
        master.writeMultipleRegisters(1, 1, new int[] { 1 });

        assertEquals(1, MbusIllegalFunctionException.getCounter());
        assertEquals(1, MbusIllegalAddressException.getCounter());
        assertEquals(1, MbusIllegalValueException.getCounter());
        // Each exception reply counts in its own type and also in MbusResponseException and
        // BusProtocolException, so both rise by three.
        assertEquals(3, MbusResponseException.getCounter());
        assertEquals(all + 3, BusProtocolException.getCounter());
        MbusIllegalValueException.resetCounter();
        assertEquals(0, MbusIllegalValueException.getCounter());
    }

    @Test
    void argumentsOutOfRange()
    {
        // Unit 0 is refused. Each count below is one past the Modbus limit for its function: 2000
        // coils read, 1968 coils forced, 125 registers read, 123 registers written, 121 registers
        // written by read/write.
        assertThrows(IllegalArgumentException.class, () -> master.readCoils(0, 1, new boolean[1]));
        assertThrows(IllegalArgumentException.class, () -> master.readCoils(1, 1, new boolean[2001]));
        assertThrows(IllegalArgumentException.class, () -> master.forceMultipleCoils(1, 1, new boolean[1969]));
        assertThrows(IllegalArgumentException.class, () -> master.readMultipleRegisters(1, 1, new short[126]));
        assertThrows(IllegalArgumentException.class, () -> master.writeMultipleRegisters(1, 1, new short[124]));
        assertThrows(IllegalArgumentException.class, () -> master.writeSingleRegister(1, 65537, (short) 0));
        assertThrows(IllegalArgumentException.class,
                () -> master.readWriteRegisters(1, 1, new short[1], 1, new short[122]));
        // History log arguments of 11 and 61 are out of range, and so is an empty command.
        assertThrows(IllegalArgumentException.class, () -> master.readHistoryLog(1, 11, 1, new short[1]));
        assertThrows(IllegalArgumentException.class, () -> master.readHistoryLog(1, 1, 61, new short[1]));
        assertThrows(IllegalArgumentException.class, () -> master.adamSendReceiveAsciiCmd(""));
    }
}
