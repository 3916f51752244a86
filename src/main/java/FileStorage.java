import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Handles the external file storage.
 *
 * The data used by this application is stored in an own folder
 * on the file system. This class handles the access to those files.
 */
public final class FileStorage {

  // The singleton instance.
  private static FileStorage instance = new FileStorage();

  /**
   * The root path of the file storage (initial folder where the data is saved).
   */
  public String rootPath = null;

  /**
   * Get a instance of this file storage
   */
  public static FileStorage getInstance() {
    return instance;
  }

  /**
   * Returns all possible roots of the file system
   */
  public static String[] listRoots() {
    String root;
    Vector vector = new Vector();

    //listRoots returns an enumeration of the file system roots
    Enumeration enumeration = FileSystemRegistry.listRoots();
    // Every root is copied in order; the result is an empty array when there are none.
    do {
      if (!enumeration.hasMoreElements()) {
        break;
      }
      root = (String) enumeration.nextElement();
      vector.addElement(root); //add file system root to vector
    } while (true);
    String roots[] = new String[vector.size()];
    vector.copyInto(roots);//copy vector into string array
    return roots;
  }

  /**
   * Singleton, private constructor, use {@link FileStorage#getInstance()}
   * to get the singleton instance of this class
   */
  private FileStorage() {
  }

  /**
   * Writes a new file into the data directory.
   *
   * @param fileName name of the file inside the data directory
   * @param gpxContent the content of the file
   * @throws IOException if the file exists, is a directory, or cannot be written
   */
  public void writeFile(String fileName, String gpxContent) throws IOException {
    // No separator is added after rootPath, so it must end with '/'.
    FileConnection fc = (FileConnection) Connector.open(
            "file:///" + rootPath + "navigami/" + fileName);
    // Existing files are never overwritten; this throws instead.
    if (fc.exists()) {
      if (fc.isDirectory()) {
        throw new IOException("File is a directory!");
      }
      throw new IOException("File exists!");
    }
    System.out.println("Write File: " + fc.getURL());
    try {
      // Any create failure is treated as a missing directory and retried once. If ensureDirectory
      // does nothing because rootPath is null, the second create's exception propagates.
      fc.create();
    } catch (IOException e1) {
      // create the directory and try again
      ensureDirectory();
      fc.create();
    }
    OutputStream os = fc.openOutputStream();
    // getBytes() encodes with the platform default charset.
    os.write(gpxContent.getBytes());
    os.close();
    fc.close();
  }

  private void ensureDirectory() throws IOException {
    // With no root chosen, no directory is created.
    if (rootPath == null) {
      return;
    }
    FileConnection fc = (FileConnection) Connector.open(
            "file:///" + rootPath + "navigami/");
    if (!fc.exists()) {
      fc.mkdir();
    }
    fc.close();
  }

}
