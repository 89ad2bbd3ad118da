package eltabex.gui.controls;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JSeparator;
import javax.swing.text.JTextComponent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.gui.comboboxes.PyroComboBox;

import melvotra.gui.GridBagUtil;
import melvotra.gui.Modifiable;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.util.AOneTimeTask;
import melvotra.util.Task;

/**
 *
 * helper class for asking the user to pick a control for an object.
 */

public class ControlSelPnl
{

	/**
	 * Sentinel compared by identity in ControlComboBox.setSelectedItem; picking it opens the
	 * new-control dialogs and is never kept as the selection.
	 */
	public static final String NEW_ENTRY = Intl.__("<New...>");

	/**
	 * Shared "Always On" sentinel, always compared by identity. save() leaves pins disconnected
	 * for it, and the description label is disabled while it is selected.
	 */
	public static final ControlBridge NULL_ENTRY =
			new ControlBridge(Intl.__("<Always On>"));
	
	private JTextComponent d_nameSrcFld = null;
	/**
	 * Starts as an empty list, so getSinkNames works before setNameSrc is called.
	 */
	private Collection<? extends INamed> d_nameSrcs = Collections.emptyList();
	
	private final guiLabel d_lbl;
	private final ControlComboBox d_cb;
	private final guiLabel d_descLbl;

	//////////////////////////////////////////////////////////////////////////////
		//
		// END MEMBERS
		//
		//////////////////////////////////////////////////////////////////////////////
		
		// CONSTRUCTION
		//////////////////////////////////////////////////////////////////////////////
	
	public ControlSelPnl( ControlMgr mgr )
	{
		d_cb = new ControlComboBox( mgr );

		d_lbl = new guiLabel( Intl.__( "Activation:" ) );

		d_descLbl = new guiLabel();
		// Width 20 is only a minimum; add() lets this label fill the spare width. The height
		// matches the combo box so the row lines up.
		d_descLbl.setPreferredSize( new Dimension( 20, d_cb.getPreferredSize().height ) );
		d_descLbl.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
		d_descLbl.addMouseListener( new MouseAdapter()
		{

			@Override
			public void mouseClicked( MouseEvent e )
			{
				// updateEnabled disables this label for null and NULL_ENTRY, so this guard keeps
				// those selections from reaching editControl, which reads the control's name.
				if ( ! d_descLbl.isEnabled() ) { return; }

				ControlBridge ctrl = (ControlBridge) d_cb.getSelectedItem();
				if ( ctrl == NULL_ENTRY ) { ctrl = null; }
				editControl( ctrl );
				// The edit may have changed the control, so the description is rebuilt.
				updateFromSelection();
			}
		
		} );

		// add a listener to update the description label when the selection changes
		d_cb.addItemListener( new ItemListener()
		{

			@Override
			public void itemStateChanged( ItemEvent e )
			{ updateFromSelection(); }
		
		} );

		// the enabled flags haven't been set yet, so we need to manually update the
		// label to reflect the current selection
		updateFromSelection();
	}
	
	
	/**
	 * True only for an enabled field; a Modifiable field counts only once the user has changed it.
	 */
	private boolean takeNameFromField()
	{
		if ( d_nameSrcFld == null || ! d_nameSrcFld.isEnabled() ) { return false; }

		if ( d_nameSrcFld instanceof Modifiable )
		{ return ( ( Modifiable ) d_nameSrcFld ).isModified(); }

		// by default, the field always overrides...
		return true;
	}
	

	/**
	 * Returns the names of every sink using the control, with one entry per source object. Sources
	 * are removed from the dependents first so they are not listed under their old name as well.
	 * Example: two sources and a modified field holding "Door" end the list with "Door", "Door".
	 */
	private List<String> getSinkNames( ControlBridge cb )
	{
		PyroMod domain = EltaBex.getApp_2().getMediator();
		DepSnapshot deps = domain.getReverseDependencies( cb );

		// get all signal sinks depending on the control
		Set<ISignalSink> sinks = deps.findAllDependents( ISignalSink.class, cb );

		// remove the source objects from that set
		sinks.removeAll( d_nameSrcs );

		// Sized for both the dependents and the source names.
		ArrayList<String> sinkNames = new ArrayList<String>( sinks.size() + d_nameSrcs.size() );

		// get the names of the sinks
		for ( ISignalSink sink : sinks )
		{
			// Sinks without a name are left out.
			if ( sink instanceof INamed )
			{ sinkNames.add( ( ( INamed ) sink ).getName() ); }

		}

		// check whether we should include the new name from the text field
		if ( takeNameFromField() )
		{

			String name = d_nameSrcFld.getText();

			// add the given name for each of the source objects
			for ( int i = 0 ; i < d_nameSrcs.size() ; ++i )
			{ sinkNames.add( name ); }

		}
		else
		{
			// take the name from the source
			for ( INamed named : d_nameSrcs )
			{ sinkNames.add( named.getName() ); }

		}

		return sinkNames;
	}
	

