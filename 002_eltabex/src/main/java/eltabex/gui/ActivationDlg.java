package eltabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultHighlighter;

import eltabex.EltaBex;
import eltabex.EltaBexLM;
import eltabex.Intl;
import eltabex.Win32Native;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.io.CopyFile;
import melvotra.io.ExampleFileFilter;
import melvotra.util.OnlineLicenseReq;

public class ActivationDlg extends guiDialog {

   private guiLabel     d_status  = null;
   private MultiLineLabel        d_details = null;
   private EltaBexLM          d_lm      = null;
   
   private guiRadioButton d_webRadio, d_dirRadio, d_srvRadio;
   
   private OnlineActivationPanel d_webPanel;
   private DirChooserPanel d_dirPanel;
   private SrvChooserPanel d_srvPanel;
   
   private MultiLineLabel hostid= null;

   private final String d_dirPref = EltaBex.LicenseDirProp;
   private final String d_srvPref = EltaBex.LicenseServerProp;

   public ActivationDlg(JFrame parent, EltaBexLM lm) {
      super(parent, Intl.__("License"), 9);
      
      d_lm = lm;
      
      guiPanel dialog = getDialogPane();
      // Create dialog components to display license info
      
      TitleSeparator ts = new TitleSeparator(Intl.__("Computer Information"));
      hostid = new MultiLineLabel(d_lm.getHostIDs());
      hostid.setHighlighter(new DefaultHighlighter());
      
      
      // Add copy button to copy host id to clipboard
      JButton copyBtn = new JButton(Intl.__("Copy"), guiUtil.loadTeciIcon("Copy16.gif"));
      copyBtn.addActionListener(new ActionListener() {							
			@Override
			public void actionPerformed(ActionEvent e) {
				// The whole text is selected first, so copy puts all host IDs on the clipboard.
				hostid.selectAll();
				hostid.copy();
			}
		});
     
	  
	  // Licensing info here
      TitleSeparator licsep = new TitleSeparator(Intl.__("Activation Method"));
      
      //Online activation
      d_webRadio  = new guiRadioButton(Intl.__("Online Activation"));   
      d_webPanel  = new OnlineActivationPanel();
      d_webPanel.linkStatus(d_webRadio);
      //Using a local licence file
      d_dirRadio    = new guiRadioButton(Intl.__("Local License"));
      //Using a remote licence server
      d_srvRadio    = new guiRadioButton(Intl.__("License Server"));
      
      d_dirPanel   = new DirChooserPanel(this, d_dirPref, Intl.__("License Location:"));
      d_dirPanel.linkStatus(d_dirRadio);
      d_srvPanel   = new SrvChooserPanel(this, d_srvPref, Intl.__("Server:"));
      d_srvPanel.linkStatus(d_srvRadio);
      
      TitleSeparator licinfo = new TitleSeparator(Intl.__("Current License"));
      
      
      guiLabel      sl  = new guiLabel(Intl.__("Status:"));
      d_status    = new guiLabel(Intl.__("Not Licensed"));      
     
      JButton installLicFromFile = new JButton(Intl.__("Install License File..."));
      installLicFromFile.addActionListener(new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
	        installLicenseFile(null);
		}
      });
      
      LinkStatus.link(d_dirRadio, new Component[]{installLicFromFile});
      
      guiLabel      dl  = new guiLabel(Intl.__("Details:"));
      
      d_details = new MultiLineLabel("more stuff\nhere...");
      
         
      //Ensure only one group is on at a time.
      ButtonGroup bg = new ButtonGroup();
      bg.add(d_dirRadio);
      bg.add(d_srvRadio);
      bg.add(d_webRadio);
      
      OptListener ol = new OptListener();
      // Only the local and server radios restart the license manager. Choosing online activation
      // changes nothing until Activate is pressed.
      d_dirRadio.addActionListener(ol);
      d_srvRadio.addActionListener(ol);
      
      
      //Create a big banner at the top of the dialog
      TopBanner banner         = new TopBanner(Color.WHITE, new Color(0.61f, 0.93f, 0.76f));
       
      
      banner.setTitle(Intl.__("EltaBex Licensing and Activation"));
      banner.setSubTitle("");
      banner.setIcon(guiUtil.loadEltaBexIcon("EltaBexIcon16.gif"));
       

      // Place components in dialog
      dialog.setLayout(new GridBagLayout());
      int row = 0;
      
      GridBagUtil.add(dialog, banner,   0, row++, 4, 1, -12, -12, 12, -12);
      
      //Computer info section...
      GridBagUtil.add(dialog, ts, 0, row++, 4, 1, 0, 0, 12, 0);
      GridBagUtil.add(dialog, hostid,   0, row, 3, 1, 0, 18,  12, 0, 2, 100.0, 1.0);
      GridBagUtil.add(dialog, copyBtn,   3, row++, 1, 1, 0, 0, 12, 0, 0, 1.0, 1.0);
      
      
      //Option 1 for licensing
      
      GridBagUtil.add(dialog, licsep, 0, row++, 4, 1, 0, 0, 12, 0);
      
      guiPanel paths = new guiPanel();
      paths.setLayout(new GridBagLayout());
      int prow=0;
      GridBagUtil.add(paths, d_webRadio,     0, prow++, 4, 1, 0, 18,  3, 0);
      prow = d_webPanel.addToPanel(paths, prow);
      
      GridBagUtil.add(paths, d_dirRadio,     0, prow++, 4, 1, 0, 18,  3, 0);
      prow = d_dirPanel.addToPanel(paths, prow);
      GridBagUtil.add(paths, installLicFromFile,     1, prow++, 4, 1, 0, 0, 6, 0, 0, 1.0, 1.0);
      GridBagUtil.add(paths, d_srvRadio,     0, prow++, 4, 1, 0, 18,  3, 0);
      prow = d_srvPanel.addToPanel(paths, prow);
      
      GridBagUtil.add(dialog, paths, 0, row++, 4, 1, 0, 0, 0, 0);
      
      
      //The current licence info
      GridBagUtil.add(dialog, licinfo, 0, row++, 4, 1, 0, 0, 12, 0);
      
      guiPanel licinf = new guiPanel();
      licinf.setLayout(new GridBagLayout());
      int trow=1;
      GridBagUtil.add(licinf, sl,   0, trow, 1, 1, 0, 12, 12, 0);
      GridBagUtil.add(licinf, d_status, 1, trow, 1, 1, 0,   12,  12, 0, 2, 100.0, 1.0);
      
      trow++;
      GridBagUtil.add(licinf, dl,   0, trow, 1, 1, 0, 12, 12, 0);
      GridBagUtil.add(licinf, d_details, 1, trow, 1, 1, 0,   12,  12, 0, 1, 100.0, 1.0);
      
      GridBagUtil.add(dialog, licinf,     0, row++, 4, 1, 0,    0,  0, 0, 1, 100.0, 100.0);

      loadPrefs();
      // Runs after loadPrefs so that, while unlicensed, online activation takes over the radio
      // chosen from the prefs.
      if(!d_lm.isAuthorized())
    	  d_webRadio.setSelected(true);
      
      updateStatus();

      pack();
   }

   /**
    * Has no handlers of its own. Adding it to the glass pane is enough to take the clicks.
    */
   private static final MouseListener  MOUSE_TRAP = new MouseAdapter() {
	   
   };

   /**
    * A server pref that is not empty selects the server radio. A null or empty one selects the
    * local radio. The constructor then may override this with the online radio.
    */
   private void loadPrefs() {

      Application app = Application.getApp();
      
      d_dirPanel.load(app);
      d_srvPanel.load(app);
      
      String server = app.getPreference(d_srvPref);
      if(server != null && !server.isEmpty())
    	  d_srvRadio.setSelected(true);
      else
    	  d_dirRadio.setSelected(true);
   }

   private void updateStatus() {
      if (d_lm.isAuthorized()) {

         d_status.setText(Intl.__("Licensed"));
      }
      else if (d_lm.inQueue()) {
         // Queued counts as licensed here, but the details still turn red below, since
         // isAuthorized is false.
         d_status.setText(Intl.__("Licensed (Waiting in Queue)"));
      }
      else {
         d_status.setText(Intl.__("Not Licensed"));
      }
      d_details.setText(d_lm.getDescription());
      if (!d_lm.isAuthorized()) {
         d_details.setForeground(Color.RED);
      }
      else {
         d_details.setForeground(Color.BLACK);
      }
      // Repacks so the dialog fits the new status and details text.
      pack();
      
      System.out.println(d_lm.getLicenseLocation());
   }

   /**
    * Marks the dialog modified so that doModal restarts the license manager again after closing.
    * The restart runs on a separate thread, and every UI change after it is posted back to the
    * event thread.
    */
   private void refreshLicense(final Runnable postRun) {
      setModified(true);
      d_status.setText(Intl.__("Checking for License..."));
      d_details.setText("");

      final JRootPane rootPane = getRootPane();
      rootPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      final Component glassPane = rootPane.getGlassPane();
      // A visible glass pane with a mouse listener takes the mouse events, so clicks never reach
      // the dialog while the license check runs. The listener and the pane are removed in the
      // invokeLater block below.
      glassPane.addMouseListener(MOUSE_TRAP);
      glassPane.setVisible(true);

      new Thread()
      {
         public void run() {

            restartLM();

            SwingUtilities.invokeLater(new Runnable() {

               public void run() {
                  final JRootPane rootPane = getRootPane();
                  rootPane.setCursor(Cursor.getDefaultCursor());
                  final Component glassPane = rootPane.getGlassPane();
                  glassPane.removeMouseListener(MOUSE_TRAP);
                  glassPane.setVisible(false);
                  updateStatus();
                  if (postRun != null) {
                     postRun.run();
                  }
               }
            });
         }
      }.start();
   }

   /**
    * Server text is used only when the server radio is selected. In every other case, including
    * online activation, the local license directory is used. The old manager is closed before the
    * new one starts.
    */
   private void restartLM() {
	   
	   String lic = "";
       if (d_srvRadio.isSelected()) 
    	   lic = d_srvPanel.getLicenseSrv();
       else 
    	   lic = d_dirPanel.getLicenseDir();
		
			
	    d_lm.closeLM();
	    d_lm.startLM(lic);
   }

   /**
    * Modified is cleared first, so only a refresh done while the dialog is open causes the restart
    * below. After a cancel the prefs are reloaded first, so the restart uses the saved settings,
    * not the edited ones.
    */
   public int doModal() {
      setModified(false);
      
      int result = super.doModal();
      Application app = Application.getApp();
      if (result == 1) {
    	  d_dirPanel.save(app);
    	  if(d_srvRadio.isSelected())
    		  d_srvPanel.save(app);
    	  else{
    		  d_dirPanel.save(app);
    		  // An empty server pref is what makes loadPrefs pick the local license radio next
    		  // time.
    		  app.setPreference(d_srvPref, "");
    	  }
      }
      else {
    	loadPrefs();   
      }
      if (isModified()) {
    	 restartLM(); 
      }
      // If no license is active, this method never returns: the app quits and the JVM exits.
      if(!d_lm.isAuthorized()){
    	  
    	  JOptionPane.showMessageDialog(null,
    			  	   Intl.__("EltaBex is not Licensed and will close."),
    	               Intl.__("EltaBex (Unlicensed)"),
    	               JOptionPane.ERROR_MESSAGE);
          
    	  app.quit();
          System.exit(0);
      }
      return result;
   }
   
   private static class TopBanner extends guiPanel {
       private Paint  d_gradient;
       private String d_title;
       private String d_subTitle;
       private Icon   d_icon;
       
       public TopBanner() {
           this(Color.WHITE, new Color(0.61f, 0.76f, 0.93f));
       }
       
       public TopBanner(Color begin, Color end) {
           // The gradient runs over the first 500 px. Past that the end color is held.
           d_gradient = new GradientPaint(0, 0, begin, 500, 0, end);
           
           // Preferred size
           setPreferredSize(new Dimension(500, 59));
           
           d_title = null;
           d_subTitle = null;
           d_icon = null;
       }
       
       public void setTitle(String title) {
           d_title = title;
       }
       
       public void setSubTitle(String subTitle) {
           d_subTitle = subTitle;
       }
       
       public void setIcon(Icon icon) {
           d_icon = icon;
       }
       
       public void paintComponent(Graphics g) {
           super.paintComponent(g);
           
           Graphics2D g2d = (Graphics2D) g;
           
           g2d.setPaint(d_gradient);
           g2d.fillRect(0, 0, getWidth(), getHeight());
           
           // Paint icon at right, centered vertically
           if (d_icon != null) {
               int width = d_icon.getIconWidth();
               int height = d_icon.getIconHeight();
               int space = (getHeight() - height) / 2;
               int x = getWidth();
               int y = space;
               
               // The right margin equals the vertical gap, or 8 when the icon is at least as tall
               // as the banner. Example: banner 59 high, icon 40: gap (59-40)/2 = 9, so x = width
               // - 9 - 40.
               x -= (y > 0 ? y : 8);
               x -= width;
               d_icon.paintIcon(this, g2d, x, y);
           }
           
           // Paint text
           g2d.setFont(getFont());
           FontMetrics fm = g2d.getFontMetrics();
           Rectangle2D r = fm.getStringBounds("M", g2d);
           
           g2d.setColor(Color.BLACK);
           // Offsets are scaled from the size of "M", so they follow the font. The title sits 2
           // widths in and 1.5 heights down. The subtitle is indented 2 more widths and sits 1.25
           // heights lower.
           int textX = ((int) r.getWidth()) * 2;
           int textY = ((int) r.getHeight()) * 3 / 2;
           g2d.setFont(getFont().deriveFont(java.awt.Font.BOLD));
           // Title and subtitle start as null, so both setters must be called before the first
           // paint.
           g2d.drawString(d_title, textX, textY);
           
           // Paint subtitle below the title
           textX += ((int) r.getWidth()) * 2;
           textY += ((int) r.getHeight()) * 5 / 4;
           g2d.setFont(getFont());
           g2d.drawString(d_subTitle, textX, textY);
       }
   }
   
   private class SrvChooserPanel  {
	   
	   private final String d_preferenceKey;
	   private final guiLabel d_label;
	   private final guiTextField d_locationTF;
	   private final JButton d_locationBtn;
	   
   	public SrvChooserPanel(final guiDialog parent, String pref,
   			String labelStr) {

   		
   		d_preferenceKey = pref;
   		d_label = new guiLabel(labelStr);
		d_locationTF = new guiTextField();
		// Read-only: the text changes only through the server dialog, which also refreshes the
		// license.
		d_locationTF.setEditable(false);
		d_locationTF.setColumns(30);
		d_locationBtn = new JButton("...");
		d_locationBtn.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				getServer(parent);
			}
		});
   	}

   	public int addToPanel(guiPanel panel, int row){
   		GridBagUtil.add(panel, d_label, 0, row, 1, 1, 0, 38,  12, 6, 0, 0, 0, 17);
   		GridBagUtil.add(panel, d_locationTF, 1, row, 2, 1, 0, 0, 12, 6, 2, 1.0, 0, 17);
      GridBagUtil.add(panel, d_locationBtn, 3, row, 1, 1, 0, 0, 12, 0, 0, 0, 0, 13);
      row++;
      return row;
   	}
   	
   	public void load(Application app) {
       String location = app.getPreference(d_preferenceKey);
       if (location == null) {
          location = "";
       }
       d_locationTF.setText(location);
    }

    public void save(Application app) {
       String location = d_locationTF.getText();
       app.setPreference(d_preferenceKey, location);
    }
    
    public String getLicenseSrv(){
    	return d_locationTF.getText();
    }
	
	public void linkStatus(guiRadioButton b) {
		LinkStatus.link(b, new Component[]{d_label, d_locationTF, d_locationBtn});
	}

   	
   	public void 	getServer(guiDialog parent){
   		
   		String url = "localhost";
   		int port = 52100;
   		
   		// Stored as "port@server"
   		String val = d_locationTF.getText();
   		
   		// A limit of 2 keeps any further '@' in the server part. Example: "27000@host" gives port
   		// 27000 and server "host". Text with no '@' is taken as the whole server, and the port
   		// stays 52100.
   		String[] vals = val.split("@", 2);
   		
   		if(vals.length == 1){
   			url = vals[0];
   		}else{
   			try{
   				// A port that is not a number leaves the default 52100 in place.
   				port = Integer.parseInt(vals[0]);
   			}catch(NumberFormatException e){
   				//Just eat it 
   			}
   			url = vals[1];
   		}
   		
   		
   		guiDialog serverDlg = new guiDialog(Application.getApp().getMainFrame(), Intl.__("License Server"), 9);
   		
   		guiPanel root = serverDlg.getDialogPane();
		final guiLabel l1 = new guiLabel(Intl.__("Server:"));
		final guiLabel l2 = new guiLabel(Intl.__("Port:"));
		
		
		// Despite its name, this field holds the server, and intF holds the port.
		final guiTextField portTxt = new guiTextField(url);
		portTxt.setColumns(20);
		
		final guiIntField intF = new guiIntField(port);
		intF.setColumns(20);
		
		root.setLayout(new GridBagLayout());
		
		int row = 0;
		GridBagUtil.add(root, l1,      0, row, 1, 1, 0, 0, 12, 6, 0, 0, 0, 17);
	    GridBagUtil.add(root, portTxt, 1, row++, 1, 1, 0, 0, 12, 0, 0, 0, 0, 17);
	       
	    GridBagUtil.add(root, l2,      0, row, 1, 1, 0, 0, 0, 6, 0, 0, 0, 17);
	    GridBagUtil.add(root, intF,    1, row++, 1, 1, 0, 0, 0, 0, 0, 0, 0, 17);
		     
   		int c = serverDlg.doModal();
   		
   		if(c == 1){
   			// Written back in the same "port@server" form that is parsed above.
   			d_locationTF.setText(intF.getValue() + "@" + portTxt.getValue());
   			refreshLicense(null);
   		}
   	}
		
   }

   
   private class DirChooserPanel  {
	   
	   private String      d_preferenceKey = "";
	   
	   private final guiLabel d_label;
	   private final guiTextField d_locationTF;
	   private final JButton d_locationBtn;
	   
   	public DirChooserPanel(final Component parent, String pref,
   			String labelStr) {

   		d_label = new guiLabel(labelStr);
   		d_preferenceKey = pref;

		d_locationTF = new guiTextField();
		// Read-only: the text changes only through the folder chooser, which also refreshes the
		// license.
		d_locationTF.setEditable(false);
		d_locationTF.setColumns(30);
		d_locationBtn = new JButton("...");
		d_locationBtn.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				getFile(parent);
			}
		});
   	}

   	public int addToPanel(guiPanel panel, int row){
   		GridBagUtil.add(panel, d_label, 0, row, 1, 1, 0, 38,  6, 6, 0, 0, 0, 17);
      GridBagUtil.add(panel, d_locationTF, 1, row, 2, 1, 0, 0, 6, 6, 2, 10.0, 0, 17);
      row++;
      return row;
   	}
   	
   	public void load(Application app) {
       String location = app.getPreference(d_preferenceKey);
       if (location == null) {
          location = "";
       }
       d_locationTF.setText(location);
    }

    public void save(Application app) {
       String location = d_locationTF.getText();
       app.setPreference(d_preferenceKey, location);
    }
    
    public String getLicenseDir(){
    	return d_locationTF.getText();
    }
	
	public void linkStatus(guiRadioButton b) {
		LinkStatus.link(b, new Component[]{d_label, d_locationTF, d_locationBtn});
	}

   	
   	public void 	getFile(Component parent){
   		
   		guiFileChooser chooser = new guiFileChooser();
		// Directories only
		chooser.setFileSelectionMode(1);
		chooser.setMustExist(true);
		

		
		File path = new File(d_locationTF.getText());
		
		// Opens the chooser at the parent of the current path. For a path with no parent, this is
		// null.
		chooser.setCurrentDirectory(path.getParentFile());
		chooser.setSelectedFile(path);
		
		int c = chooser.showOpenDialog(parent);
		
		if(c == 0){
			File file = chooser.getSelectedFile();
			
			d_locationTF.setText(file.getAbsolutePath());
			
			refreshLicense(null);
			
		}
   	}
   	
   	
   	
   }
   
