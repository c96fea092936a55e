package com.obdavan.fieldtalk;

import java.io.IOException;

/**
 * Class on top of the basic {@link MbusRtuMasterProtocol} class for ELAM
 * devices. Addresses from 248 up to 2295 are handled by this class,
 * lower addresses by the base class.
 * 
 * @see MbusRtuMasterProtocol
 *
 */
public class MbusElamMasterProtocol extends MbusRtuMasterProtocol {
	private static final int ELAM_MAX_ADDRESS = 2295;
	
	/** Construct a MbusElamMasterProtocol object.
	* 
	*/
	public MbusElamMasterProtocol()
	{
		super(ELAM_MAX_ADDRESS);
	}

	@Override
	protected void readRegisters(int function, int slave, int start, short data[], int intendedLength) throws 
    IOException, BusProtocolException
	{
		// Sized for the reply: 2 header bytes plus 2 per register. The length check below ensures
		// room for the 4-byte request.
		byte[] frame = new byte[2 + data.length * 2];
		int len;
			
		// Addresses below 248 go to the base class unchanged.
		if (slave < 0xF8)
		{
			super.readRegisters(function, slave, start, data, intendedLength);
			return;
		}
		
		// 248 to 2295 inclusive; slave also indexes slaveFlags.
		if (slave >= 0xF8 && slave <= ELAM_MAX_ADDRESS)
		{
			// ELAM address range
		    if ( (slaveFlags[slave] & FLAG_COUNT_FROM_ZERO) == 0 )
		    {
		        start--;							// decrement by one unless counting from zero
		    }
		    
		    if (start < 0 || start >= 0x10000 )
		    {
		        throw new IllegalArgumentException("Start reference out of range");
		    }
		    
			if (data.length <= 0 || data.length > 2500)
			{
				throw new IllegalArgumentException("Array length out of range");
			}

			frame[0] = (byte) (start >> 8);   // payload data has start address of possibly truncated range
			frame[1] = (byte) (start & 0xff);
			frame[2] = (byte) (intendedLength >> 8);		    // number of 16-bit words requested
			frame[3] = (byte) (intendedLength & 0xff);
			len = transact(slave, function, frame, 4, frame, 2+data.length*2); // reply has no start address
            
            // A result of -1 is reported as expired evaluation.
            if (len == -1)
            {
                throw new EvaluationExpiredException();
            }

			// The first two reply bytes must equal the byte count, e.g. 3 registers give 6 and an
			// 8-byte reply.
			if ( (frame[0] << 8) + (frame[1] & 0xff) == data.length * 2 && len == 2+data.length*2)
			{
			    // Locks the caller's array so code locking on it sees no half-filled result.
			    synchronized(data)
			    {
			        for(int i = 0; i < data.length; i++)
			        {
			            // Big-endian pairs; the low byte is masked to stop sign extension.
			            data[i] = (short) ((frame[2 + i*2] << 8) + (frame[3 + i*2] & 0xff));
			        }
			    }
				return;
			}
			throw new InvalidReplyException();
		}
		
		throw new IllegalArgumentException("ELAM address out of range");
	}
}
