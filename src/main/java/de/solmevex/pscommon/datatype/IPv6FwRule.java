/*
 * Holds one IPv6 firewall rule: an address trimmed by PSController.ipv6Trim and a prefix length,
 * together with FwRule's maintenance and data flags. The validity checks mirror the IPv4 rule:
 * they look only at the flags and the address, never at the prefix.
 */
package de.solmevex.pscommon.datatype;

public class IPv6FwRule extends FwRule
{
    private final String ipv6_addr;
    private final int ipv6_prefix;
    
    public IPv6FwRule()
    {
        super();
        this.ipv6_addr = null;
        this.ipv6_prefix = -1;
    }
    
    public IPv6FwRule(String ipv6_addr, String ipv6_prefix, boolean enableMaint, boolean enableData)
    {
        super(enableMaint, enableData);
        
        // A null or non-numeric prefix string, such as "abc", leaves the prefix at -1, while "64"
        // gives 64; no range check is made.
        int prefix = -1;
        this.ipv6_addr = PSController.ipv6Trim(ipv6_addr);
        if (ipv6_prefix != null)
        {
        	try { prefix = Integer.parseInt(ipv6_prefix); }
            catch (NumberFormatException e) {}
        }
        this.ipv6_prefix = prefix;
    }

    public String getIpv6Addr()
    {
        return ipv6_addr;
    }

    public int getIpv6Prefix()
    {
        return ipv6_prefix;
    }


    public boolean isValid()
    {
        if (enableMaint || enableData)
        {
            if (!ipv6_addr.equals(""))
            {
                return true;
            }
        }
        
        return false;
    }


    protected boolean fwMaintRuleValid()
    {
        if (enableMaint && !ipv6_addr.equals(""))
        {
            return true;
        }
        return false;
    }

}
