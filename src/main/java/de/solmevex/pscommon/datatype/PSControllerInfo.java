package de.solmevex.pscommon.datatype;

import java.util.Vector;

/**
 * save data from the controller:<br>
 * <li>serial-number</li>
 * <li>address(-es) for LAN/WLAN</li>
 * <li>controller infos</li>
 *
 */
public class PSControllerInfo
{
	public final String serial;
	public final Vector <String> addrs;
	private PSController controller = null;
	
	/**
	 * addrs is kept as the caller's vector, not a copy.
	 */
	public PSControllerInfo(String serial, Vector <String> addrs)
	{
		this.serial = serial;
		this.addrs = addrs;
	}
	
	/**
	 * The copy shares the addrs vector and the controller reference with the original.
	 */
	public PSControllerInfo(PSControllerInfo other)
	{
		this(other.serial, other.addrs);
		controller = other.controller;
	}
	
	/**
	 * store controller infos for specific serial-number
	 */
	public void setController(PSController controller, boolean ignoreSerial)
	{
		// Replaces only when the serial check passes or is skipped, and the slot is empty or holds
		// broadcast data. Data not flagged as broadcast is never overwritten. Without
		// ignoreSerial, controller must not be null.
		if (    (   ignoreSerial
				 || (   serial != null
				     && serial.equals(controller.getSerial())
				    )
				) // serial check skipped or serial-number matches
			 && (   !hasController()   // no data or use data from broadcast
			     || fromBroadcast()
			    )
		   )
		{
			this.controller = controller;
		}
	}
	
	/**
	 * get the controller infos
	 */
	public PSController getController()
	{
		return controller;
	}
	
	/**
	 * has controller infos 
	 * @return true if 'controller' is not 'null'
	 */
	public boolean hasController()
	{
		if (controller != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * controller received by broadcast msg
	 */
	public boolean fromBroadcast()
	{
		if (controller != null && controller.fromBcast())
		{
			return true;
		}
		return false;
	}
}
