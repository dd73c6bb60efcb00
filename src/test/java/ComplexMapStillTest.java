/*
 * Exercises the ComplexMapStill applet through real AWT windows: helpers write PNG test images to
 * a temporary folder, answer its modal file dialogs from a background thread, and deliver button,
 * Enter and mouse events straight to components with dispatchEvent. Each test then reads the
 * applet's fields (pixel buffers, image sizes, markers, tooltips) and compares them with values
 * worked out by hand. For a 320x240 image, 160 pixels make one unit and the centre pixel (160,120)
 * is 0. A test must queue its answers with answer before the click or init that opens a dialog,
 * since that call blocks until the dialog closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.jtem.mfc.field.Complex;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGQTable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** Drives ComplexMapStill through its real windows; needs a display (Xvfb in CI). */
public class ComplexMapStillTest {
    /**
     * Holds every image and output file a test makes; the save test counts its entries to prove a
     * cancel wrote nothing.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A dialog that is never answered leaves the clicking thread blocked, so this limit turns a
     * hang into a failure.
     */
    @Rule public Timeout timeout = Timeout.seconds(60);

    @After
    public void closeWindows() {
        // Disposes frames left by main or started, and any dialogs, so the window searches in
        // answer and in the main test see only the current test's windows.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /** A 320x240 image whose colour tells the position of each pixel. */
    File gradient() throws Exception {
        // Red grows with x and green with y, blue is fixed at 128, so no pixel is ever black;
        // pixel (160,120) gets red 40800/319 = 127 and green 30600/239 = 128 by integer division.
        BufferedImage b = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 320; x++)
            for (int y = 0; y < 240; y++)
                b.setRGB(x, y, new Color(x * 255 / 319, y * 255 / 239, 128).getRGB());
        // PNG is lossless, so ImageIO.read gives back exactly these pixels for exact comparisons.
        return write(b);
    }

    File write(BufferedImage b) throws Exception {
        // Each call makes a new empty file with a unique name in the temporary folder.
        File f = folder.newFile();
        ImageIO.write(b, "png", f);
        return f;
    }

    /** Answers the next file dialogs in turn, as a user would: a file is chosen, null cancels. */
    static void answer(File... choices) {
        // Runs apart from the test thread because that thread stays blocked inside the click or
        // init that showed the modal dialog.
        Thread t = new Thread(() -> {
            for (File choice : choices) {
                FileDialog dialog = null;
                // Polls every 50 ms until some dialog is visible, taking the last visible
                // FileDialog found.
                while (dialog == null) {
                    for (Window w : Window.getWindows())
                        if (w instanceof FileDialog && w.isVisible()) dialog = (FileDialog) w;
                    pause();
                }
                // For a null choice nothing is set, so the dialog is closed with no file, as after
                // a cancel.
                if (choice != null) {
                    // The directory ends in a separator and the name is set alone, as the dialog
                    // reports them after a real selection.
                    dialog.setDirectory(choice.getParent() + File.separator);
                    dialog.setFile(choice.getName());
                }
                // Hiding the dialog releases the blocked caller; waiting until it is really hidden
                // keeps the same dialog from being taken as the next one.
                dialog.setVisible(false);
                while (dialog.isVisible()) pause();
            }
        });
        // Daemon, so a thread still waiting for a dialog that never comes does not keep the JVM
        // alive.
        t.setDaemon(true);
        t.start();
    }

    static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The applet as its no-argument init starts it, in a Frame as main does. */
    ComplexMapStill started(File image) {
        // Built without init, so the dialog answer can be queued first.
        ComplexMapStill cm = new ComplexMapStill();
        Frame f = new Frame();
        f.add(cm);
        f.setVisible(true);
        // Must precede init, which opens the image dialog and blocks until it is answered.
        answer(image);
        cm.init();
        return cm;
    }

    static Button button(Container c, String label) {
        // Depth-first search through nested panels; it gives null when no button has the label,
        // and click then fails with a NullPointerException.
        for (Component k : c.getComponents()) {
            if (k instanceof Button && ((Button) k).getLabel().equals(label)) return (Button) k;
            if (k instanceof Container && button((Container) k, label) != null) return button((Container) k, label);
        }
        return null;
    }

    static void click(ComplexMapStill cm, String label) {
        Button b = button(cm, label);
        // dispatchEvent runs the button's listeners on this thread, so the action and any
        // recomputation have finished when click returns.
        b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
    }

