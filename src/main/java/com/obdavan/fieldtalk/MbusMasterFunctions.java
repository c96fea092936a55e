/*
 * Base for a bus master that encodes each request into one shared byte buffer, passes it to the
 * abstract transact, and checks and decodes the reply left in that same buffer. Each public
 * operation is synchronized, so calls on one instance run one at a time over the buffer. Each
 * operation checks the slave address, applies that slave's reference numbering, and writes 16-bit
 * fields high byte first. A -1 return from transact raises EvaluationExpiredException, and a reply
 * of the wrong length or echo raises InvalidReplyException. A per-slave flag byte selects
 * numbering, the 32-bit register count and word order, which the int and float variants apply
 * through two Converter instances.
 */
package com.obdavan.fieldtalk;

import com.obdavan.util.Logger;

import java.io.IOException;

public abstract class MbusMasterFunctions
{
  static Version version = new Version();
  /**
   * Sizes the shared buffer; every length limit below keeps the largest request or reply at 251
   * bytes, e.g. 2000 bits give 250 data bytes plus one count byte.
   */
  public static final int MAX_DATA_SIZE = 260;
  protected int maxSlaveAddress;
  protected int retryCount = 0;
  protected int timeout = 1000;
  protected int pollDelay = 0;
  protected MbusTransport counters;
  /**
   * Each public operation logs its name and arguments through this before it validates anything.
   */
  protected Logger logger = new Logger("FUNC");
  /**
   * Holds both the outgoing request and the incoming reply, so an operation must read its reply
   * before the next one starts; the synchronized public methods give that order.
   */
  private byte[] buffer = new byte[MAX_DATA_SIZE];
  
  /**
   * Bit values for the slaveFlags entries; all four clear means numbering from one, the
   * little-endian int converter, the little-endian float converter and two registers per value in
   * the quantity field.
   */
  protected static final byte FLAG_COUNT_FROM_ZERO = 0x01;
  protected static final byte FLAG_SWAPPED_FLOATS = 0x02;
  protected static final byte FLAG_BIG_ENDIAN_INTS = 0x04;
  protected static final byte FLAG_SINGLE_REG_32BIT = 0x08;
  
  /**
   * One flag byte per slave address, indexed by address, with length maxSlaveAddress + 1 and all
   * flags zero at construction.
   */
  protected byte[] slaveFlags;
  private Converter straightConverter = new Converter(Converter.BIG_ENDIAN);
  private Converter swappedConverter = new Converter(Converter.LITTLE_ENDIAN);
  
  public MbusMasterFunctions() {
    // Allows addresses 0 through 255, which gives a 256-entry flag array.
    this(255);
  }
  
  protected MbusMasterFunctions(int maxSlaveAddr) {
    maxSlaveAddress = maxSlaveAddr;
    slaveFlags = new byte[maxSlaveAddr + 1];
  }
  
  protected void readBits(int function, int slave, int start, boolean[] data) throws IOException, BusProtocolException
  {
    // Rounds the bit count up to whole bytes, e.g. 10 bits need 2 bytes.
    int dataBytes = (data.length + 7) / 8;
    if ((slave <= 0) || (slave > maxSlaveAddress)) throw new IllegalArgumentException("Slave address out of range");
    // References count from one unless the slave is configured to count from zero
    if ((slaveFlags[slave] & FLAG_COUNT_FROM_ZERO) == 0) {
      start--;
    }
    // This check comes after the decrement, so a reference of 0 under the default numbering
    // becomes -1 and is rejected.
    if ((start < 0) || (start >= 65536)) throw new IllegalArgumentException("Start reference out of range");
    if ((data.length <= 0) || (data.length > 2000)) {
      throw new IllegalArgumentException("Array length out of range");
    }
    

    this.buffer[0] = ((byte)(start >> 8));
    this.buffer[1] = ((byte)(start & 0xFF));
    this.buffer[2] = ((byte)(data.length >> 8));
    this.buffer[3] = ((byte)(data.length & 0xFF));
    
    // The request carries the start and quantity, 4 bytes; the reply should be one count byte
    // followed by the packed bits.
    int len = transact(slave, function, this.buffer, 4, this.buffer, 1 + dataBytes);
    if (len == -1) { throw new EvaluationExpiredException();
    }
    // The cast matches the signed buffer byte, since counts above 127 read back negative, e.g. 250
    // becomes -6.
    if ((this.buffer[0] != (byte)dataBytes) || (len != 1 + dataBytes)) {
      throw new InvalidReplyException();
    }
    // Bits are packed least significant first; bytePos is advanced before the first bit, so data
    // starts at buffer[1] after the count byte. With 10 bits, bit 9 is bit 1 of buffer[2].
    synchronized (data) {
      int bytePos = 0;
      int bitPos = 0;
      for (int i = 0; i < data.length; i++) {
        bitPos = i % 8;
        if (bitPos == 0) bytePos++;
        data[i] = (this.buffer[bytePos] >> bitPos & 0x1) == 1;
      }
    }
  }
  