	/** allow the user to edit  the given control.
	 */
	private void editControl( ControlBridge cb )
	{
		final guiDialog ctrlDlg = new guiDialog( EltaBex.getApp_2().getActiveFrame(),
				String.format( Intl.__( "Edit %s" ), cb.getName() ), guiDialog.BUTTON_OK | guiDialog.BUTTON_CANCEL );
		ctrlDlg.setResizable( true );

		// create the control panel within
		final ControlPnl pnl = new ControlPnl();
		ctrlDlg.getDialogPane().add( pnl, BorderLayout.CENTER );

		List<String> sinkNames = getSinkNames( cb );

		pnl.init( cb, sinkNames );

		// A result of 1 means the dialog was accepted. The commit then runs as a task through the
		// mediator's task manager instead of directly.
		if ( ctrlDlg.doModal() == guiDialog.BUTTON_OK )
		{
			Task t = new AOneTimeTask()
			{

				@Override
				public void run()
				{ pnl.commit( cb ); }
			
			};
			
			EltaBex.getApp_2().getMediator().getTaskManager()
					.exec( t, Intl.__( "Edit Control" ) );
			
		}

	}	
	

	//////////////////////////////////////////////////////////////////////////
	//
	// BEGIN ControlSelPnl IMPL
	//
	//////////////////////////////////////////////////////////////////////////
	
	public void setNameSrc( JTextComponent textComp, Collection<? extends INamed> objs )
	{
		d_nameSrcFld = textComp;
		d_nameSrcs = objs;
	}
	

	/**
	 * Puts the label, the combo box and the description in three consecutive columns starting at
	 * col. The description spans 5 columns and takes the horizontal slack. Returns the next free
	 * row: col=0, row=3 uses columns 0, 1 and 2–6 and returns 4.
	 */
	public int add( Container parent, int col, int row, int top, int left, int bottom,
			int right )
	{
		GridBagUtil.add( parent, d_lbl, col, row, 1, 1, top, left, bottom, 6, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST );
		GridBagUtil.add( parent, d_cb, ++col, row, 1, 1, top, 0, bottom, 6, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST );
		GridBagUtil.add( parent, d_descLbl, ++col, row, 5, 1, top, 0, bottom, right,
				GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST );
		++row;
		return row;
	}
	

	/////////////////////////////////////////////////////////////////////////////
	//
	// BEGIN PRIVATE ZONE
	//
	/////////////////////////////////////////////////////////////////////////////
	

	private String convertFromHTML( String html )
	{
		html = html.replace( "&lt;", "<" );
		html = html.replace( "&gt;", ">" );
		html = html.replace( "<br>", " " );
		html = html.replace( "  ", " " );
		return html;
	}
	

	private void updateFromSelection()
	{
		// Stays empty for null and NULL_ENTRY, which also clears the tooltip below.
		String msg = "";
		ControlBridge ctrl = (ControlBridge) d_cb.getSelectedItem();
		if ( ( ctrl != null ) && ( ctrl != NULL_ENTRY ) )
		{
			ControlDesc desc = new ControlDesc( false, false );
			desc.load( ctrl.getInputPin() );
			msg = desc.formatMessage();
		}

		// The anchor only gives link styling; clicks are handled by the mouse listener, not the
		// href.
		d_descLbl.setText( "<html><a href=\"BLAH\">" + msg + "</a></html>" );

		// A null tooltip keeps an empty popup from showing.
		String tt =
				( msg.trim().length() > 0 ) ? ( "<html>" + msg + "</html>" ) : null;
		d_descLbl.setToolTipText( tt );

		updateEnabled();
	}
	

	private void updateEnabled()
	{
		// Clickable only while the combo box is enabled and a real control is selected.
		d_descLbl.setEnabled( d_cb.isEnabled()
				&& ( d_cb.getSelectedItem() != NULL_ENTRY ) && ( d_cb.getSelectedItem() != null ) );
	}
	

	public void setEnabled( boolean enabled )
	{
		d_lbl.setEnabled( enabled );
		d_cb.setEnabled( enabled );

		// ensure that the selection doesn't have a connection
		if ( ! enabled && ( d_cb.getSelectedItem() != null ) )
		{ d_cb.setSelectedItem( NULL_ENTRY ); }

		updateEnabled();
	}
	

	public boolean isEnabled()
	{
		if ( d_lbl.isEnabled() || d_cb.isEnabled() || d_descLbl.isEnabled() )
		{ return true; }

		return false;
	}
	

