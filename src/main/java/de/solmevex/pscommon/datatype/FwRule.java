package de.solmevex.pscommon.datatype;

/**
 * Class to hold one firewall rule with a network address and a flag if the PS maintenance protocol is allowed
 * and a flag if the PS data protocol is allowed
 */
public abstract class FwRule 
{
    /** Number of firewall-rules the PS supports. */
    public final static int FW_MAX_RULES = 6;

    /**
     * Both flags are fixed at construction; the no-argument constructor disables both protocols.
     */
    protected final boolean enableMaint;
    protected final boolean enableData;

    public FwRule()
    {
        enableMaint = false;
        enableData = false;
    }
    
    public FwRule(boolean enableMaint, boolean enableData)
    {
        this.enableMaint = enableMaint;
        this.enableData = enableData;
    }


    /**
     * True if at least one non-null rule admits the maintenance protocol. A null array, an empty
     * array or one holding only nulls gives false.
     */
    public static boolean fwMaintValid(FwRule[] fwRules)
    {
        boolean rv = false;
        if (fwRules != null)
        {
            for (int i=0; i<fwRules.length; i++)
            {
                if (fwRules[i] != null)
                {
                    rv = rv || fwRules[i].fwMaintRuleValid();
                }
            }
        }
        return rv;
    }
    
    
    public boolean isMaintEnabled()
    {
        return enableMaint;
    }
    
    public boolean isDataEnabled()
    {
        return enableData;
    }
    
    
    /**
     * Each subclass decides whether its own rule grants maintenance access.
     */
    protected abstract boolean fwMaintRuleValid();


}