  /**
   * intendedLength goes into the quantity field while the reply must still hold data.length
   * registers; the 32-bit variants use this to request fewer registers than the 16-bit words they
   * receive.
   */
  protected void readRegisters(int function, int slave, int start, short[] data, int intendedLength) throws IOException, BusProtocolException
  {
    if ((slave <= 0) || (slave > maxSlaveAddress)) throw new IllegalArgumentException("Slave address out of range");
    if ((slaveFlags[slave] & FLAG_COUNT_FROM_ZERO) == 0) {
      start--;
    }
    if ((start < 0) || (start >= 65536)) throw new IllegalArgumentException("Start reference out of range");
    if ((data.length <= 0) || (data.length > 125)) {
      throw new IllegalArgumentException("Array length out of range");
    }
    

    this.buffer[0] = ((byte)(start >> 8));
    this.buffer[1] = ((byte)(start & 0xFF));
    this.buffer[2] = ((byte)(intendedLength >> 8));
    this.buffer[3] = ((byte)(intendedLength & 0xFF));
    
    int len = transact(slave, function, this.buffer, 4, this.buffer, 1 + 2 * data.length);
    if (len == -1) throw new EvaluationExpiredException();
    // Both the count byte and the length that transact returns must equal 2 bytes per requested
    // register.
    if ((this.buffer[0] != (byte)(2 * data.length)) || (len != 1 + 2 * data.length)) {
      throw new InvalidReplyException();
    }
    synchronized (data) {
      for (int i = 0; i < data.length; i++) {
        // The high byte is sign-extended before the shift and the low byte is masked, so bytes
        // 0x80 and 0x01 give -32768 + 1 = -32767, i.e. 0x8001.
        data[i] = ((short)((this.buffer[(1 + i * 2)] << 8) + (this.buffer[(2 + i * 2)] & 0xFF)));
      }
    }
  }
  
  /**
   * Encodes function code 16 with the start, intendedLength as quantity, a byte count of 2 *
   * data.length and the registers high byte first; at most 123 registers keeps the request at 5 +
   * 246 = 251 bytes.
   */
  protected void writeRegisters(int slave, int start, short[] data, int intendedLength) throws IOException, BusProtocolException
  {
    // Unlike the read helpers, this range check also accepts slave 0.
    if ((slave < 0) || (slave > maxSlaveAddress)) throw new IllegalArgumentException("Slave address out of range");
    if ((slaveFlags[slave] & FLAG_COUNT_FROM_ZERO) == 0) {
      start--;
    }
    if ((start < 0) || (start >= 65536)) throw new IllegalArgumentException("Start reference out of range");
    if ((data.length <= 0) || (data.length > 123)) {
      throw new IllegalArgumentException("Array length out of range");
    }
    

    this.buffer[0] = ((byte)(start >> 8));
    this.buffer[1] = ((byte)(start & 0xFF));
    this.buffer[2] = ((byte)(intendedLength >> 8));
    this.buffer[3] = ((byte)(intendedLength & 0xFF));
    this.buffer[4] = ((byte)(2 * data.length));
    
    // Holds the caller's array lock while copying, so other code synchronizing on the same array
    // cannot change it mid-copy.
    synchronized (data) {
      for (int i = 0; i < data.length; i++) {
        this.buffer[(5 + i * 2)] = ((byte)(data[i] >> 8));
        this.buffer[(6 + i * 2)] = ((byte)(data[i] & 0xFF));
      }
    }
    
    int len = transact(slave, 16, this.buffer, 5 + 2 * data.length, this.buffer, 4);
    if (len == -1) { throw new EvaluationExpiredException();
    }
    // The reply echoes the start and quantity; only the quantity bytes and the 4-byte length are
    // checked.
    if ((this.buffer[2] != (byte)(intendedLength >> 8)) || (this.buffer[3] != (byte)(intendedLength & 0xFF)) || (len != 4)) {
      throw new InvalidReplyException();
    }
  }
  
