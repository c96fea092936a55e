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
	protected void readRegisters(int unitId, int refOffset, int nrRefs, short actRefs[], int l) throws 
    IOException, BusProtocolException
	{
		// Sized for the reply: 2 header bytes plus 2 per register. The length check below ensures
		// room for the 4-byte request.
		byte[] txbuf = new byte[2 + actRefs.length * 2];
		int actNrRefs;
			
		// Addresses below 248 go to the base class unchanged.
		if (refOffset < 0xF8)
		{
			super.readRegisters(unitId, refOffset, nrRefs, actRefs, l);
			return;
		}
		
		// 248 to 2295 inclusive; refOffset also indexes slaveFlags.
		if (refOffset >= 0xF8 && refOffset <= 2295)
		{
			// ELAM address range
		    if ( (slaveFlags[refOffset] & 1) == 0 )
		    {
		        nrRefs--;							// decrement by one if flag bit 0 is clear
		    }
		    
		    if (nrRefs < 0 || nrRefs >= 0x10000 )
		    {
		        throw new IllegalArgumentException("Start reference out of range");
		    }
		    
			if (actRefs.length <= 0 || actRefs.length > 2500)
			{
				throw new IllegalArgumentException("Array length out of range");
			}

			txbuf[0] = (byte) (nrRefs >> 8);   // payload data has start address of possibly truncated range
			txbuf[1] = (byte) (nrRefs & 0xff);
			txbuf[2] = (byte) (l >> 8);		    // number of 16-bit words requested
			txbuf[3] = (byte) (l & 0xff);
			actNrRefs = transact(refOffset, unitId, txbuf, 4, txbuf, 2+actRefs.length*2); // reply has no start address
            
            // A result of -1 is reported as expired evaluation.
            if (actNrRefs == -1)
            {
                throw new EvaluationExpiredException();
            }

			// The first two reply bytes must equal the byte count, e.g. 3 registers give 6 and an
			// 8-byte reply.
			if ( (txbuf[0] << 8) + (txbuf[1] & 0xff) == actRefs.length * 2 && actNrRefs == 2+actRefs.length*2)
			{
			    // Locks the caller's array so code locking on it sees no half-filled result.
			    synchronized(actRefs)
			    {
			        for(int i = 0; i < actRefs.length; i++)
			        {
			            // Big-endian pairs; the low byte is masked to stop sign extension.
			            actRefs[i] = (short) ((txbuf[2 + i*2] << 8) + (txbuf[3 + i*2] & 0xff));
			        }
			    }
				return;
			}
			throw new InvalidReplyException();
		}
		
		throw new IllegalArgumentException("ELAM address out of range");
	}
}