    static void type(TextField field, String text) {
        // Sets the text, then sends the action event that pressing Enter would, so the listener
        // reads the new text.
        field.setText(text);
        field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, text));
    }

    static void mouse(Component c, int id, int x, int y) {
        // No modifiers, time 0, one click, not a popup trigger.
        c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false));
    }

    static void assertNearColour(int expected, int actual) {
        // Compares blue, green and red (shifts 0, 8, 16), each within 2; the alpha byte is
        // ignored.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 2);
    }

    static void assertAt(double x, double y, ComplexMapStill.Marker m) {
        assertEquals(x, m.getX(), 1e-9);
        assertEquals(y, m.getY(), 1e-9);
    }

    @Test
    public void mainOpensTheWindowsAndShowsTheChosenImageDeformed() throws Exception {
        File image = gradient();
        answer(image);
        ComplexMapStill.main(new String[0]);
        ComplexMapStill cm = null;
        // Finds the Frame that main opened by its first component being the applet.
        for (Window w : Window.getWindows())
            if (w.isVisible() && w instanceof Frame && ((Frame) w).getComponentCount() > 0
                    && ((Frame) w).getComponent(0) instanceof ComplexMapStill)
                cm = (ComplexMapStill) ((Frame) w).getComponent(0);
        // Components 2 to 8 are the panels of preset buttons walked in
        // eachPresetSetsItsFormulaAndRecomputes.
        assertEquals(11, cm.getComponentCount());
        assertTrue(cm.finalF.isVisible() && cm.originalF.isVisible());
        BufferedImage original = ImageIO.read(image);
        assertEquals(original.getRGB(7, 5), cm.originalBuff.getRGB(7, 5));
        // sin(z*Pi) sends the centre to 0 and pixel (240,120), z=0.5, to 1: the left edge.
        assertNearColour(original.getRGB(160, 120), cm.finalBuff.getRGB(160, 120));
        assertNearColour(original.getRGB(0, 120), cm.finalBuff.getRGB(240, 120));
    }

    @Test
    public void loadAsksAgainUntilAFileGivesAnImageOfAcceptedSizeOrIsCancelled() throws Exception {
        // A cancel at the start leaves no image; one can be loaded afterwards.
        ComplexMapStill cm = started(null);
        // x0 holds the loaded image's width: 0 with none, 320 after the gradient, 160 after the
        // blue image.
        assertEquals(0, cm.x0);
        assertTrue(cm.originalF.isVisible());
        // With no image, saving opens no dialog, so this click returns.
        click(cm, "Sauvegarder l'image d\u00e9form\u00e9e");
        answer(gradient());
        click(cm, "Charger une image \u00e0 d\u00e9former");
        BufferedImage loaded = cm.originalBuff;
        assertEquals(320, cm.x0);
        // Refused for its size; the next file is refused because ImageIO cannot read text as an
        // image.
        File tooLarge = write(new BufferedImage(3200, 3200, BufferedImage.TYPE_BYTE_GRAY));
        File notAnImage = folder.newFile();
        Files.writeString(notAnImage.toPath(), "no image");
        BufferedImage blue = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 160; x++)
            for (int y = 0; y < 120; y++)
                blue.setRGB(x, y, 0x0000FF);
        // A cancel after two refused files keeps the loaded image and its size.
        answer(tooLarge, notAnImage, null);
        click(cm, "Charger une image \u00e0 d\u00e9former");
        // The very same buffer object is kept, not a reloaded copy.
        assertSame(loaded, cm.originalBuff);
        assertEquals(320, cm.x0);
        assertEquals(240, cm.y0);
        assertTrue(cm.originalF.isVisible());
        answer(write(blue));
        click(cm, "Charger une image \u00e0 d\u00e9former");
        assertEquals(160, cm.x0);
        assertEquals(120, cm.y0);
        assertEquals(0x0000FF, cm.originalBuff.getRGB(5, 5) & 0xFFFFFF);
        // Every pixel of the blue image is blue, so any final pixel must be blue, wherever it
        // maps.
        assertEquals(0x0000FF, cm.finalBuff.getRGB(300, 200) & 0xFFFFFF);
        // The image of z0 sits at the centre of the new 160x120 image.
        assertAt(80, 60, cm.fz_start);
    }

    @Test
    public void enterInTheFormulaFieldDeformsByItOrElseByZ() throws Exception {
        ComplexMapStill cm = started(gradient());
        BufferedImage original = cm.originalBuff;
        type(cm.expression, "-z");
        // Under -z, pixel (100,50) takes the colour reflected through the centre: (320-100,
        // 240-50) = (220,190).
        assertNearColour(original.getRGB(220, 190), cm.finalBuff.getRGB(100, 50));
        // The first does not parse; the second parses but cannot be evaluated.
        for (String bad : new String[] {"sin(", "z+\"a\""}) {
            // Resetting to -z first makes a fallback to z visible, since under z pixel (100,50)
            // shows its own colour.
            type(cm.expression, "-z");
            type(cm.expression, bad);
            assertNearColour(original.getRGB(100, 50), cm.finalBuff.getRGB(100, 50));
        }
    }

    Complex valueAt(ComplexMapStill cm, double re, double im) {
        Complex w = new Complex();
        w.assign(re, im);
        return cm.value(cm.config, w);
    }

    @Test
    public void eachPresetSetsItsFormulaAndRecomputes() throws Exception {
        ComplexMapStill cm = started(gradient());
        // Only the fields change here; each preset click below recomputes at 80x60.
        cm.width.setText("80");
        cm.height.setText("60");
        for (int row = 2; row <= 8; row++) {
            for (Component k : ((Panel) cm.getComponent(row)).getComponents()) {
                String label = ((Button) k).getLabel();
                cm.expression.setText("");
                // A black buffer shows whether the click recomputed: gradient pixels always have
                // blue 128, so a recomputed pixel is never 0.
                cm.finalBuff = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
                click(cm, label);
                assertNotEquals(label, "", cm.expression.getText());
                assertNotEquals(label, 0, cm.finalBuff.getRGB(7, 3) & 0xFFFFFF);
                // Only "z" may give back z: any other formula that fell back to z did not parse.
                assertEquals(label, label.equals("z"), valueAt(cm, 0.3, 0.2).re == 0.3);
            }
        }
        click(cm, "i z");
        // i(0.3+0.2i) = -0.2+0.3i.
        assertEquals(-0.2, valueAt(cm, 0.3, 0.2).re, 1e-12);
        assertEquals(0.3, valueAt(cm, 0.3, 0.2).im, 1e-12);
        // Each polynomial agrees with its function near the point it is taken about.
        String[][] pairs = {{"cos", "Taylor cos", "0.3"}, {"sin", "Taylor sin", "0.3"}, {"tan", "Taylor tan", "0.1"},
            {"log", "Taylor log", "1.2"}, {"exp", "Taylor exp", "0.01"}, {"exp", "Prod exp", "0.01"}};
        for (String[] p : pairs) {
            // Each function and its polynomial are evaluated at re + 0.01i.
            double re = Double.parseDouble(p[2]);
            click(cm, p[0]);
            Complex f = valueAt(cm, re, 0.01);
            click(cm, p[1]);
            Complex t = valueAt(cm, re, 0.01);
            assertEquals(p[1], f.re, t.re, 1e-5);
            assertEquals(p[1], f.im, t.im, 1e-5);
        }
    }

    @Test
    public void enterInASizeFieldRecomputesAtThatSizeOr800x600() throws Exception {
        ComplexMapStill cm = started(gradient());
        // Before any size is typed, the final image is 240 high, like the loaded gradient.
        assertEquals(240, cm.finalBuff.getHeight());
        cm.width.setText("400");
        // Width is set silently; Enter in the height field makes the recompute read both fields.
        type(cm.height, "300");
        assertEquals(400, cm.finalBuff.getWidth());
        assertEquals(300, cm.finalBuff.getHeight());
        String[][] refused = {{"0", "300"}, {"3000", "2000"}};
        for (String[] size : refused) {
            // Cleared so the assertions can only pass on a buffer made by this Enter.
            cm.finalBuff = null;
            cm.height.setText(size[1]);
            type(cm.width, size[0]);
            assertEquals(800, cm.finalBuff.getWidth());
            assertEquals(600, cm.finalBuff.getHeight());
        }
    }

    @Test
    public void draggingAMarkerMovesItsImageUnderF() throws Exception {
        ComplexMapStill cm = started(gradient());
        click(cm, "2 z");
        // A drag that starts outside both circles moves nothing.
        mouse(cm.finalT, MouseEvent.MOUSE_PRESSED, 100, 100);
        mouse(cm.finalT, MouseEvent.MOUSE_DRAGGED, 20, 20);
        mouse(cm.finalT, MouseEvent.MOUSE_RELEASED, 20, 20);
        assertAt(160, 120, cm.z_start);
        assertAt(240, 60, cm.z_end);
        // z0 = 0.875+0.625i, f(z0) = 1.75+1.25i: pixel (440,-80), wrapped to (120,160).
        mouse(cm.finalT, MouseEvent.MOUSE_PRESSED, 161, 119);
        mouse(cm.finalT, MouseEvent.MOUSE_DRAGGED, 300, 20);
        mouse(cm.finalT, MouseEvent.MOUSE_RELEASED, 300, 20);
        assertAt(300, 20, cm.z_start);
        assertAt(120, 160, cm.fz_start);
        // z1 = -0.375-0.1875i, f(z1) = -0.75-0.375i: pixel (40,180).
        mouse(cm.finalT, MouseEvent.MOUSE_PRESSED, 240, 60);
        mouse(cm.finalT, MouseEvent.MOUSE_DRAGGED, 100, 150);
        mouse(cm.finalT, MouseEvent.MOUSE_RELEASED, 100, 150);
        assertAt(100, 150, cm.z_end);
        assertAt(40, 180, cm.fz_end);
    }

    @Test
    public void hoveringAMarkerShowsItsValue() throws Exception {
        ComplexMapStill cm = started(gradient());
        click(cm, "-z");
        mouse(cm.finalT, MouseEvent.MOUSE_MOVED, 160, 120);
        assertEquals("z0 = +0.0000+0.0000i", cm.finalT.getToolTipText());
        mouse(cm.finalT, MouseEvent.MOUSE_MOVED, 240, 60);
        // (240,60) gives ((240-160)/160, (120-60)/160) = 0.5+0.375i.
        assertEquals("z1 = +0.5000+0.3750i", cm.finalT.getToolTipText());
        // Releasing the blue marker recomputes its image under the new f.
        mouse(cm.finalT, MouseEvent.MOUSE_PRESSED, 240, 60);
        mouse(cm.finalT, MouseEvent.MOUSE_RELEASED, 240, 60);
        // f(z1) = -0.5-0.375i lies at pixel (80,180) of the original image.
        mouse(cm.originalT, MouseEvent.MOUSE_MOVED, 80, 180);
        assertEquals("f(z1) = -0.5000-0.3750i", cm.originalT.getToolTipText());
        mouse(cm.originalT, MouseEvent.MOUSE_MOVED, 160, 120);
        assertTrue(cm.originalT.getToolTipText().startsWith("f(z0) = "));
    }

    @Test
    public void saveWritesTheDeformedImageAsAJpegOfQuality95() throws Exception {
        ComplexMapStill cm = started(gradient());
        click(cm, "z");
        File out = new File(folder.getRoot(), "out.jpg");
        // Counted before the cancelled save; an unchanged count shows no file was written.
        int files = folder.getRoot().list().length;
        answer((File) null);
        click(cm, "Sauvegarder l'image d\u00e9form\u00e9e");
        assertEquals(files, folder.getRoot().list().length);
        answer(out);
        click(cm, "Sauvegarder l'image d\u00e9form\u00e9e");
        // Read through an ImageReader rather than ImageIO.read so the image metadata, with its
        // quantisation tables, is available.
        ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        reader.setInput(ImageIO.createImageInputStream(out));
        BufferedImage saved = reader.read(0);
        assertEquals(320, saved.getWidth());
        assertNearColour(cm.finalBuff.getRGB(100, 100), saved.getRGB(100, 100));
        IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_jpeg_image_1.0");
        // Quality 95 scales the first luminance divisor, 16 in the standard table, down to 2.
        assertEquals(2, ((JPEGQTable) ((IIOMetadataNode) tree.getElementsByTagName("dqtable").item(0)).getUserObject()).getTable()[0]);
    }

    @Test
    public void pixelsMapToComplexNumbersAndBackIntoTheOriginal() {
        ComplexMapStill cm = new ComplexMapStill();
        // No init here; x0,y0 and x1,y1 are set by hand to 320x240.
        cm.x0 = cm.x1 = 320;
        cm.y0 = cm.y1 = 240;
        Complex z = new Complex();
        // (320,0) gives re = (320-160)/160 = 1, im = (120-0)/160 = 0.75.
        cm.fromPoint(z, 320, 0);
        assertEquals(1, z.re, 0);
        assertEquals(0.75, z.im, 0);
        z.assign(1, 0.5);
        // Inverse mapping: x = 160 + 160*1 = 320, y = 120 - 160*0.5 = 40.
        cm.toPixel(z);
        assertEquals(320, z.re, 0);
        assertEquals(40, z.im, 0);
        // Wrapped into 0..319 x 0..239: 720 and -80 (from 3.5+1.25i), then -320 and 120 (from -3).
        z.assign(3.5, 1.25);
        cm.modBack(z);
        assertEquals(80, z.re, 0);
        assertEquals(160, z.im, 0);
        z.assign(-3, 0);
        cm.modBack(z);
        assertEquals(0, z.re, 0);
        assertEquals(120, z.im, 0);
    }

    @Test
    public void moyenneBlendsEachChannelAndDropsAlpha() {
        // The result is 0.75 of the first plus 0.25 of the second per channel: red 16+0.25*(48-16)
        // = 24 = 0x18, green 64+12 = 0x4C, blue 64+16 = 0x50, alpha 0.
        assertEquals(0x184C50, ComplexMapStill.moyenne(0xFF104040, 0xFF307080, 0.25));
    }
}