  public synchronized void readCoils(int slave, int start, boolean[] data) throws IOException, BusProtocolException
  {
    logger.println("Read coils", slave, start, data.length);
    // Function code 1; readInputDiscretes below differs only by using function code 2.
    readBits(1, slave, start, data);
  }
  
  public synchronized void readInputDiscretes(int slave, int start, boolean[] data) throws IOException, BusProtocolException
  {
    logger.println("Read input discretes", slave, start, data.length);
    readBits(2, slave, start, data);
  }
  
  public synchronized void writeCoil(int slave, int ref, boolean value) throws IOException, BusProtocolException
  {
    // Function code 5 with a single reference, so there is no count check.
    logger.println("Write coil", slave, ref);
    if ((slave < 0) || (slave > maxSlaveAddress)) throw new IllegalArgumentException("Slave address out of range");
    if ((slaveFlags[slave] & FLAG_COUNT_FROM_ZERO) == 0) {
      ref--;
    }
    if ((ref < 0) || (ref >= 65536)) {
      throw new IllegalArgumentException("Bit address out of range");
    }
    
    this.buffer[0] = ((byte)(ref >> 8));
    this.buffer[1] = ((byte)(ref & 0xFF));
    // An on value is sent as 0xFF followed by 0x00 and an off value as two zero bytes.
    this.buffer[2] = (value ? (byte)-1 : (byte)0);
    this.buffer[3] = 0;
    
    int len = transact(slave, 5, this.buffer, 4, this.buffer, 4);
    if (len == -1) { throw new EvaluationExpiredException();
    }
    // The signed byte 0xFF promotes to -1, so comparing against -1 matches the encoded on value.
    if ((this.buffer[2] != (value ? -1 : 0)) || (this.buffer[3] != 0) || (len != 4)) {
      throw new InvalidReplyException();
    }
  }
  
  public synchronized void forceMultipleCoils(int slave, int start, boolean[] data) throws IOException, BusProtocolException
  {
    // At most 1968 bits, which pack into 246 bytes and keep the request at 5 + 246 = 251 bytes.
    int dataBytes = (data.length + 7) / 8;
    logger.println("Force multiple coils", slave, start, data.length);
    
    if ((slave < 0) || (slave > maxSlaveAddress)) throw new IllegalArgumentException("Slave address out of range");
    if ((slaveFlags[slave] & FLAG_COUNT_FROM_ZERO) == 0) {
      start--;
    }
    if ((start < 0) || (start >= 65536)) throw new IllegalArgumentException("Start reference out of range");
    if ((data.length <= 0) || (data.length > 1968)) {
      throw new IllegalArgumentException("Array length out of range");
    }
    
    this.buffer[0] = ((byte)(start >> 8));
    this.buffer[1] = ((byte)(start & 0xFF));
    this.buffer[2] = ((byte)(data.length >> 8));
    this.buffer[3] = ((byte)(data.length & 0xFF));
    this.buffer[4] = ((byte)dataBytes);
    
    // Each output byte is cleared when its first bit is reached, so stale bits from an earlier
    // transaction do not remain in a partly filled last byte.
    synchronized (data) {
      int bytePos = 4;
      int bitPos = 0;
      for (int i = 0; i < data.length; i++) {
        bitPos = i % 8;
        if (bitPos == 0) {
          bytePos++;
          this.buffer[bytePos] = 0;
        }
        if (data[i]) this.buffer[bytePos] = ((byte)(this.buffer[bytePos] | 1 << bitPos));
      }
    }
    
    // Function code 15; the reply is checked only for the echoed quantity and a 4-byte length.
    int len = transact(slave, 15, this.buffer, 5 + dataBytes, this.buffer, 4);
    if (len == -1) { throw new EvaluationExpiredException();
    }
    if ((this.buffer[2] != (byte)(data.length >> 8)) || (this.buffer[3] != (byte)(data.length & 0xFF)) || (len != 4)) {
      throw new InvalidReplyException();
    }
  }
  
