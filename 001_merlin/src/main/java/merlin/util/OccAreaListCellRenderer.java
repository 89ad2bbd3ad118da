package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.MerlinApp;
import merlin.data.OccArea;
import merlin.unitsystem.UnitSystem;

/**
 * Renderers for occupant-area types.
 */
public class OccAreaListCellRenderer
{
	/** Shows the name with the area per occupant in the model's unit system. */
	public static class RendWithPreview extends DefaultListCellRenderer
	{
		private final MerlinApp d_app;

		public RendWithPreview(MerlinApp app)
		{
			d_app = app;
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
		{
			Object text = value;
			if (value instanceof OccArea)
			{
				OccArea oa = (OccArea) value;
				text = Double.isInfinite(oa.getArea().getValueNoUnit()) ? oa.getName() : oa.getName() + " -- "
					+ oa.getArea().convert(d_app.getUnitSystem().getUnit(UnitSystem.OCC_DENSITY));
			}
			return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}

	/** Shows the name only. */
	public static class RendNoPreview extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
		{
			Object text = value instanceof OccArea ? ((OccArea) value).getName() : value;
			return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}
}
