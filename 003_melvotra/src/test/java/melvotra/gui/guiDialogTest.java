package melvotra.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class guiDialogTest {

	private static class TestDlg extends guiDialog {
		boolean valid = true;
		int oks = 0;

		TestDlg() {
			super((Frame) null, "test", BUTTON_OK | BUTTON_CANCEL);
			addDlgListener(new AbstractDlgListener() {
				public void okPressed() {
					oks++;
				}
			});
		}

		public boolean validateData() {
			return valid;
		}
	}

	/** Presses the button once the modal dialog shows, and returns what doModal returned. */
	private static int pressDuringModal(final TestDlg dlg, final int button) throws Exception {
		final int[] result = new int[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (!dlg.isShowing())
							SwingUtilities.invokeLater(this);
						else
							dlg.fireButtonPressed(button);
					}
				});
				result[0] = dlg.doModal();
			}
		});
		return result[0];
	}

	@Test
	public void okEndsModalOnlyWhenValid() throws Exception {
		TestDlg dlg = new TestDlg();
		dlg.setDisposeAfterModal(false);
		dlg.valid = false;
		dlg.fireButtonPressed(guiDialog.BUTTON_OK);
		assertEquals(0, dlg.oks);
		dlg.valid = true;
		assertEquals(guiDialog.BUTTON_OK, pressDuringModal(dlg, guiDialog.BUTTON_OK));
		assertEquals(1, dlg.oks);
		assertFalse(dlg.isShowing());
	}

	@Test
	public void cancelEndsModalWithCancel() throws Exception {
		TestDlg dlg = new TestDlg();
		assertEquals(guiDialog.BUTTON_CANCEL, pressDuringModal(dlg, guiDialog.BUTTON_CANCEL));
		assertEquals(0, dlg.oks);
		assertTrue(dlg.getButton(guiDialog.BUTTON_OK) != null && dlg.getButton(guiDialog.BUTTON_CLOSE) == null);
	}

	@Test
	public void panelValidatesItsFields() {
		guiPanel p = new guiPanel();
		guiIntField f = new guiIntField(melvotra.util.IntVR.above(0, true));
		p.add(f);
		f.setText("-1");
		assertFalse(p.validateData(false, false));
		f.setEnabled(false);
		assertTrue(p.validateData(false, false));
	}
}