  public synchronized void readMultipleRegisters(int slave, int start, short[] data) throws IOException, BusProtocolException
  {
    logger.println("Read multiple registers (short)", slave, start, data.length);
    readRegisters(3, slave, start, data, data.length);
  }
  
  /**
   * Each value takes two registers, so regs holds 2 * n shorts. With FLAG_SINGLE_REG_32BIT set the
   * quantity field asks for n instead, yet the reply must still carry 4 bytes per value. For
   * example, 3 values give 6 shorts, a quantity of 6 or 3, and a 13-byte reply either way.
   */
  public synchronized void readMultipleRegisters(int slave, int start, int[] data) throws IOException, BusProtocolException {
    // slaveFlags is indexed here before readRegisters checks the address range.
    short[] regs = new short[2 * data.length];
    int intendedLen = regs.length;
    
    logger.println("Read multiple registers (int)", slave, start);
    if ((slaveFlags[slave] & FLAG_SINGLE_REG_32BIT) != 0) {
      intendedLen = data.length;
    }
    readRegisters(3, slave, start, regs, intendedLen);
    // With FLAG_BIG_ENDIAN_INTS set, register pairs go through the big-endian converter, otherwise
    // through the little-endian one.
    if ((slaveFlags[slave] & FLAG_BIG_ENDIAN_INTS) != 0) {
      straightConverter.shortsToInts(regs, data);
    } else {
      swappedConverter.shortsToInts(regs, data);
    }
  }
  
  /**
   * Same packing and quantity rule as the int version, but the converter is chosen by
   * FLAG_SWAPPED_FLOATS.
   */
  public synchronized void readMultipleRegisters(int slave, int start, float[] data) throws IOException, BusProtocolException {
    short[] regs = new short[2 * data.length];
    int intendedLen = regs.length;
    
    logger.println("Read multiple registers (float)", slave, start);
    if ((slaveFlags[slave] & FLAG_SINGLE_REG_32BIT) != 0) {
      intendedLen = data.length;
    }
    readRegisters(3, slave, start, regs, intendedLen);
    // Floats follow their own flag, separately from the int setting.
    if ((slaveFlags[slave] & FLAG_SWAPPED_FLOATS) != 0) {
      // A set FLAG_SWAPPED_FLOATS selects the big-endian converter and a clear one the
      // little-endian converter.
      straightConverter.shortsToFloats(regs, data);
    } else {
      swappedConverter.shortsToFloats(regs, data);
    }
  }
  
  /**
   * Function code 4 in place of 3; the int and float overloads below follow the same quantity and
   * converter rules as the readMultipleRegisters versions.
   */
  public synchronized void readInputRegisters(int slave, int start, short[] data) throws IOException, BusProtocolException
  {
    logger.println("Read input registers (short)", slave, start);
    readRegisters(4, slave, start, data, data.length);
  }
  
  public synchronized void readInputRegisters(int slave, int start, int[] data) throws IOException, BusProtocolException {
    short[] regs = new short[2 * data.length];
    int intendedLen = regs.length;
    
    logger.println("Read input registers (int)", slave, start);
    if ((slaveFlags[slave] & FLAG_SINGLE_REG_32BIT) != 0) {
      intendedLen = data.length;
    }
    readRegisters(4, slave, start, regs, intendedLen);
    if ((slaveFlags[slave] & FLAG_BIG_ENDIAN_INTS) != 0) {
      straightConverter.shortsToInts(regs, data);
    } else {
      swappedConverter.shortsToInts(regs, data);
    }
  }
  
  public synchronized void readInputRegisters(int slave, int start, float[] data) throws IOException, BusProtocolException {
    short[] regs = new short[2 * data.length];
    int intendedLen = regs.length;
    
    logger.println("Read input registers (float)", slave, start);
    if ((slaveFlags[slave] & FLAG_SINGLE_REG_32BIT) != 0) {
      intendedLen = data.length;
    }
    readRegisters(4, slave, start, regs, intendedLen);
    if ((slaveFlags[slave] & FLAG_SWAPPED_FLOATS) != 0) {
      straightConverter.shortsToFloats(regs, data);
    } else {
      swappedConverter.shortsToFloats(regs, data);
    }
  }
  
