/*
 * Records a switch from one unit system to another. When another units event follows, merge
 * replaces both with a single event that runs from this event's old system to the next event's new
 * system; for example A→B followed by B→C becomes A→C. A following event of any other type is kept
 * alongside. toString calls getSystemName on both systems, so neither may be null.
 */
package eltabex.legacy_2006_2.events;

import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.melvotra.gui.ADomainEvent;
import eltabex.legacy_2006_2.melvotra.gui.IDomainEvent;

public class UnitsDomainEvent extends ADomainEvent
{
    private UnitSystem d_oldUnitSystem;
    private UnitSystem d_newUnitSystem;
    
    
    public UnitsDomainEvent( UnitSystem oldUnit, UnitSystem newUnit )
    {
        d_oldUnitSystem = oldUnit;
        d_newUnitSystem = newUnit;
    }
    
    
    public UnitSystem getNewUnits()
    {
        return d_newUnitSystem;
    }
    
    
    public UnitSystem getOldUnits()
    {
        return d_oldUnitSystem;
    }
    
    
    public MergeResult merge( IDomainEvent nextEvent )
    {
        if( nextEvent instanceof UnitsDomainEvent )
        {
            UnitsDomainEvent ude = ( UnitsDomainEvent ) nextEvent;
            return MergeResult.replaceBoth( new UnitsDomainEvent( d_oldUnitSystem, ude.getNewUnits() ) );
        }
        else
        {
            return MergeResult.keepBoth();
        }
    }
    
    
    public String toString()
    {
        return "UnitsDomainEvent: unit system changed from " + d_oldUnitSystem.getSystemName() + " to " + d_newUnitSystem.getSystemName(); 
    }
}
