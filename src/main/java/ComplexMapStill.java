/*
 * Turns a loaded picture into a deformed picture by sampling it through a complex function typed
 * as an expression. Each output pixel is turned into a complex number z by fromPoint, and f(z) is
 * evaluated through config by value. The result is turned into source pixel coordinates and
 * wrapped into the picture by modBack, so the picture repeats like tiles, and moyenne blends the
 * four neighbouring source pixels. One window shows the source with markers at f(z0) and f(z1),
 * and the other shows the result with draggable markers z0 and z1. Buttons, text fields and drags
 * all go through computeImage or moveStartPoint/moveEndPoint, which need loadImage to have set x0,
 * y0 and originalBuff first.
 */
import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import de.jtem.mathExpr.ExpressionConfiguration;
import de.jtem.mathExpr.evaluator.Variable;
import de.jtem.mathExpr.evaluator.complexEvaluator.ComplexType;
import de.jtem.mfc.field.Complex;

import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

public class ComplexMapStill extends Applet implements ActionListener, Runnable {
    private static final long serialVersionUID = 1L;

    /**
     * Stroke width in pixels for the marker circles drawn by both overlays.
     */
    public static final int thickness=2;

    /**
     * The source picture, redrawn as packed RGB; x0 and y0 are its size and stay 0 until a picture
     * is loaded, and the wrapping in computeImage and subtractFactor divides by them.
     */
    BufferedImage originalBuff;
    int x0, y0;
    
    final JFrame originalF = new JFrame("Espace d'arriv\u00e9e");
    final JFrame finalF = new JFrame("Espace de d\u00e9part (bougez les points rouge et bleu)");
    final JFrame partialSumF = new JFrame("Somme partielle");
    BufferedImage finalBuff;
    BufferedImage partialSumBuff;
    /**
     * Output size; fromPoint and toPixel both scale by half of x1, so init sets these before it
     * places the markers.
     */
    int x1, y1;
    Point2D.Double z_Start = new Point2D.Double();
    Point2D.Double z_End = new Point2D.Double();
    /**
     * Each Marker keeps the Point2D it is given as its centre, so moving a marker also moves
     * z_Start or z_End.
     */
    Marker z_start = new Marker(z_Start);
    Marker z_end = new Marker(z_End);
    
    /**
     * These markers sit on the source picture, placed in its pixel coordinates by moveStartPoint
     * and moveEndPoint.
     */
    Point2D.Double fz_Start = new Point2D.Double();
    Marker fz_start = new Marker(fz_Start);
    Point2D.Double fz_End = new Point2D.Double();
    Marker fz_end = new Marker(fz_End);
    
    JLayeredPane layeredPaneF;
    JLabel finalL;
    JLabel finalT;
    JPanel finalPanel;

    JLayeredPane layeredPaneO;
    JLabel originalL;
    JLabel originalT;
    JPanel originalPanel;


    final ImageIcon finalImage = new ImageIcon();
    final ImageIcon originalImage = new ImageIcon();

    /**
     * Holds the parsed expression and the complex variable z; value evaluates it, and init must
     * define the variable before the first setExpression.
     */
    public ExpressionConfiguration config=new ExpressionConfiguration(ComplexType.TYPE);
    public ExpressionConfiguration configPoly;
    TextField expression;
    TextField width;
    TextField height;

    /**
     * The Complex registered as variable "z" in init; value copies it as the result when
     * evaluation throws.
     */
    Complex z=new Complex();
    Variable zVar;



    /**
     * Sets the variable, evaluates the current expression and copies the result into a new
     * Complex, so callers may keep or change it; any exception gives a copy of the field z
     * instead.
     */
    public Complex value(ExpressionConfiguration con, Complex z_0) {
        Complex fz = new Complex();
        zVar.setValue(z_0);
        try{
            fz.assign((Complex)(con.evaluateExpression()));
        }
        catch(Exception e){
            fz.assign(z);
        }
        return(fz);
    }
 