  /**
   * Function code 6; the reply must echo the value bytes and be 4 bytes long.
   */
  public synchronized void writeSingleRegister(int slave, int ref, short value) throws IOException, BusProtocolException
  {
    logger.println("Write single register", slave, ref);
    if ((slave < 0) || (slave > maxSlaveAddress)) throw new IllegalArgumentException("Slave address out of range");
    if ((slaveFlags[slave] & FLAG_COUNT_FROM_ZERO) == 0) {
      ref--;
    }
    if ((ref < 0) || (ref >= 65536)) {
      throw new IllegalArgumentException("Register address out of range");
    }
    
    this.buffer[0] = ((byte)(ref >> 8));
    this.buffer[1] = ((byte)(ref & 0xFF));
    this.buffer[2] = ((byte)(value >> 8));
    this.buffer[3] = ((byte)(value & 0xFF));
    
    int len = transact(slave, 6, this.buffer, 4, this.buffer, 4);
    if (len == -1) { throw new EvaluationExpiredException();
    }
    // Only the echoed value is compared, not the echoed reference.
    if ((this.buffer[2] != (byte)(value >> 8)) || (this.buffer[3] != (byte)(value & 0xFF)) || (len != 4)) {
      throw new InvalidReplyException();
    }
  }
  
  public synchronized void writeMultipleRegisters(int slave, int start, short[] data) throws IOException, BusProtocolException
  {
    logger.println("Write multiple registers(short)", slave, start, data.length);
    writeRegisters(slave, start, data, data.length);
  }
  
  /**
   * Values are split into register pairs before the write, with twice as many registers as values,
   * and writeRegisters sends data.length or 2 * data.length as quantity depending on
   * FLAG_SINGLE_REG_32BIT.
   */
  public synchronized void writeMultipleRegisters(int slave, int start, int[] data) throws IOException, BusProtocolException {
    short[] regs = new short[2 * data.length];
    int intendedLen = regs.length;
    
    logger.println("Write multiple registers (int)", slave, start);
    if ((slaveFlags[slave] & FLAG_SINGLE_REG_32BIT) != 0) {
      intendedLen = data.length;
    }
    if ((slaveFlags[slave] & FLAG_BIG_ENDIAN_INTS) != 0) {
      straightConverter.intsToShorts(data, regs);
    } else {
      swappedConverter.intsToShorts(data, regs);
    }
    writeRegisters(slave, start, regs, intendedLen);
  }
  
  public synchronized void writeMultipleRegisters(int slave, int start, float[] data) throws IOException, BusProtocolException {
    short[] regs = new short[2 * data.length];
    int intendedLen = regs.length;
    
    logger.println("Write multiple registers (float)", slave, start);
    if ((slaveFlags[slave] & FLAG_SINGLE_REG_32BIT) != 0) {
      intendedLen = data.length;
    }
    // As in the float reads, a set FLAG_SWAPPED_FLOATS picks the big-endian converter.
    if ((slaveFlags[slave] & FLAG_SWAPPED_FLOATS) != 0) {
      straightConverter.floatsToShorts(data, regs);
    } else {
      swappedConverter.floatsToShorts(data, regs);
    }
    writeRegisters(slave, start, regs, intendedLen);
  }
  
  /**
   * Function code 22 sends the reference, the AND mask and the OR mask, and the reply must echo
   * all six bytes.
   */
  public synchronized void maskWriteRegister(int slave, int ref, short andMask, short orMask) throws IOException, BusProtocolException
  {
    logger.println("Mask write register", slave, ref, andMask, orMask);
    if ((slave < 0) || (slave > maxSlaveAddress)) throw new IllegalArgumentException("Slave address out of range");
    if ((slaveFlags[slave] & FLAG_COUNT_FROM_ZERO) == 0) {
      ref--;
    }
    if ((ref < 0) || (ref >= 65536)) {
      throw new IllegalArgumentException("Register address out of range");
    }
    
    this.buffer[0] = ((byte)(ref >> 8));
    this.buffer[1] = ((byte)(ref & 0xFF));
    this.buffer[2] = ((byte)(andMask >> 8));
    this.buffer[3] = ((byte)(andMask & 0xFF));
    this.buffer[4] = ((byte)(orMask >> 8));
    this.buffer[5] = ((byte)(orMask & 0xFF));
    
    int len = transact(slave, 22, this.buffer, 6, this.buffer, 6);
    if (len == -1) { throw new EvaluationExpiredException();
    }
    if ((this.buffer[0] != (byte)(ref >> 8)) || (this.buffer[1] != (byte)(ref & 0xFF)) || (this.buffer[2] != (byte)(andMask >> 8)) || (this.buffer[3] != (byte)(andMask & 0xFF)) || (this.buffer[4] != (byte)(orMask >> 8)) || (this.buffer[5] != (byte)(orMask & 0xFF)) || (len != 6))
    {
      throw new InvalidReplyException();
    }
  }
  
