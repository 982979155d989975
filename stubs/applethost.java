// A stand-in for the browser's applet host, which is gone: it opens wordcol in a window, hands it
// its code base and its parameters, and prints the pages that the game asks the browser to open.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class applethost implements AppletStub, AppletContext
{

	Map<String, String> params = new HashMap<>();
	URL codebase;
	boolean active;
	Frame frame = new Frame("wordcol");
	wordcol game = new wordcol();

public static void main (String args[]) throws MalformedURLException
{
	new applethost(args);
}

// args are applet parameters as name=value, e.g. buyurl=http://localhost:8000/download.html
public applethost (String args[]) throws MalformedURLException
{
	for (String a : args) {
		int eq = a.indexOf('=');
		if (eq>0) params.put(a.substring(0, eq), a.substring(eq+1));
	}
	// The folder or jar root that holds wordcol.class, wordlist.dat and the art.
	String c = wordcol.class.getResource("wordcol.class").toString();
	codebase = new URL(c.substring(0, c.lastIndexOf('/')+1));

	game.setPreferredSize(new Dimension(500, 400));
	game.setStub(this);
	frame.add(game, BorderLayout.CENTER);
	frame.pack();
	game.setVisible(false);
	frame.addWindowListener(new WindowAdapter() {
		public void windowClosing (WindowEvent e) {
			active = false;
			game.stop();
			game.destroy();
			System.exit(0);
		}
	});
	frame.setVisible(true);
	game.init();
	game.setVisible(true);
	active = true;
	game.start();
}

public boolean isActive () { return active; }
public URL getDocumentBase () { return codebase; }
public URL getCodeBase () { return codebase; }
public String getParameter (String name) { return params.get(name); }
public AppletContext getAppletContext () { return this; }
public void appletResize (int width, int height) {}

public AudioClip getAudioClip (URL url) { return Applet.newAudioClip(url); }
public Image getImage (URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
public Applet getApplet (String name) { return null; }
public Enumeration<Applet> getApplets () { return Collections.enumeration(Collections.<Applet>singletonList(game)); }
public void showDocument (URL url) { showDocument(url, "_self"); }
// No browser is started: the address and the target are printed.
public void showDocument (URL url, String target) { System.out.println(url + " " + target); }
public void showStatus (String status) {}
public void setStream (String key, InputStream stream) {}
public InputStream getStream (String key) { return null; }
public Iterator<String> getStreamKeys () { return Collections.emptyIterator(); }

}