	/**
	 * Returns false and leaves the pins untouched when the selection is null, which load() uses
	 * for mixed selections. Otherwise each pin loses every source and, unless Always On is chosen,
	 * is tied to the control's first output pin. An empty collection returns true.
	 */
	public boolean save( Collection<OneLogicInPin> pins )
	{
		// get the selection
		ControlBridge ctrl = (ControlBridge) d_cb.getSelectedItem();
		if ( ctrl == null ) { return false; }


		for ( OneLogicInPin inPin : pins )
		{
			// wipe out the old source
			inPin.disconnectAll();

			// check for the null entry
			if ( ctrl != NULL_ENTRY )
			{
				// we only allow one output from a control
				inPin.connect( ctrl.getOutputPins().get( 0 ) );
			}
		}

		return true;
	}
	

	public void load( Collection<OneLogicInPin> pins )
	{
		// With no pins, the current selection is kept.
		if ( pins.isEmpty() ) { return; }

		// kick out if we have multiple objects selected and we refer to different
		// conditions
		Iterator<? extends OneLogicInPin> pinit = pins.iterator();
		IInPin pin = pinit.next();
		while ( pinit.hasNext() )
		{
			IInPin p2 = pinit.next();

			// Any pin unequal to the first gives a null selection, meaning "mixed".
			if ( ! p2.equals( pin ) ) { d_cb.setSelectedItem( null ); return; }
		}

		// determine which source is set
		final Set<ISignalSource> srcs = pin.getConnectedSources();
		if ( ! srcs.isEmpty() )
		{
			// Only the first connected source is shown; it is expected to be a control.
			ISignalSource src = srcs.iterator().next();
			assert ( src instanceof ControlBridge );
			d_cb.setSelectedItem( (ControlBridge) src );
		}
		else
		{ d_cb.setSelectedItem( NULL_ENTRY ); }
	}
	

	//////////////////////////////////////////////////////////////////////////
	//
	// BEGIN CONTROL CBOX
	//
	//////////////////////////////////////////////////////////////////////////

	/** our extended combo box.  it inserts an additional entry
	 *  which cannot be edited to create a new control.
	 */
	private class ControlComboBox extends PyroComboBox<ControlBridge>
	{

		/** create this combo box.
		 */
		public ControlComboBox( ControlMgr mgr )
		{
			super( mgr, ControlBridge.class );

			// select the Always On item
			super.setSelectedItem( NULL_ENTRY );
		}
		

		/** override to ignore any attempts to set an incorrectly-typed
		 *  object.
		 */
		@Override
		public void setSelectedItem( Object anObject )
		{
			// Anything other than NEW_ENTRY, null or a ControlBridge, such as the separator, is
			// ignored, so the selection stays as it was.
			if ( anObject == NEW_ENTRY )
			{
				// kill the creation request, and instead ask the user to create that
				// object.
				newControl();
			}
			else if ( ( anObject == null ) || ControlBridge.class.isInstance( anObject ) )
			{
				// do the standard action
				super.setSelectedItem( anObject );
			}
		}
		

		/** create a new control via a dialog.
		 */
		private void newControl()
		{
			// Two dialogs in a row. Cancelling either one adds nothing and keeps the previous
			// selection.
			NewControlDlg dlg = new NewControlDlg( (ControlMgr) getManager() );
			if ( dlg.doModal() == guiDialog.BUTTON_OK )
			{
				// follow this up immediately with the control dialog, since we have all
				// of the information we need.
				final guiDialog ctrlDlg =
						new guiDialog( EltaBex.getApp_2().getActiveFrame(), Intl.__( "New Control" ),
								guiDialog.BUTTON_OK | guiDialog.BUTTON_CANCEL );
				ctrlDlg.setResizable( true );
				
				// create the control panel within
				final ControlPnl pnl = new ControlPnl();
				ctrlDlg.getDialogPane().add( pnl, BorderLayout.CENTER );

				// create the temporary bridge
				ControlBridge tmpBridge = new ControlBridge( dlg.getName() );

				// The bridge is not in the model yet, so the sink list holds only the source
				// objects.
				List<String> sinkNames = getSinkNames( tmpBridge );

				pnl.init( tmpBridge, sinkNames );

				// establish whether the user wishes to continue
				if ( ctrlDlg.doModal() == guiDialog.BUTTON_OK )
				{
					// save the information and rebuild the control
					tmpBridge = pnl.commit( tmpBridge );

					// add it to the manager
					Task tsk = getManager().taskAdd( tmpBridge );
					EltaBex.getApp_2().getMediator().getTaskManager()
							.exec( tsk, Intl.__( "New Control" ) );
					
					// select the given object
					setSelectedItem( tmpBridge );
				}
			}
		}
		

		/** override to ensure that we insert additional objects
		 *  at the beginning of the list.
		 */
		@Override
		protected Collection<?> getObjList()
		{
			// Fixed order: New, separator, Always On, then the manager's controls. That is why the
			// capacity is the list size plus 3.
			Collection<ControlBridge> defList = getDefaultList();

			List<Object> list = new ArrayList<Object>( defList.size() + 3 );

			list.add( NEW_ENTRY );
			list.add( new JSeparator() );
			list.add( NULL_ENTRY );

			// insert the objects
			list.addAll( defList );

			return list;
		}
	
	}
	
}