  /**
   * Function code 23 writes and reads in one transaction; both references are adjusted together by
   * the slave's numbering flag.
   */
  public synchronized void readWriteRegisters(int slave, int readRef, short[] readData, int writeRef, short[] writeData) throws IOException, BusProtocolException
  {
    logger.println("Read write registers", slave, readRef, writeRef);
    if ((slave <= 0) || (slave > maxSlaveAddress)) throw new IllegalArgumentException("Slave address out of range");
    if ((slaveFlags[slave] & FLAG_COUNT_FROM_ZERO) == 0) {
      readRef--;
      writeRef--;
    }
    if ((readRef < 0) || (readRef >= 65536)) {
      throw new IllegalArgumentException("Read reference out of range");
    }
    if ((readData.length <= 0) || (readData.length > 125)) {
      throw new IllegalArgumentException("Array length out of range");
    }
    if ((writeRef < 0) || (writeRef >= 65536)) {
      throw new IllegalArgumentException("Write reference out of range");
    }
    // At most 121 written registers keeps the request at 9 + 242 = 251 bytes, and at most 125 read
    // registers keeps the reply at 1 + 250 = 251.
    if ((writeData.length <= 0) || (writeData.length > 121)) {
      throw new IllegalArgumentException("Array length out of range");
    }
    

    // Request layout is read start, read quantity, write start, write quantity, byte count and
    // then the write data, all 16-bit fields high byte first.
    this.buffer[0] = ((byte)(readRef >> 8));
    this.buffer[1] = ((byte)(readRef & 0xFF));
    this.buffer[2] = ((byte)(readData.length >> 8));
    this.buffer[3] = ((byte)(readData.length & 0xFF));
    this.buffer[4] = ((byte)(writeRef >> 8));
    this.buffer[5] = ((byte)(writeRef & 0xFF));
    this.buffer[6] = ((byte)(writeData.length >> 8));
    this.buffer[7] = ((byte)(writeData.length & 0xFF));
    this.buffer[8] = ((byte)(2 * writeData.length));
    
    synchronized (writeData) {
      for (int i = 0; i < writeData.length; i++) {
        this.buffer[(9 + i * 2)] = ((byte)(writeData[i] >> 8));
        this.buffer[(10 + i * 2)] = ((byte)(writeData[i] & 0xFF));
      }
    }
    // The reply overwrites the request in the shared buffer, so the reply is decoded only after
    // the write data has been sent.
    int len = transact(slave, 23, this.buffer, 9 + 2 * writeData.length, this.buffer, 1 + 2 * readData.length);
    
    if (len == -1) { throw new EvaluationExpiredException();
    }
    if ((this.buffer[0] != (byte)(2 * readData.length)) || (len != 1 + 2 * readData.length)) {
      throw new InvalidReplyException();
    }
    
    synchronized (readData) {
      for (int i = 0; i < readData.length; i++) {
        readData[i] = ((short)((this.buffer[(1 + i * 2)] << 8) + (this.buffer[(2 + i * 2)] & 0xFF)));
      }
    }
  }
  
  /**
   * Function code 7 sends no request bytes and returns the single reply byte unchanged.
   */
  public synchronized byte readExceptionStatus(int slave) throws IOException, BusProtocolException
  {
    logger.println("Read exception status", slave);
    if ((slave <= 0) || (slave > maxSlaveAddress)) throw new IllegalArgumentException("Slave address out of range");
    int len = transact(slave, 7, this.buffer, 0, this.buffer, 1);
    if (len == -1) throw new EvaluationExpiredException();
    if (len != 1) throw new InvalidReplyException();
    return this.buffer[0];
  }
  
