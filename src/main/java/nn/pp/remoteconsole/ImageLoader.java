package nn.pp.remoteconsole;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

//
// This class loads images from the applet's code base or from the JAR.
//

public class ImageLoader {

  private Hashtable cache;

  Toolkit toolkit = Toolkit.getDefaultToolkit();

  private RemoteConsoleApplet applet;

  public ImageLoader(RemoteConsoleApplet applet) {
    cache = new Hashtable(5);
    this.applet = applet;
  }

  // // //
  //
  // Load the image
  //
  public Image getImage(String name) {

    Image image = null;

    if (null == name) {
      return null;
    }

    // Only non-null images are cached, so a name that fails to load is tried again on the next
    // call.
    if (null != (image = (Image) cache.get(name))) {
      return image;
    }

    // Netscape VMs read the bytes straight from the JAR through the class loader stream.
    if (System.getProperty("java.vendor").startsWith("Netscape")) {

      // Read the image bytes from the JAR directly
      image = loadImageOldJava(name);

    } else if (RemoteConsoleApplet.isJava31()) {

      // Load relative to the code base
      try {
        // The leading slash resolves the name from the root of the code base host, not from the
        // code base directory.
        URL url = new URL(applet.getCodeBase(), "/"+name);
        image = Toolkit.getDefaultToolkit().getImage(url);
      } catch (MalformedURLException urlEx) {
        return null;
      }

    } else {

      // Load through the class loader
      URL url = getClass().getClassLoader().getResource(name);
      image = url == null ? null : Toolkit.getDefaultToolkit().getImage(url);

    }

    // Toolkit.getImage loads lazily, so a non-null image here does not prove the file exists.
    if (null != image) {  // success
      cache.put(name, image);
      return image;
    } else { // failure
      return null;
    }

  }
  //
  // Load the image
  //
  // // //

  // // //
  //
  // Load image from JAR
  //
  private Image loadImageOldJava(String filename) {

    byte bytes[];
    InputStream jar;
    Image image = null;

    try {
      ClassLoader cl = getClass().getClassLoader();
      jar = cl.getResourceAsStream(filename);

      if (null == jar) {
        return null;
      }

      bytes = new byte[jar.available()];
      jar.read(bytes);
      jar.close();
      image = Toolkit.getDefaultToolkit().createImage(bytes);

    } catch (IOException e) {
      System.err.println("ImageLoader: getImageOldJava: " + e);
    }

    return image;
  }

}
