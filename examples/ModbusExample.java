/*
 * Example of the library's use, as a caller writes it (not part of the jar):
 *   ModbusExample HOST PORT     Modbus/TCP
 *   ModbusExample DEVICE        Modbus RTU, 19200 baud, 8N1
 * It writes registers, a float and coils to unit 1, reads them back and prints them.
 */
import java.util.Arrays;

import com.obdavan.fieldtalk.MbusMasterFunctions;
import com.obdavan.fieldtalk.MbusRtuMasterProtocol;
import com.obdavan.fieldtalk.MbusSerialMasterProtocol;
import com.obdavan.fieldtalk.MbusTcpMasterProtocol;

public class ModbusExample
{
    public static void main(String[] args) throws Exception
    {
        MbusMasterFunctions master;
        if (args.length == 2) {
            MbusTcpMasterProtocol tcp = new MbusTcpMasterProtocol();
            tcp.setPort(Integer.parseInt(args[1]));
            tcp.openProtocol(args[0]);
            master = tcp;
        } else if (args.length == 1) {
            MbusRtuMasterProtocol rtu = new MbusRtuMasterProtocol();
            rtu.openProtocol(args[0], 19200, MbusSerialMasterProtocol.DATABITS_8,
                    MbusSerialMasterProtocol.STOPBITS_1, MbusSerialMasterProtocol.PARITY_NONE);
            master = rtu;
        } else {
            System.err.println("usage: ModbusExample HOST PORT | ModbusExample DEVICE");
            System.exit(2);
            return;
        }
        try {
            master.writeMultipleRegisters(1, 100, new short[] { 10, 20, 30 });
            master.writeMultipleRegisters(1, 200, new float[] { 3.25f });
            master.forceMultipleCoils(1, 1, new boolean[] { true, false, true });

            short[] regs = new short[3];
            float[] value = new float[1];
            boolean[] coils = new boolean[3];
            master.readMultipleRegisters(1, 100, regs);
            master.readMultipleRegisters(1, 200, value);
            master.readCoils(1, 1, coils);
            System.out.println("registers 100-102: " + Arrays.toString(regs));
            System.out.println("float at 200:      " + value[0]);
            System.out.println("coils 1-3:         " + Arrays.toString(coils));
        } finally {
            master.closeProtocol();
        }
    }
}