  /**
   * Function code 100 with channel 1 to 10, interval 1 to 60 and up to 125 history values decoded
   * like registers.
   */
  public synchronized void readHistoryLog(int slave, int channel, int interval, short[] history) throws IOException, BusProtocolException
  {
    logger.println("Read history log", slave, channel, interval);
    if ((slave <= 0) || (slave > maxSlaveAddress)) throw new IllegalArgumentException("Slave address out of range");
    if ((channel < 1) || (channel > 10)) { throw new IllegalArgumentException("Channel # out of range");
    }
    if ((interval < 1) || (interval > 60)) { throw new IllegalArgumentException("Resolution out of range");
    }
    if ((history.length <= 0) || (history.length > 125)) {
      throw new IllegalArgumentException("Array length out of range");
    }
    

    // The interval takes two bytes, but the count and channel take one byte each; their range
    // checks keep both below 256.
    this.buffer[0] = ((byte)(interval >> 8));
    this.buffer[1] = ((byte)(interval & 0xFF));
    this.buffer[2] = ((byte)(history.length & 0xFF));
    this.buffer[3] = ((byte)(channel & 0xFF));
    int len = transact(slave, 100, this.buffer, 4, this.buffer, 1 + 2 * history.length);
    if (len == -1) { throw new EvaluationExpiredException();
    }
    if ((this.buffer[0] != (byte)(2 * history.length)) || (len != 1 + 2 * history.length)) {
      throw new InvalidReplyException();
    }
    
    synchronized (history) {
      for (int i = 0; i < history.length; i++) {
        history[i] = ((short)((this.buffer[(1 + i * 2)] << 8) + (this.buffer[(2 + i * 2)] & 0xFF)));
      }
    }
  }
  
  /**
   * Rejects values outside 0 to 100000 before checkReady, and the field stays unchanged if either
   * check throws; setPollDelay and setRetryCnt follow the same order.
   */
  public synchronized void setTimeout(int t) {
    logger.println("Set timeout", t);
    if ((t < 0) || (t > 100000)) { throw new IllegalArgumentException("Invalid time-out");
    }
    checkReady();
    timeout = t;
  }
  
  public int getTimeout() { return timeout; }
  
  public synchronized void setPollDelay(int d)
  {
    logger.println("Set poll delay", d);
    if ((d < 0) || (d > 100000)) { throw new IllegalArgumentException("Invalid poll delay");
    }
    checkReady();
    pollDelay = d;
  }
  
  public int getPollDelay() { return pollDelay; }
  
  /**
   * Retry count is limited to 0 through 10.
   */
  public synchronized void setRetryCnt(int n) {
    logger.println("Set retry count", n);
    if ((n < 0) || (n > 10)) { throw new IllegalArgumentException("Invalid retry count");
    }
    checkReady();
    retryCount = n;
  }
  
  public int getRetryCnt() { return retryCount; }
  

  /**
   * When counters is null the counters read as 0 and the reset methods do nothing.
   */
  public synchronized long getTotalCounter()
  {
    if (counters == null) return 0L;
    return counters.getTotalCounter();
  }
  
  public synchronized void resetTotalCounter() {
    if (counters == null) return;
    counters.resetTotalCounter();
  }
  
  public synchronized long getSuccessCounter() {
    if (counters == null) return 0L;
    return counters.getSuccessCounter();
  }
  
  public synchronized void resetSuccessCounter() {
    if (counters == null) return;
    counters.resetSuccessCounter();
  }
  
  public abstract boolean isOpen();
  
  /**
   * Walks every address from 0 to maxSlaveAddress; each per-slave call takes the lock separately,
   * so the loop as a whole is not one atomic step.
   */
  public void configureStandard32BitMode()
  {
    for (int i = 0; i < slaveFlags.length; i++) configureStandard32BitMode(i);
  }
  
  public void configureSingleReg32BitMode() {
    for (int i = 0; i < slaveFlags.length; i++) configureSingleReg32BitMode(i);
  }
  
  public void configureCountFromOne() {
    for (int i = 0; i < slaveFlags.length; i++) configureCountFromOne(i);
  }
  
  public void configureCountFromZero() {
    for (int i = 0; i < slaveFlags.length; i++) configureCountFromZero(i);
  }
  
