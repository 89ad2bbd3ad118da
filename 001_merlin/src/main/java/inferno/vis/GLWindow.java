/*
 * Builds a Swing frame that shows the simulation's OpenGL view above a small control panel, wiring
 * both to one Engine. The panel's play/pause button toggles the engine, and its integer field
 * writes the delay value into the engine's parameters. render() hands the caller's object list
 * straight to the GL view for drawing. The view is created on the first screen device with a
 * default pixel format; any LWJGL failure ends construction with an unchecked exception.
 */
package inferno.vis;

import inferno.sim.Engine;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.PixelFormat;

import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

public class GLWindow extends JFrame
{
    private final GLView d_glView;

    public GLWindow(String title, final Engine engine) {
        super(title);
        try {
            // GLView creation can throw LWJGLException; it is rethrown as a RuntimeException that
            // keeps only the message, not the cause.
            d_glView = new GLView(getGD(), getPF(), engine);
            getContentPane().add(d_glView, BorderLayout.CENTER);
            getContentPane().add(createControlPanel(engine), BorderLayout.SOUTH);
        } catch (LWJGLException e) {
            throw new RuntimeException(e.getMessage());
        }
        // pack runs after both components are added so the frame takes their preferred sizes, and
        // the frame is centred and shown only once laid out.
        pack();
        setLocationRelativeTo(null);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setVisible(true);
    }

    private guiPanel createControlPanel(final Engine engine)
    {
        guiPanel panel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 6));

        // The field starts from the engine's current delay value.
        final guiIntField slowerFld = new guiIntField(
                engine.getParam().slower);
        // Enter commits the delay only when validateData accepts the text; selectAll then lets the
        // next typing replace the whole value.
        slowerFld.addKeyListener(new KeyAdapter() {
            @Override public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER &&
                        slowerFld.validateData(false, false)) {
                    engine.getParam().slower = slowerFld.getValue();
                    slowerFld.selectAll();
                }
            }
        });
        slowerFld.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }
            // The same commit runs on focus loss, so a value typed and then tabbed away from still
            // reaches the engine.
            public void focusLost(FocusEvent e) {
                if (slowerFld.validateData(false, false)) {
                    engine.getParam().slower = slowerFld.getValue();
                    slowerFld.selectAll();
                }
            }
        });

        final JButton pausePlayButton = new JButton(">");
        pausePlayButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The label shows the action the next click takes: after resuming it reads "||"
                // (pause), after pausing it reads ">" (play).
                if (engine.isPaused()) {
                    pausePlayButton.setText("||");
                    engine.resume();
                } else {
                    pausePlayButton.setText(">");
                    engine.pause();
                }
            }
        });
        panel.add(pausePlayButton);
        panel.add(new guiLabel("Delay (ms):"));
        panel.add(slowerFld);

        return panel;
    }

    public void render(final List objects)
    {
        d_glView.show(objects);
    }

    private static GraphicsDevice getGD()
    {
        // Always the first device the environment lists, which on a multi-screen setup may not be
        // the screen the frame opens on.
        return GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getScreenDevices()[0];
    }

    private static PixelFormat getPF()
    {
        return new PixelFormat();
    }
}