private class OnlineActivationPanel
{
	private guiLabel d_label = new guiLabel(Intl.__("Key:"));
	private guiTextField d_keyTF = new guiTextField("");
	private JButton d_activate = new JButton(Intl.__("Activate"));
	
	public OnlineActivationPanel()
	{
		d_activate.addActionListener(new ActivateFreeTrial(d_keyTF));
	}
	
	public int addToPanel(guiPanel panel, int row)
	{
		GridBagUtil.add(panel, d_label, 0, row, 1, 1, 0, 38,  6, 6, 0, 0, 0, 17);
		GridBagUtil.add(panel, d_keyTF, 1, row, 2, 1, 0, 0, 6, 6, 2, 10.0, 0, 17);
		row++;
		GridBagUtil.add(panel, d_activate,  1, row++, 1, 1, 0,   0,  6, 6, 0, 0.0, 0.0, 17);
		
		return row;
	}
	
	public void linkStatus(guiRadioButton b) {
		LinkStatus.link(b, new Component[]{d_label, d_keyTF, d_activate});
	}
}

private class ActivateFreeTrial implements ActionListener
{
	private guiTextField d_keyField;
	
	public ActivateFreeTrial(guiTextField field)
	{
		d_keyField = field;
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		// Runs on the event thread, so the wait cursor shows until the request finishes. The
		// original cursor is restored in finally, even if the request throws.
		Cursor origCursor = getCursor();
		try
		{
		    ActivationDlg.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// Keeps only hex digits, in upper case. Example: " ab-12 cd " becomes "AB12CD".
			String key = d_keyField.getText().trim().toUpperCase().replaceAll("[^0-9A-F]", "");

			OnlineLicenseReq.Response resp = null;
			try
			{
			    // Use the system proxy configuration for the request
			    Win32Native.setJVMDefaultProxyProps( Win32Native.getProxyConfig() );
				resp = OnlineLicenseReq.getAuth(key, d_lm.getHostID());
			}
			catch (ConnectException ce)
			{
			    ce.printStackTrace();
			    resp = new OnlineLicenseReq.Response();
			    // -10 marks a connect failure, which shows the proxy message below. All other
			    // failures use -1, with the exception text kept in the license field.
			    resp.err = -10;
			}
			catch (Exception ex)
			{
			    ex.printStackTrace();
			    resp = new OnlineLicenseReq.Response();
			    resp.license = ex.getClass().getName() + ": " + ex.getLocalizedMessage();
			    resp.err = -1;
			}
			
			if(!resp.isError())
			{
				installLicenseFromString(resp.getLicenseString(), new AuthMessage());
			}
			else
			{
			    String msg = resp.getErrorString() + "\n" + Intl.__("For additional information, please contact your software vendor.\n");
			    
			    if (resp.err == -10)
			    {
			        msg =  resp.getErrorString() + "\n" + Intl.__("Your computer may be behind a proxy server. \n To activate your license, please contact your software vendor.");
			    }
		    
				JOptionPane.showMessageDialog(ActivationDlg.this,
											  msg,
						                      Intl.__("Online Authorization Failed"),
						                      JOptionPane.INFORMATION_MESSAGE);
			}
		}
		finally
		{
			ActivationDlg.this.setCursor(origCursor);
		}
	}
}

