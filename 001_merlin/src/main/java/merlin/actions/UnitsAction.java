/*
 * Provides toggle actions for the SI and English unit systems that switch the unit system of the
 * Merlin data and save the choice as a preference. Selecting one runs work, which sets the data's
 * unit system. A static observer registered at class load watches MerlinData for unit-system
 * changes from any source and marks the matching action selected. A single-permit semaphore shared
 * by both paths keeps each from acting while the other holds it.
 */
package merlin.actions;

import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class UnitsAction extends AMerlinBoolAction
{
  public static final Icon ICON_EN = UIHook.loadIcon("merlin/icons/en16.png");
  public static final Icon ICON_SI = UIHook.loadIcon("merlin/icons/si16.png");

  public static final UnitsAction SI_ACTION    = new UnitsAction(SIUS.getInstance(), Intl.__("SI"), ICON_SI);
  public static final UnitsAction ENGLISH_ACTION = new UnitsAction(EnglishUS.getInstance(), Intl.__("English"), ICON_EN);

  /**
   * Non-blocking guard: while the observer holds it, stateChanged skips super.stateChanged; while
   * stateChanged holds it, the observer ignores unit-system events.
   */
  private static Semaphore d_lock = new Semaphore(1);

  public UnitsAction(UnitSystem unitSys, String val, Icon icon)
  {
    // Starts selected only if it matches the data's current unit system.
    super(true, val, MerlinApp.getApp().getData().getUnitSystem() == unitSys, icon);
    this.putValue(SHORT_DESCRIPTION, String.format(Intl.__("Show values in %s units"), unitSys.getSystemName()));
    d_unitSys = unitSys;
  }

  @Override
  protected void stateChanged()
  {
    if(!d_lock.tryAcquire())
      return;

    super.stateChanged();

    d_lock.release();
  }

  @Override
  protected void work(MerlinData mdata, boolean selected)
  {
    // Deselection does nothing; the newly selected action does the switching.
    if(selected)
    {
      MerlinApp.getApp().getData().setUnitSystem(d_unitSys);
      MerlinApp.getApp().setPreference("KEY_UNITSYSTEM_PROP", d_unitSys.getSystemName());
    }
  }

  private final static IEventObserver s_actionUpdator = new IEventObserver()
  {
    @SuppressWarnings("unchecked")
    public void update(Events evts)
    {
      for(EventChannel channel : (Set<EventChannel>)(Set)evts.getAffectedChannels(MerlinData.class))
      {
        if(channel.hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED))
        {
          if(!d_lock.tryAcquire())
            break;

          // Any system other than SI selects the English action.
          if(MerlinApp.getApp().getUnitSystem() == SIUS.getInstance())
            SI_ACTION.setSelected(true);
          else
            ENGLISH_ACTION.setSelected(true);

          d_lock.release();

          break;
        }
      }
    }
  };

  /**
   * Runs on first use of the class, so MerlinApp and its data must exist by then.
   */
  static
  {
    MerlinApp.getApp().getData().getEvents().addObserver(s_actionUpdator);
  }

  public UnitSystem d_unitSys;
}
