package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.data.image.BGImage;
import merlin.mv.MerlinColors;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;

/**
 * Places a background image: the image file, the image pixel that lands on a model point (the
 * anchor), and two image points A and B whose model distance gives the scale and whose model
 * angle gives the rotation. The image is previewed in the dialog.
 */
public class BGImageDlg extends guiDialog
{
	private final guiTextField d_file = new guiTextField();
	private final JLabel d_preview = new JLabel("", SwingConstants.CENTER);
	private final guiDoubleField d_anchorX = new guiDoubleField(0), d_anchorY = new guiDoubleField(0);
	private final guiDoubleField d_aX = new guiDoubleField(0), d_aY = new guiDoubleField(0);
	private final guiDoubleField d_bX = new guiDoubleField(100), d_bY = new guiDoubleField(0);
	private final MerlinUDF d_modelX = new MerlinUDF(UnitSystem.LENGTH);
	private final MerlinUDF d_modelY = new MerlinUDF(UnitSystem.LENGTH);
	private final MerlinUDF d_dist = new MerlinUDF(10.0, DoubleVR.above(0, false), UnitSystem.LENGTH);
	private final MerlinUDF d_angle = new MerlinUDF(0.0, DoubleVR.UNBOUNDED, UnitSystem.ANGLE);
	private final guiDoubleField d_opacity = new guiDoubleField(1, DoubleVR.between(0, 1, true, true));
	private UnitDouble d_z = new UnitDouble(0, merlin.geom.Geometry.LENGTH_UNIT);
	private melvotra.image.Image d_image;

	public BGImageDlg(JFrame parent, RenderComponent renderComp, MerlinColors colors, IntermediateGraphicsXfer igx)
	{
		super(parent, Intl.__("Background Image"), BUTTON_OK | BUTTON_CANCEL);
		d_modelX.setValue(new UnitDouble(0, merlin.geom.Geometry.LENGTH_UNIT));
		d_modelY.setValue(new UnitDouble(0, merlin.geom.Geometry.LENGTH_UNIT));
		d_file.setEditable(false);
		d_file.setColumns(30);
		JButton browse = new JButton(Intl.__("Browse..."));
		browse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				File f = guiUtil.getOpenFile(BGImageDlg.this, "LastDir.Image", "png", Intl.__("PNG Images"), "jpg",
					Intl.__("JPEG Images"), "gif", Intl.__("GIF Images"), "bmp", Intl.__("Bitmap Images"));
				if (f != null)
					loadImage(f.getPath());
			}
		});
		JScrollPane previewPane = new JScrollPane(d_preview);
		previewPane.setPreferredSize(new Dimension(320, 240));

		guiPanel fields = new guiPanel(new GridBagLayout());
		Object[][] rows = {
			{ Intl.__("Image File:"), d_file, browse },
			{ Intl.__("Anchor Pixel (X, Y):"), d_anchorX, d_anchorY },
			{ Intl.__("Anchor Model Location (X, Y):"), d_modelX, d_modelY },
			{ Intl.__("Pixel A (X, Y):"), d_aX, d_aY },
			{ Intl.__("Pixel B (X, Y):"), d_bX, d_bY },
			{ Intl.__("Model Distance A-B:"), d_dist, null },
			{ Intl.__("Model Angle A-B:"), d_angle, null },
			{ Intl.__("Opacity:"), d_opacity, null } };
		for (int r = 0; r < rows.length; r++)
		{
			GridBagUtil.add(fields, new guiLabel((String) rows[r][0]), 0, r, 1, 1, 0, 0, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			for (int c = 1; c < 3; c++)
			{
				if (rows[r][c] != null)
					GridBagUtil.add(fields, (JComponent) rows[r][c], c, r, 1, 1, 0, 0, 6, 6,
						GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
			}
		}
		getDialogPane().setLayout(new BorderLayout(12, 12));
		getDialogPane().add(fields, BorderLayout.NORTH);
		getDialogPane().add(previewPane, BorderLayout.CENTER);
	}

	private void loadImage(String filename)
	{
		melvotra.image.Image img = melvotra.image.Image.load(filename);
		if (img == null)
		{
			showMessageBox(String.format(Intl.__("Could not read the image %s."), filename));
			return;
		}
		showImage(filename, img);
	}

	private void showImage(String filename, melvotra.image.Image img)
	{
		d_image = img;
		d_file.setText(filename);
		Image preview = img.toBufferedImage();
		if (preview != null)
			d_preview.setIcon(new ImageIcon(preview));
	}

	/** The height the image is placed at. */
	public void setZLocation(UnitDouble z)
	{
		d_z = z;
	}

	/** Shows the settings of an image. */
	public void setImage(BGImage img)
	{
		// the model holds the pixels; the file they came from may be gone
		showImage(img.getFilename(), img.getImage());
		Point2d anchor = img.getAnchorImage();
		if (anchor != null)
		{
			d_anchorX.setValue(anchor.x);
			d_anchorY.setValue(anchor.y);
		}
		UnitPoint3D model = img.getAnchorModel();
		if (model != null)
		{
			d_modelX.setValue(model.xu());
			d_modelY.setValue(model.yu());
			d_z = model.zu();
		}
		if (img.getAImage() != null && img.getBImage() != null)
		{
			d_aX.setValue(img.getAImage().x);
			d_aY.setValue(img.getAImage().y);
			d_bX.setValue(img.getBImage().x);
			d_bY.setValue(img.getBImage().y);
		}
		if (img.getDistABModel() != null)
			d_dist.setValue(img.getDistABModel());
		if (img.getABAngle() != null)
			d_angle.setValue(img.getABAngle());
		d_opacity.setValue((double) img.getOpacity());
	}

	@Override
	public boolean validateData()
	{
		if (d_image == null)
		{
			showMessageBox(Intl.__("Please choose an image file."));
			return false;
		}
		return super.validateData();
	}

	/** The image as set in the dialog, or null when no image file was chosen. */
	public BGImage getImage()
	{
		if (d_image == null)
			return null;
		BGImage img = new BGImage(d_file.getText(), d_image);
		UnitPoint3D anchorModel = new UnitPoint3D(d_modelX.getValue(), d_modelY.getValue(), d_z);
		img.setTransformInfo(new Point2d((Double) d_anchorX.getValue(), (Double) d_anchorY.getValue()), anchorModel,
			new Point2d((Double) d_aX.getValue(), (Double) d_aY.getValue()),
			new Point2d((Double) d_bX.getValue(), (Double) d_bY.getValue()), d_dist.getValue(),
			d_angle.getValue());
		img.setOpacity(((Double) d_opacity.getValue()).floatValue());
		return img;
	}
}