    /**
     * Applet entry point; uses a 320 by 240 output size.
     */
    public void init() {
        init(320, 240);
    }
    public void init(int x, int y) {
        x1=x;
        y1=y;
        // With 320 by 240, hx=160 and hy=120, so z_start sits at pixel (160,120), which is z=0,
        // and z_end at (240,60), which fromPoint turns into 0.5+0.375i.
        int hx = x>>1, hy = y>>1;
        z_start.setLocation(hx, hy);
        z_end.setLocation((hx*3)/2, hy/2);
        // fromPoint reads x1 and y1, which is why they are assigned above.
        fromPoint(z_0, z_start);
        fromPoint(z_1, z_end);
 
        finalF.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        finalPanel = new JPanel();
        layeredPaneF = new JLayeredPane();
        finalL = new JLabel(finalImage);

        // Only the output overlay takes presses and drags; the source overlay below gets motion
        // events only, for its tooltips.
        finalT = new FinalCurve();
        MouseHandlers handler = new MouseHandlers();
        finalT.addMouseListener(handler);
        finalT.addMouseMotionListener(handler);
        
        // The overlay at position 0 is in front of the image label, so the markers are drawn over
        // the picture.
        layeredPaneF.add(finalL, 1);
        layeredPaneF.add(finalT, 0);
        
        finalPanel.add(layeredPaneF);
        finalF.setContentPane(finalPanel);
        finalF.pack();
        
        finalF.setVisible(true);

        originalF.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        originalPanel = new JPanel();
        layeredPaneO = new JLayeredPane();
        originalL = new JLabel(originalImage);
        originalT = new OriginalCurve();
        originalT.addMouseMotionListener(new MouseHandlers());

        layeredPaneO.add(originalL, 1);
        layeredPaneO.add(originalT, 0);
        originalPanel.add(layeredPaneO);
        originalF.setContentPane(originalPanel);
        originalF.pack();
        
        originalF.setVisible(true);

        // our default presentation for this applet will be a
        // grid layout
        setLayout( new GridLayout(11,1) );
 
        // interaction within this applet, such as this listener
        // for buttons, is done by implementing the ActionListener
        // interface and also registering appropriate listeners for
        // each component requiring actions
        Button buttonL = new Button("Charger une image \u00e0 d\u00e9former");
        buttonL.addActionListener(this);
        add(buttonL);
        
        // Every button and text field reports to actionPerformed, which picks the action from the
        // label; the eleven components added here fill the eleven grid rows.
        Panel expPanel = new Panel();
        expPanel.add(new Label("f(z)="));
        expression = new TextField("sin(z*Pi)",30);
        expression.addActionListener(this);
        expPanel.add(expression);
        add(expPanel);
        // Defined before setExpression so the parser knows z; value later sets this variable for
        // each point.
        zVar=config.defineVariable("z", z, ComplexType.TYPE);
        config.setExpression(expression.getText());
 
        Panel simple=new Panel();
        // actionPerformed copies any label containing z, except 1/z^2, into the expression field
        // as it stands, so these labels are also the formulas used.
        Button id = new Button("z");
        id.addActionListener(this);
        simple.add(id);
        Button dz = new Button("2 z");
        dz.addActionListener(this);
        simple.add(dz);
        Button mz = new Button("-z");
        mz.addActionListener(this);
        simple.add(mz);
        Button iz = new Button("i z");
        iz.addActionListener(this);
        simple.add(iz);
        Button irz = new Button("(1+i) z");
        irz.addActionListener(this);
        simple.add(irz);
        add(simple);
        
        Panel simple2=new Panel();
        Button z2 = new Button("z^2");
        z2.addActionListener(this);
        simple2.add(z2);
        Button z3 = new Button("z^3");
        z3.addActionListener(this);
        simple2.add(z3);
        Button inv = new Button("1/z");
        inv.addActionListener(this);
        simple2.add(inv);
        Button bip = new Button("bipole");
        bip.addActionListener(this);
        simple2.add(bip);
        add(simple2);


 
        Panel poly=new Panel();
        Button poly1 = new Button("Poly1");
        poly1.addActionListener(this);
        poly.add(poly1);
        Button poly2 = new Button("Poly2");
        poly2.addActionListener(this);
        poly.add(poly2);
        Button inv2 = new Button("1/z^2");
        inv2.addActionListener(this);
        poly.add(inv2);
        Button frac = new Button("Fraction");
        frac.addActionListener(this);
        poly.add(frac);
        add(poly);


        Panel transc=new Panel();
        Button exp = new Button("exp");
        exp.addActionListener(this);
        transc.add(exp);
        Button log = new Button("log");
        log.addActionListener(this);
        transc.add(log);
        Button spirale1 = new Button("spirale1");
        spirale1.addActionListener(this);
        transc.add(spirale1);
        Button spirale2 = new Button("spirale2");
        spirale2.addActionListener(this);
        transc.add(spirale2);
        Button spirale3 = new Button("spirale3");
        spirale3.addActionListener(this);
        transc.add(spirale3);
        add(transc);

        Panel taylor=new Panel();
        Button taylor_exp = new Button("Taylor exp");
        taylor_exp.addActionListener(this);
        taylor.add(taylor_exp);
        Button taylor_log = new Button("Taylor log");
        taylor_log.addActionListener(this);
        taylor.add(taylor_log);
        Button prod_exp = new Button("Prod exp");
        prod_exp.addActionListener(this);
        taylor.add(prod_exp);
        add(taylor);


        Panel circ=new Panel();
        Button cos = new Button("cos");
        cos.addActionListener(this);
        circ.add(cos);
        Button sin = new Button("sin");
        sin.addActionListener(this);
        circ.add(sin);
        Button tan = new Button("tan");
        tan.addActionListener(this);
        circ.add(tan);
        add(circ);
        Panel taylCirc=new Panel();
        Button tay_cos = new Button("Taylor cos");
        tay_cos.addActionListener(this);
        taylCirc.add(tay_cos);
        Button tay_sin = new Button("Taylor sin");
        tay_sin.addActionListener(this);
        taylCirc.add(tay_sin);
        Button tay_tan = new Button("Taylor tan");
        tay_tan.addActionListener(this);
        taylCirc.add(tay_tan);
        add(taylCirc);


        Panel taille = new Panel();
        taille.add(new Label("Taille: "));
        // The leading space is removed by trim in computeImage before parseInt.
        width = new TextField(" "+x);
        height = new TextField(" "+y);
        taille.add(width);
        taille.add(height);
        width.addActionListener(this);
        height.addActionListener(this);
        add(taille);

        Button buttonS = new Button("Sauvegarder l'image d\u00e9form\u00e9e");
        buttonS.addActionListener(this);
        add(buttonS);

        resize( getPreferredSize() );

        // loadImage must come first: it sets x0, y0 and originalBuff, without which computeImage
        // draws nothing and the marker methods return early.
        loadImage();
        computeImage();
        moveStartPoint();
        moveEndPoint();

        Thread tr=new Thread(this);
        tr.start();
    }

