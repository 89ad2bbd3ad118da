package merlin.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.mv.ModelView;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.IntVR;

/**
 * Dialog that collects a file name and an image size. On OK it writes the image through the
 * view's screenshot generator, then stores the choices as preferences that seed the next opening.
 */
public class SnapshotDialog extends guiDialog
{
	private static final String PREF_FILE = "File.lastAbs.ScreenShot";
	private static final String PREF_WIDTH = "File.screenShot.width";
	private static final String PREF_HEIGHT = "File.screenShot.height";

	private final MerlinApp d_app;
	private final ModelView d_mv;
	private final guiTextField d_filenameField = new guiTextField("");
	private final guiIntField d_widthField = new guiIntField();
	private final guiIntField d_heightField = new guiIntField();

	/** No file and the window's size. */
	public static void getDefaultPrefs(Properties props)
	{
		props.setProperty(PREF_FILE, "");
		props.setProperty(PREF_WIDTH, "");
		props.setProperty(PREF_HEIGHT, "");
	}

	public SnapshotDialog(JFrame owner, MerlinApp app, ModelView mv)
	{
		super(owner, Intl.__("Snapshot Properties"), BUTTON_OK | BUTTON_CANCEL);
		d_app = app;
		d_mv = mv;

		String file = app.getPreference(PREF_FILE);
		d_filenameField.setText(file == null || file.isEmpty() ? new File(app.getInstallDir(), "snapshot.png").getPath() : file);
		d_filenameField.setColumns(25);
		JButton browse = new JButton(Intl.__("Browse") + "...");
		browse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				File f = guiUtil.getSaveFile(SnapshotDialog.this, "LastDir.Screenshot", d_filenameField.getText(), "png",
					"PNG", "jpg", "JPEG", "bmp", "BMP");
				if (f != null)
					d_filenameField.setText(f.getAbsolutePath());
			}
		});

		d_widthField.setValueRange(IntVR.between(1, mv.getScreenshotGenerator().getMaximumSize().width, true, true));
		d_heightField.setValueRange(IntVR.between(1, mv.getScreenshotGenerator().getMaximumSize().height, true, true));
		d_widthField.setColumns(5);
		d_heightField.setColumns(5);
		fillSizeFromView();
		String w = app.getPreference(PREF_WIDTH), h = app.getPreference(PREF_HEIGHT);
		if (w != null && !w.isEmpty() && h != null && !h.isEmpty())
		{
			d_widthField.setValue(Integer.valueOf(w));
			d_heightField.setValue(Integer.valueOf(h));
		}
		JButton useWindow = new JButton(Intl.__("Use window size"));
		useWindow.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				fillSizeFromView();
			}
		});

		guiPanel p = getDialogPane();
		p.setLayout(new GridBagLayout());
		GridBagUtil.add(p, new guiLabel(Intl.__("File") + ":"), 0, 0, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_filenameField, 1, 0, 3, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(p, browse, 4, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(p, new guiLabel(Intl.__("Size") + ":"), 0, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_widthField, 1, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(p, new guiLabel("x"), 2, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_heightField, 3, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(p, useWindow, 4, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
	}

	private void fillSizeFromView()
	{
		d_widthField.setValue(d_mv.getRenderComp().getWidth());
		d_heightField.setValue(d_mv.getRenderComp().getHeight());
	}

	@Override
	public boolean validateData()
	{
		if (d_filenameField.getText().lastIndexOf('.') < 0)
		{
			showMessageBox(Intl.__("Enter a file name."));
			return false;
		}
		return super.validateData();
	}

	/** Shows the dialog; on OK the snapshot is written. */
	@Override
	public int doModal()
	{
		int result = super.doModal();
		if (result == BUTTON_OK)
		{
			String file = d_filenameField.getText();
			d_app.beginWaitCursor();
			d_mv.getScreenshotGenerator().setSize(d_widthField.getValue(), d_heightField.getValue());
			d_mv.getScreenshotGenerator().writeFile(file);
			d_app.endWaitCursor();
			d_app.setPreference(PREF_FILE, file);
			d_app.setPreference(PREF_WIDTH, d_widthField.getText());
			d_app.setPreference(PREF_HEIGHT, d_heightField.getText());
			d_mv.getRenderComp().repaint();
		}
		return result;
	}
}