private class AuthMessage  implements Runnable{


	public void run() {
		
		// If called off the event thread, it runs itself again on that thread and waits. This
		// keeps the dialog calls below on the event thread.
		if (!EventQueue.isDispatchThread())
		{
			try
			{
				EventQueue.invokeAndWait(this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return;
		}
		
    	
		String msg = Intl.__("Authorization Failed");
		
        if (d_lm.isAuthorized())
        {
        	int daysRem = d_lm.getDaysRemaining();
        	
        	String dayAsStr = Integer.toString(daysRem);
        	
        	// A count of 0 is shown as unlimited, not as expired.
        	if(daysRem == 0)
        		dayAsStr = Intl.__("Unlimited");
        	
        	
            msg = Intl.__("Authorization Successful") + "\n" + String.format(Intl.__("Days Remaining: %s"), dayAsStr);
            
            // setSelected fires no ActionEvent, so OptListener does not start a second refresh
            // here.
            d_dirRadio.setSelected(true);
        }
		
		  
		JOptionPane.showMessageDialog(ActivationDlg.this,
									  msg,
									  Intl.__("Online Authorization"),
									  JOptionPane.INFORMATION_MESSAGE);
	}	   
	   
}


   private class OptListener implements ActionListener {
	  
		public void actionPerformed(ActionEvent e) {
			refreshLicense(null);		
		}
	  
   }
   
   	private void installLicenseFromString(String lic, final Runnable postRun) {

   		
   		try {
   			Calendar cal = Calendar.getInstance();
   			// Two-digit year down to seconds, so installs in the same second reuse one file name.
   			// The copy in the license folder keeps this name.
   			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
   			String time = sdf.format(cal.getTime());
   			
   			
   			String tmpDir = System.getProperty("java.io.tmpdir");
  
   			File f = new File(tmpDir, "eltabex" + time + ".lic");
   			
   			// Remove the temporary file when the JVM exits
   			f.deleteOnExit();
   			
   			PrintWriter pw = new PrintWriter(f);
   			
   			pw.println(lic);
   			pw.close();
   		
			installLicenseFile(f, postRun);
			
   		} catch (IOException e) {
			
			e.printStackTrace();
		}

   	}
   
   private void installLicenseFile(File licFile, Runnable postRun) {

       // Get real license file location
       File licenseDir = new File(d_dirPanel.getLicenseDir());
       // The file always goes into the local license folder, whatever radio is selected.
       File destFile = new File(d_dirPanel.getLicenseDir(), licFile.getName());

       try {
          if (!licenseDir.exists()) {
             // The mkdirs result is not checked. A folder that cannot be made shows up as the copy
             // error below.
             licenseDir.mkdirs();
          }
          CopyFile.copy(licFile, destFile);
          refreshLicense(postRun);
       }
       catch (IOException ex) {
          // On a failed copy no refresh happens, so postRun never runs.
          JOptionPane.showMessageDialog(this, Intl.__("Could not copy license file to Local License folder."),
                Intl.__("License Copy Error"), JOptionPane.ERROR_MESSAGE);
          ex.printStackTrace();
       }
    }
  
   private void installLicenseFile(Runnable postRun) {
      guiFileChooser chooser = new guiFileChooser();

      ExampleFileFilter licFilter = new ExampleFileFilter("lic", Intl.__("License Files"));
      chooser.addChoosableFileFilter(licFilter);
      chooser.setAcceptAllFileFilterUsed(true);
      // .lic is the filter shown first, but any file may still be chosen.
      chooser.setFileFilter(licFilter);

      chooser.setMustExist(true);
      int c = chooser.showOpenDialog(this);
      if (c == 0) {
         installLicenseFile(chooser.getSelectedFile(), postRun);
      }
   }
}