  public void configureLittleEndianInts() {
    for (int i = 0; i < slaveFlags.length; i++) configureLittleEndianInts(i);
  }
  
  public void configureBigEndianInts() {
    for (int i = 0; i < slaveFlags.length; i++) configureBigEndianInts(i);
  }
  
  public void configureLittleEndianFloats() {
    for (int i = 0; i < slaveFlags.length; i++) configureLittleEndianFloats(i);
  }
  
  public void configureSwappedFloats() {
    for (int i = 0; i < slaveFlags.length; i++) configureSwappedFloats(i);
  }
  
  /**
   * Clears FLAG_SINGLE_REG_32BIT, so 32-bit transfers put two registers per value in the quantity
   * field; address 0 is accepted here.
   */
  public synchronized void configureStandard32BitMode(int slave)
  {
    if ((slave >= 0) && (slave <= maxSlaveAddress)) {
      slaveFlags[slave] &= ~FLAG_SINGLE_REG_32BIT;
      return;
    }
    throw new IllegalArgumentException("Slave address out of range");
  }
  
  /**
   * Sets FLAG_SINGLE_REG_32BIT, so the quantity field carries one per value, e.g. 3 floats ask for
   * 3 registers while still expecting 12 data bytes.
   */
  public synchronized void configureSingleReg32BitMode(int slave) {
    if ((slave >= 0) && (slave <= maxSlaveAddress)) {
      slaveFlags[slave] |= FLAG_SINGLE_REG_32BIT;
      return;
    }
    throw new IllegalArgumentException("Slave address out of range");
  }
  
  /**
   * With FLAG_COUNT_FROM_ZERO clear, each operation subtracts one from the reference it is given,
   * so reference 1 goes on the wire as 0.
   */
  public synchronized void configureCountFromOne(int slave) {
    if ((slave >= 0) && (slave <= maxSlaveAddress)) {
      slaveFlags[slave] &= ~FLAG_COUNT_FROM_ZERO;
      return;
    }
    throw new IllegalArgumentException("Slave address out of range");
  }
  
  /**
   * With FLAG_COUNT_FROM_ZERO set, references go on the wire unchanged and a reference of 0 is
   * accepted.
   */
  public synchronized void configureCountFromZero(int slave) {
    if ((slave >= 0) && (slave <= maxSlaveAddress)) {
      slaveFlags[slave] |= FLAG_COUNT_FROM_ZERO;
      return;
    }
    throw new IllegalArgumentException("Slave address out of range");
  }
  
  /**
   * Clears FLAG_BIG_ENDIAN_INTS, so int reads and writes use the little-endian converter.
   */
  public synchronized void configureLittleEndianInts(int slave) {
    // This method and the three below perform no range check of their own, so an address outside
    // the array makes the indexing throw ArrayIndexOutOfBoundsException.
    slaveFlags[slave] &= ~FLAG_BIG_ENDIAN_INTS;
  }
  
  /**
   * With FLAG_BIG_ENDIAN_INTS set, int reads and writes use the big-endian converter.
   */
  public synchronized void configureBigEndianInts(int slave) {
    slaveFlags[slave] |= FLAG_BIG_ENDIAN_INTS;
  }
  
  public synchronized void configureLittleEndianFloats(int slave) {
    slaveFlags[slave] &= ~FLAG_SWAPPED_FLOATS;
  }
  
  /**
   * Setting FLAG_SWAPPED_FLOATS makes float reads and writes use the big-endian converter.
   */
  public synchronized void configureSwappedFloats(int slave) {
    slaveFlags[slave] |= FLAG_SWAPPED_FLOATS;
  }
  
  public abstract void closeProtocol()
    throws IOException;
  
  // Sends a request and receives the reply; returns the reply length, or -1 when the evaluation period is over
  abstract int transact(int slave, int function, byte[] request, int requestLen, byte[] reply, int replyLen)
    throws IOException, BusProtocolException;
  
  /**
   * Declared to throw IllegalStateException; it is not called anywhere in this class.
   */
  abstract void checkConnected()
    throws IllegalStateException;
  
  /**
   * Called by the timeout, poll delay and retry setters after their range checks and before the
   * assignment, so an exception here leaves the setting unchanged.
   */
  abstract void checkReady()
    throws IllegalStateException;
}
