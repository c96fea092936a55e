package com.obdavan.fieldtalk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import device.ModbusSlaveDevice;

/** The evaluation limit of the serial protocols: 100 transactions in one JVM, then none. */
class EvaluationLimitTest
{
    @Test
    void hundredSerialTransactionsThenExpired() throws Exception
    {
        try (SocatPair line = new SocatPair();
             ModbusSlaveDevice device = ModbusSlaveDevice.rtu(line.deviceEnd, 1, false)) {
            MbusRtuMasterProtocol rtu = new MbusRtuMasterProtocol();
            rtu.openProtocol(line.masterEnd, 19200, MbusSerialMasterProtocol.DATABITS_8,
                    MbusSerialMasterProtocol.STOPBITS_1, MbusSerialMasterProtocol.PARITY_NONE);
            try {
                short[] reg = new short[1];
                // Each single-register write is one transaction, so these 100 use up the allowance
                // before the read below.
                for (int i = 0; i < 100; i++) rtu.writeSingleRegister(1, 1, (short) i);
                rtu.readMultipleRegisters(1, 1, reg);
                fail("101st serial transaction went through");
            } catch (EvaluationExpiredException e) {
                // The refused 101st call is not counted as a success.
                assertEquals(100, rtu.getSuccessCounter());
            } finally {
                rtu.closeProtocol();
            }
            // in force for every serial protocol, open or not
            assertThrows(EvaluationExpiredException.class,
                    () -> new MbusAsciiMasterProtocol().readCoils(1, 1, new boolean[1]));
        }
    }
}
