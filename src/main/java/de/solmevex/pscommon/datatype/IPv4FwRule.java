/*
 * Holds one IPv4 firewall rule: an address and a netmask, both passed through
 * PSController.ipv4Trim, plus the maintenance and data flags kept in FwRule. isValid accepts the
 * rule when either flag is set and the address is non-empty. fwMaintRuleValid is what
 * FwRule.fwMaintValid asks of each rule in an array.
 */
package de.solmevex.pscommon.datatype;

public class IPv4FwRule extends FwRule
{
    private final String ipv4_addr;
    private final String ipv4_netmask;

    
    /**
     * Both flags are false here, so isValid and fwMaintRuleValid return false before the null
     * address is read.
     */
    public IPv4FwRule()
    {
        super();
        this.ipv4_addr = null;
        this.ipv4_netmask = null;
    }
    
    public IPv4FwRule(String ipv4_addr, String ipv4_netmask, boolean enableMaint, boolean enableData)
    {
        super(enableMaint, enableData);
        
        this.ipv4_addr = PSController.ipv4Trim(ipv4_addr);
        this.ipv4_netmask = PSController.ipv4Trim(ipv4_netmask);
    }

    public String getIpv4Addr()
    {
        return ipv4_addr;
    }

    public String getIpv4Netmask()
    {
        return ipv4_netmask;
    }

    
    public boolean isValid()
    {
        if (enableMaint || enableData)
        {
            if (!ipv4_addr.equals(""))
            {
                return true;
            }
        }
        
        return false;
    }

    
    protected boolean fwMaintRuleValid()
    {
        if (enableMaint && !ipv4_addr.equals(""))
        {
            return true;
        }
        return false;
    }


}