    public void run() {
    }

    /**
     * Writes the output picture as a JPEG with quality 0.95; errors are printed, and closing the
     * stream is still attempted after a failed encode.
     */
    public void saveImage() {
        // Before the first image is loaded there is nothing to save.
        if (finalBuff == null) return;
        // A cancelled dialog gives a null file name and nothing is written.
        FileDialog dlg = new FileDialog(finalF, "Image d\u00e9form\u00e9e (jpg)", FileDialog.SAVE);
        dlg.setVisible(true);
        if (dlg.getFile() == null) {
            return;
        }
        String fileout = dlg.getDirectory() + dlg.getFile();
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(fileout));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(finalBuff);

        
        int quality =95;
        quality= Math.max(0, Math.min(quality,100));
        param.setQuality(quality/100.0f,false);
        encoder.setJPEGEncodeParam(param);
        try {
            encoder.encode(finalBuff);
        } catch (ImageFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String popLoad(){

    	// The source window is hidden while a file is chosen; loadImage shows it again afterwards.
    	originalF.setVisible(false);
    	FileDialog dlg = new FileDialog(originalF, "Image à déformer", FileDialog.LOAD);
        dlg.setVisible(true);
        // A cancelled dialog returns null.
        if (dlg.getFile() == null) {
            return null;
        }
        return(dlg.getDirectory() + dlg.getFile());
    }
    
    
    /**
     * Asks for a file, waits until it is fully loaded, copies it at its own size into originalBuff
     * and sizes the source window to it, setting x0 and y0 on the way.
     */
    public void loadImage() {

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Image image=null;
        String imgFile= popLoad();
        // A cancel keeps the image already loaded, with its size, and shows its window again.
        // Before the first image there is none, and x0 stays 0.
        if (imgFile == null) {
            x0 = (originalBuff == null) ? 0 : originalBuff.getWidth();
            y0 = (originalBuff == null) ? 0 : originalBuff.getHeight();
            originalF.setVisible(true);
            return;
        }
    	try{
            image = toolkit.createImage(imgFile);
    	}   		    		
		catch( java.lang.RuntimeException e1){
                    image=null;
		}
	// Reset to 0 so the size check below fails and the loop body runs at least once.
	x0=0;
	y0=0;		
	// Accepts only an image of positive size and at most 1E7 pixels. MediaTracker waits for the
	// full load because getWidth returns -1 while the size is still unknown.
	while( ((x0<0) ) || (x0*y0<=0) || (x0*y0>1E7) ) {
            MediaTracker mediaTracker = new MediaTracker(this);
            mediaTracker.addImage(image, 0);
            try{
                mediaTracker.waitForID(0);
            }
            catch (InterruptedException ie){
                System.err.println(ie);
            }

            if(image!=null){
                x0=image.getWidth(null);
                y0=image.getHeight(null);
            }

            // A size that the loop rejects asks for another file through a recursive call, which
            // lays out the frame itself and returns. The fixed network image is used only if that
            // call throws.
            if( (x0<=0) || (x0*y0<=0) || (x0*y0>1E7) ){
                try{
                    try{
                        loadImage();
                        originalF.pack();
                        originalF.setVisible(true);
                        return;
                    }
                    catch( Exception e1){
                        image = toolkit.createImage(new URL("http://images.example/img/frise320x240.jpg"));
                        x0=image.getWidth(null);
                        y0=image.getHeight(null);
                    }
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
            }
	}

        // Drawing into a TYPE_INT_RGB buffer makes getRGB return packed 0xRRGGBB values, which
        // moyenne expects; the null observer relies on MediaTracker having finished the load.
        originalBuff=new BufferedImage(x0, y0, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics2D = originalBuff.createGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics2D.drawImage(image, 0, 0, null);

        if ((x0 > 0) && (y0 > 0)) {
            originalImage.setImage(originalBuff);
            layeredPaneO.setPreferredSize(new Dimension(x0, y0));
            originalL.setIcon(originalImage);
            originalL.setBounds(0, 0, x0, y0);
            originalL.setBackground(Color.RED);            
            originalT.setBounds(0, 0, x0, y0);
            originalT.setBackground(Color.BLACK);
            originalT.setBorder(BorderFactory.createTitledBorder("Tobin"));

            originalPanel.add(layeredPaneO);
            originalF.setContentPane(originalPanel);
            originalF.pack();
            originalF.repaint();
            originalF.setVisible(true);

        }
    }
    
    /**
     * Reads the size fields and the expression, then fills finalBuff pixel by pixel; text that
     * parseInt cannot read throws NumberFormatException out of this method before anything is
     * drawn.
     */
    public void computeImage(){
        Complex z = new Complex();
        Complex fz = new Complex();

        if ((x0 > 0) && (y0 > 0)) {
            int r0, i0, r, i;
            double r_l, i_l;
            x1=Integer.parseInt(width.getText().trim());
            y1=Integer.parseInt(height.getText().trim());
            // A zero area or more than 4,000,000 pixels falls back to 800 by 600; for example 3000
            // by 2000 is 6,000,000 and is replaced, while the fields keep the typed text.
            if( (x1*y1==0) || (x1*y1>4000000) ){        		
                    x1=800;
                    y1=600;
            }
            // The buffer is kept when the size is unchanged, so a pixel whose lookup throws below
            // keeps its colour from the previous render.
            if( (finalBuff==null)||(finalBuff.getHeight()!=y1)||(finalBuff.getWidth()!=x1) ){
                finalBuff=new BufferedImage(x1, y1, BufferedImage.TYPE_INT_RGB);
            }
            String str = expression.getText();
            try{
                // An expression that fails to parse is replaced by the identity z.
                config.setExpression(str);
            }
            catch( Exception e){
                config.setExpression("z");
            }

            for(int x = 0; x<x1; x++)
                for(int y =0; y<y1; y++){
                    // Pixel to z, then f(z), then source pixel coordinates wrapped into the
                    // picture.
                    fromPoint(z, x, y);
                    fz.assign(value(config, z));
                    modBack(fz);
                    // With f(z)=z and equal sizes, pixel (x,y) comes back as (x,y), so both
                    // fractions are 0; moyenne with weight 0 returns its first colour, and the
                    // source pixel is copied unchanged.
                    r = (int) fz.re;
                    i = (int) fz.im;
                    r_l = fz.re-r;
                    i_l = fz.im-i;
                    // Truncation keeps the sign of the fraction, so a positive fraction blends
                    // with the next pixel and a negative one with the previous. Adding x0-1 gives
                    // the same neighbour as subtracting 1, modulo x0, without a negative index.
                    // For example, r=0, r_l=-0.3 and x0=320 give r0=319.
                    r0 = (r+(r_l>0?1:x0-1))%x0;
                    i0 = (i+(i_l>0?1:y0-1))%y0;
                    try{
                        // bilinear interpolation between the four neighbouring source pixels
                        finalBuff.setRGB(x, y,
                            moyenne(
                                moyenne(originalBuff.getRGB(r, i), originalBuff.getRGB(r, i0), Math.abs(i_l)),
                                moyenne(originalBuff.getRGB(r0, i), originalBuff.getRGB(r0, i0), Math.abs(i_l)),
                                Math.abs(r_l)
                            )
                        );
                    }
                    catch( Exception e ){
                    }
                }
            // Shows the new picture and resizes the output window to x1 by y1.
            finalImage.setImage(finalBuff);
            layeredPaneF.setPreferredSize(new Dimension(x1, y1));
            finalL.setIcon(finalImage);
            finalL.setBounds(0, 0, x1, y1);
            finalT.setBounds(0, 0, x1, y1);
            finalT.setBorder(BorderFactory.createTitledBorder("Tobin"));

            finalPanel.add(layeredPaneF);
            finalF.setContentPane(finalPanel);
            finalF.pack();
            finalF.repaint();
            finalF.setVisible(true);
        }
    }

    /**
     * Complex positions of the two draggable markers and their values under f; the tooltips in
     * mouseMoved show these.
     */
    Complex z_0 = new Complex(), z_1 = new Complex();
    Complex fz_0 = new Complex(), fz_1 = new Complex();

    /**
     * Uses the marker's pixel centre.
     */
    public void fromPoint(Complex z, Marker m){
        fromPoint(z, m.getX(), m.getY());
    }
    
    /**
     * Centres on the output picture, flips y so imaginary parts grow upward, and divides both axes
     * by half the width so pixels stay square; with 320 by 240, pixel (0,0) gives -1+0.75i.
     */
    public void fromPoint(Complex z, double x, double y){
    	int hx1=x1>>1, hy1=y1>>1;
        z.assign((x-hx1)/hx1,(hy1-y)/hx1);
    }

    /**
     * Undoes fromPoint: multiplies by half the output width, conjugates to flip y back and moves
     * the origin to the source centre; with 320 by 240 on both sides, f=1 gives pixel (320,120),
     * which modBack wraps to (0,120).
     */
    public void toPixel(Complex f){
    	int hx0=x0>>1, hy0=y0>>1, hx1=x1>>1;
        f.assignTimes(hx1);
        f.assignConjugate();
        f.assignPlus(hx0, hy0);
    }
    
    // Converts f to pixel coordinates of the original image, wrapped into its bounds;
    // returns the offset that was subtracted.
    public Complex modBack(Complex f){
    	toPixel(f);
        Complex mB=subtractFactor(f);
        f.assignMinus(mB);
        return(mB);
    }
    
    /**
     * Allocating form of the method below.
     */
    public Complex subtractFactor(Complex f){
    	Complex c=new Complex();
    	subtractFactor(f, c);
    	return(c);
    }
    
    /**
     * Builds a multiple of the image size from the truncated coordinates. The quotient is stepped
     * down where Java division, which truncates toward zero, left it above r/x0. With x0=320, r=700
     * gives 640, r=-5 gives -320 and r=-320 gives -320, and subtracting those leaves 60, 315 and 0.
     */
    public void subtractFactor(Complex f, Complex result){
    	int r = (int) f.re, i = (int) f.im;
    	int q_r = r/x0, q_i = i/y0;
    	if(q_r*x0>r) q_r--;
    	if(q_i*y0>i) q_i--;
    	result.assign(q_r * x0, q_i * y0);
    }


    /**
     * Re-reads z0 from its marker, evaluates f and moves the red source marker to the wrapped
     * pixel position, then repaints both overlays.
     */
    public void moveStartPoint(){
        // With no image loaded (the first load was cancelled) there is nothing to mark, and
        // subtractFactor would divide by zero.
        if (x0 <= 0) return;
        fromPoint(z_0, z_start);
        fz_0.assign(value(config, z_0));
        // A copy is converted so fz_0 keeps the value of f for the tooltip and not pixel
        // coordinates.
        Complex g = new Complex(fz_0);
        modBack(g);
        fz_start.setLocation(g.re, g.im);
        originalT.repaint();
        finalT.repaint();
    }
    
    public void moveEndPoint(){
        // Same as in moveStartPoint.
        if (x0 <= 0) return;
    	fromPoint(z_1, z_end);
        fz_1.assign( value(config, z_1));
        Complex g = new Complex(fz_1);
        modBack(g);
        fz_end.setLocation(g.re, g.im);
        originalT.repaint();
        finalT.repaint();
    }  	

    /**
     * Enter in any text field (expression, width or height) parses the expression again and
     * recomputes; button presses are picked by their label.
     */
    public void actionPerformed( ActionEvent event ){
    	// An exact class match; the buttons are Button objects and so take the other branch.
    	if (event.getSource().getClass() == TextField.class){

    		String str = expression.getText();
    		try{
    			config.setExpression(str);
    		}
    		catch( Exception e){
    			config.setExpression("z");
    		}
    		computeImage();
    	}
    	else{
    		String c = event.getActionCommand();
    		
    		// The == tests hold because a button's command defaults to its label, and equal string
    		// literals in one class are the same interned object.
    		if ( c == "Sauvegarder l'image d\u00e9form\u00e9e" ) {
    			saveImage();
    		}
    		else if( c == "Charger une image \u00e0 d\u00e9former" ) {	
    			loadImage();
        		computeImage();
        		moveStartPoint();
        		moveEndPoint();
    		}
    		else if(c.indexOf("z")!=-1 && c != "1/z^2"){
    			expression.setText(c);
    			computeImage();
    		}
    		else if( c == "1/z^2" ) {	
                    expression.setText("0.08/z^2");
                    computeImage();
    		}
    		else if( c == "spirale1" ) {	
                    expression.setText("log(z)*(240/320+3*i)/(2*Pi)");
                    computeImage();
    		}
    		else if( c == "spirale2" ) {	
                    expression.setText("log(z)*(240/320-4*i)/(2*Pi)");
                    computeImage();
    		}
    		else if( c == "spirale3" ) {	
                    expression.setText("(log(z-1/2)+log(z+1/2)+log(z-i/2)+log(z+i/2)+log(z))*(240/320-3*i)/(2*Pi)");
                    computeImage();
    		}
    		else if( c == "bipole" ) {	
                    expression.setText("1/(4*z^2-1)");
                    computeImage();
    		}
    		else if( c == "log" ) {	
                    expression.setText("log(z)*240/(Pi*320)");
                    computeImage();
    		}
    		else if( c == "exp" ) {	
                    expression.setText("exp(z)");
                    computeImage();
    		}
    		else if( c == "Taylor exp") {	
                    expression.setText("1+z+z^2/2");
                    computeImage();
    		}
    		else if( c == "Taylor log" ) {	
                    expression.setText("((z-1)-(z-1)^2/2+(z-1)^3/3-(z-1)^4/4+(z-1)^5/5-(z-1)^6/6+(z-1)^7/7)*240/(Pi*320)");
                    computeImage();
    		}
    		else if( c == "Poly1" ) {	
                    expression.setText("-5*(z^3/3-z/4)/2");
                    computeImage();
    		}
    		else if( c == "Poly2" ) {	
                    expression.setText("2*z^4+4*(1-i)*z^3/3-(1+i)*z^2-z");
                    computeImage();
    		}
    		else if( c == "Fraction" ) {	
                    expression.setText("((z-0.5)/(z+0.5))^2");
                    computeImage();
    		}
    		else if( c == "Prod exp" ) {	
                    expression.setText("((1+z/6)/(1-z/6))^3");
                    computeImage();
    		}		
    		else if( c == "cos" ) {	
                    expression.setText("cos(z*Pi)");
                    computeImage();
    		}
    		else if( c == "sin" ) {	
                    expression.setText("sin(z*Pi)");
                    computeImage();
    		}
    		else if( c == "tan" ) {	
                    expression.setText("(sin(z*Pi))/(cos(z*Pi))");
                    computeImage();
    		}
    		else if( c == "Taylor tan" ) {	
                    expression.setText("z*Pi+(z*Pi)^3/3+2*(z*Pi)^5/15+17*(z*Pi)^7/315");
                    computeImage();
    		}
    		else if( c == "Taylor sin" ) {	
                    expression.setText("(z*Pi)-(z*Pi)^3/6+(z*Pi)^5/120-(z*Pi)^7/5040");
                    computeImage();
    		}
    		else if( c == "Taylor cos" ) {	
                    expression.setText("1-(z*Pi)^2/2+(z*Pi)^4/24-(z*Pi)^6/720+(z*Pi)^8/40320");
                    computeImage();
    		}
    	}
    }



    // Linear blend of two RGB colours, channel by channel, with weight l on rgb1.
    public static int moyenne(int rgb0, int rgb1, double l){
    	int rflag=0x00FF0000, gflag=0x0000FF00, bflag=0x000000FF, r, g, b;
    	
    	// Each channel stays in its own bit position; the final mask drops the fraction that
    	// spills into lower bits, as 0xFF0000 times 0.5 is 0x7F8000, which becomes 0x7F0000.
    	r=(int)(((rgb1&rflag)-(rgb0&rflag))*l+(rgb0&rflag))&rflag;
    	g=(int)(((rgb1&gflag)-(rgb0&gflag))*l+(rgb0&gflag))&gflag;
    	b=(int)(((rgb1&bflag)-(rgb0&bflag))*l+(rgb0&bflag))&bflag;
    	return(r+g+b);
    }

	/**
	 * Runs the applet in a plain frame outside a browser with a 320 by 240 output size.
	 */
	public static void main(String[] args)
	{
		final Frame f=new Frame();
		f.setVisible(true);
		ComplexMapStill cm=new ComplexMapStill();
		f.add(cm);

		cm.init(320,240);
		f.pack();
	}

    /**
     * A circle of radius 3 around a centre that is shared with its owner, used for drawing and hit
     * tests.
     */
    class Marker {
        Ellipse2D.Double circle;
        Point2D.Double center;
        static final double radius = 3;

        public Marker(){
        	
        }

        /**
         * The centre is the given object itself, not a copy, and the circle starts around it.
         */
        public Marker(Point2D.Double control) {
            center = control;
            circle = new Ellipse2D.Double(control.x - radius, control.y
                    - radius, 2 * radius, 2 * radius);
        }

        public void draw(Graphics2D g2D) {
            g2D.draw(circle);
        }

        Point2D.Double getCenter() {
            return center;
        }

        public boolean contains(double x, double y) {
            return circle.contains(x, y);
        }
        
        /**
         * Moves centre and circle together so that drawing and contains stay on the same point.
         */
        public void setLocation(double x, double y){
        	center.x=x;
        	center.y=y;
            circle.x=x - radius;
            circle.y=y - radius;
        }
        
        public double getX(){
        	return(center.x);
        }

        public double getY(){
        	return(center.y);
        }
    }

    /**
     * Overlay for the output picture that paints only the red z0 and blue z1 circles.
     */
    class FinalCurve extends JLabel{
		private static final long serialVersionUID = 2846995418991124012L;

		public FinalCurve(){
                    
                }
		
		public void paint(Graphics g) {
                    Graphics2D g2D = (Graphics2D) g;
                    g2D.setStroke(new BasicStroke(thickness));
                    g2D.setPaint(Color.RED);
                    z_start.draw(g2D);

                    g2D.setPaint(Color.BLUE);
                    z_end.draw(g2D);
            }        
    }

    /**
     * Overlay for the source picture that paints only the red f(z0) and blue f(z1) circles.
     */
    class OriginalCurve extends JLabel{
		private static final long serialVersionUID = 8945748890547508160L;

		public OriginalCurve(){
                }
		
		public void paint(Graphics g) {
                    Graphics2D g2D = (Graphics2D) g;
                    g2D.setStroke(new BasicStroke(thickness));
                    g2D.setPaint(Color.RED);
                    fz_start.draw(g2D);

                    g2D.setPaint(Color.BLUE);
                    fz_end.draw(g2D);
            }        
    }

    /**
     * Each overlay gets its own instance, so selected is not shared between them.
     */
    class MouseHandlers extends MouseInputAdapter {
        
        /**
         * Checks a press inside a circle of radius 3; where both circles cover the point, the
         * start marker wins.
         */
        public void mousePressed(MouseEvent e) {
            if (z_start.contains(e.getX(), e.getY())) {
                selected = z_start;
            } else if (z_end.contains(e.getX(), e.getY())) {
                selected = z_end;
            }
        }
 
        /**
         * Recomputes the dragged marker's image once more, then ends the drag.
         */
        public void mouseReleased(MouseEvent e) {
            if(selected==z_start){
        	moveStartPoint();
            }
            else if(selected==z_end){
                moveEndPoint();
            }
            selected = null;
        }
 
        /**
         * Moves the selected marker to the mouse and updates its f marker while the mouse moves.
         */
        public void mouseDragged(MouseEvent e) {
            if (selected != null) {
                selected.setLocation(e.getX(), e.getY());
                if(selected==z_start){
                    fromPoint(z_0, z_start);
                    moveStartPoint();
                }
                else if(selected==z_end){
                    fromPoint(z_1, z_end);
                    moveEndPoint();
                }
                    
            }
        }
        
        // Shows the value of the point under the mouse as a tooltip.
        public void mouseMoved(MouseEvent evt) {
            int x = evt.getX();
            int y = evt.getY();
            // The explicit sign joins real and imaginary parts into one text such as
            // +0.5000+0.3750i.
            DecimalFormat f = new DecimalFormat("+0.0000;-0.0000");
            
            if(evt.getSource().getClass()==FinalCurve.class){
                if (z_start.contains(x, y)) {
                    finalT.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));	
                    finalT.setToolTipText("z0 = "+f.format(z_0.re)+f.format(z_0.im)+"i");                    
                }
                else if (z_end.contains(x, y)) {
                    finalT.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));	
                    finalT.setToolTipText("z1 = "+f.format(z_1.re)+f.format(z_1.im)+"i");                    
                }
                else{
                    finalT.setCursor(Cursor.getDefaultCursor());
                }
            }
			
            if(evt.getSource().getClass()==OriginalCurve.class){
                originalT.setCursor(Cursor.getDefaultCursor());
                if (fz_start.contains(x, y)) {
                    originalT.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                    originalT.setToolTipText("f(z0) = "+f.format(fz_0.re)+f.format(fz_0.im)+"i");                    
                }

                else if (fz_end.contains(x, y)) {
                    originalT.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));	
                    originalT.setToolTipText("f(z1) = "+f.format(fz_1.re)+f.format(fz_1.im)+"i");                    
                }
            }
        }
        Marker selected = null;// Null, or the Marker that is being dragged.
    }
 }
