/*
 * Keeps an in-memory TextureDB in step with a textures folder under an optional base directory.
 * Construction scans that folder and pairs each image file with an optional name.xml Properties
 * file holding default width, height and length unit. Later additions, removals and default
 * changes are written back to the folder when one exists. setTextureDB merges an incoming database
 * with a fresh rescan, favouring on-disk copies where it can, and then replaces the held database.
 * Without a directory, everything stays in memory and images load uncached from their source
 * paths.
 */
package eltabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.filechooser.FileFilter;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.texture.Texture;
import eltabex.domain.texture.TextureDB;
import eltabex.domain.texture.TextureInfo;

import melvotra.image.Image;
import melvotra.io.ExampleFileFilter;
import melvotra.units.UnitDouble;

public class TextureDBMgr
{
    private static final long serialVersionUID = 1L;

    private static final String TEX_DIR_NAME = "textures";

    private static final String INFO_EXTN = ".xml";

    /**
     * Null means there is no textures folder: getTexDir then returns null, and every write-back
     * step is skipped.
     */
    private File d_dbDir;

    /**
     * Replaced as a whole by init and setTextureDB, so a reference obtained earlier from
     * getDatabase keeps pointing at the old database.
     */
    private TextureDB d_db;

    public TextureDBMgr() {
        this(null);
    }

    public TextureDBMgr(File dbDir) {
        d_dbDir = dbDir;
        init();
    }

    /**
     * Discards any earlier d_db, starts an empty database and, when a folder is available, fills
     * it from disk.
     */
    private void init() {
        d_db = new TextureDB();
        File texDir = getTexDir();
        if (texDir != null)
            scanDir(texDir);
    }

    public TextureDB getDatabase() {
        return d_db;
    }

    /**
     * Builds new filter instances on each call. The first accepts every supported extension and
     * each of the others accepts one format; getFilenameFilter reuses them to decide which files
     * count as textures.
     */
    public FileFilter[] getFileFilters() {
        return new FileFilter[] {
             new ExampleFileFilter(new String[] {"bmp", "gif", "jpg", "jpeg", "png"},
                     "All Supported Formats"),
             new ExampleFileFilter(new String[] {"bmp"},
                     "Windows Bitmap"),
             new ExampleFileFilter(new String[] {"gif"},
                     "Graphics Interchange Format"),
             new ExampleFileFilter(new String[] {"jpg", "jpeg"},
                     "JPEG File Interchange Format"),
             new ExampleFileFilter(new String[] {"png"},
                     "Portable Network Graphics")
        };
    }

    /**
     * Passing the current database returns at once. Otherwise the method rescans disk, merges the
     * two and adopts db. dbNames is captured before the first loop, so the second loop reconciles
     * only the names db arrived with, not those copied in from disk.
     */
    public void setTextureDB(TextureDB db) {
        if (db == d_db)
            return;
        // Replaces d_db with a fresh scan of the folder, so the merge below compares against what
        // is on disk.
        init();
        ArrayList<String> dbNames = new ArrayList<String>(db.names());
        // copy any missing texture or missing defaults from d_db to db
        for (String name : d_db.names()) {
            Texture otherTex = db.getTexture(name);
            TextureInfo otherTi = db.getDefaultInfo(name);
            if (otherTex == null)
                db.setTexture(name, d_db.getTexture(name));
            if (otherTi == null)
                db.setDefaultInfo(name, d_db.getDefaultInfo(name));
        }
        // now reconcile the textures that came with db against our texture db
        for (String name : dbNames) {
            // thisTex is the copy from the rescan. It replaces the incoming texture when the
            // incoming image is cached, ours is not and both report the same size, or when the
            // incoming texture is invalid. Example: an incoming cached buffer of capacity 4096 set
            // against our 4096-byte file means ours is used.
            Texture thisTex = d_db.getTexture(name);
            Texture otherTex = db.getTexture(name);
            TextureInfo otherTi = db.getDefaultInfo(name);
            assert (otherTex != null);
            if (otherTi == null) {
                otherTi = new TextureInfo(name);
                db.setDefaultInfo(name, otherTi);
            }
            File dbDir = getTexDir();
            // A texture that is not yet on disk is saved into the folder and reloaded uncached
            // from there, and its defaults are written. If the save fails, db keeps the incoming
            // texture and nothing is written.
            if (dbDir != null && thisTex == null) {
                // copy image to disk, so we can cache it
                File dest = new File(dbDir, name);
                if (otherTex.getImage().save(dest.getAbsolutePath())) {
                    Image newimg = Image.loadUncached(dest.getAbsolutePath());
                    Texture newTex = new Texture(name, newimg);
                    db.setTexture(name, newTex);
                    // save current defaults, whether or not we need to
                    store(dbDir, name, otherTi);
                }
            } else if ((thisTex != null && !thisTex.getImage().isCached() &&
                    otherTex.getImage().isCached() &&
                    sudoCompare(thisTex.getImage(), otherTex.getImage()))
                    || (thisTex != null && !otherTex.isValid()) ) {
                // use our own copy when the images appear identical or the other one is invalid
                db.setTexture(name, thisTex);
            }
        }
        d_db = db;
    }


    // compares 2 images by their data size only
    private static boolean sudoCompare(Image img1, Image img2) {
        // Example: a cached buffer of capacity 1200 and a 1200-byte file match. A file that cannot
        // be read measures 0 and so matches any other image of size 0.
        if (size(img1) == size(img2))
            return true;
        else
            return false;
    }

    /**
     * A cached image is measured by its buffer capacity, any other by the length of its file on
     * disk. Any failure while opening the file gives 0.
     */
    private static long size(Image image) {
        if (image.isCached()) {
            return image.getBuffer().capacity();
        } else {
        File f = new File(image.getFilename());
        try (FileInputStream is = new FileInputStream(f)) {
            return is.getChannel().size();
        } catch (Exception e) {
            return 0;
        }
        }
    }

    /**
     * Returns null without a base directory. Otherwise it makes sure base/textures is a directory,
     * deleting a plain file of that name first. Callers invoke it repeatedly, so the folder is
     * recreated if it is removed between calls.
     */
    public File getTexDir() {
        if (d_dbDir == null)
            return null;
        File texDir = new File(d_dbDir, TEX_DIR_NAME);
        if (!texDir.isDirectory()) {
            if (texDir.exists())
                texDir.delete();
            texDir.mkdir();
        }
        return texDir;
    }

    /**
     * Clears the texture from each surface of the application's model whose info carries this ID,
     * deletes the image and its .xml from the folder, then drops the texture and its defaults from
     * the database. Returns the number of surfaces cleared, which is 0 when none used it.
     */
    public int remove(String id) {
        int i = 0;
        // must get rid of any references to this texture info
        EltaBex pySim = EltaBex.getApp_2();
        PyroMod pyMod = pySim.getMediator();
        for (Surface s : pyMod.getSurfaceMgr()) {
            TextureInfo ti = s.getTextureInfo();
            if (ti != null && ti.getTexID().equals(id)) {
                s.setTexture(null);
                i++;
            }
        }
        File texFile = getTexFile(id);
        File propsFile = getPropsFile(id);
        if (texFile != null)
            texFile.delete();
        if (propsFile != null)
            propsFile.delete();

        d_db.removeDefaultInfo(id);
        d_db.removeTexture(id);

        return i;
    }

    /**
     * Stores the info and, when a folder exists, rewrites name.xml from what the database now
     * holds, even if nothing changed.
     */
    public void setDefaultInfo(String texname, TextureInfo defaultInfo) {
        d_db.setDefaultInfo(texname, defaultInfo);

        File dbdir = getTexDir();
        /* save defaults, whether or not we need to, if we can */
        if (dbdir != null)
            store(dbdir, texname);

    }

    /**
     * Membership is decided by file name alone, so files with the same name in different folders
     * count as the same texture.
     */
    public boolean contains(File src) {
        String destName = src.getName();
        return d_db.names().contains(destName);
    }

    /**
     * Returns the existing defaults, without reloading, when the file name is already known.
     * Otherwise the image is loaded, saved into the folder and reloaded uncached from that copy.
     * If loading or saving fails, or there is no folder, it is loaded uncached straight from src.
     * The new texture gets fresh default info, which setDefaultInfo also writes to disk.
     */
    public TextureInfo addToDB(File src) throws IOException {
        String destName = src.getName();
        if (d_db.names().contains(destName)) {
            return d_db.getDefaultInfo(destName);
        } else {
            // need to copy texture to db
            TextureInfo texInfo = new TextureInfo(destName);

            // copy image to disk, so we can cache it
            File texDir = getTexDir();
            Image img;
            if (texDir != null) {
                File dest = new File(getTexDir(), destName);
                Image tempimg = Image.load(src.getAbsolutePath());
                if (tempimg != null && tempimg.save(dest.getAbsolutePath()))
                    img = Image.loadUncached(dest.getAbsolutePath());
                else
                    img = Image
                            .loadUncached(src.getAbsolutePath()); // non-cached image as last ditch
            } else
                img = Image.loadUncached(src.getAbsolutePath());

            Texture tex = new Texture(destName, img);
            d_db.setTexture(destName, tex);
            setDefaultInfo(destName, texInfo);
            return texInfo;
        }
    }

    // ********************** FILE UTILS ***************************************************************

    private File getTexFile(String texName) {
        File texdir = getTexDir();
        return (texdir == null) ? null : new File(texdir, texName);

    }

    private File getPropsFile(String texName) {
        File texdir = getTexDir();
        if (texdir == null)
            return null;
        return getPropsFile(texdir, texName);
    }

    private static File getPropsFile(File texDir, String texName) {
        String fileName = texName + INFO_EXTN;
        return new File(texDir, fileName);
    }

    private void store(File texDir, String texName) {
        TextureInfo ti = d_db.getDefaultInfo(texName);
        store(texDir, texName, ti);
    }
    /**
     * Writes width and height as plain numbers in the width's unit and records that unit as a
     * code. Example: width 2 m and height 1.5 m give width=2.0, height=1.5, length_unit=0. A unit
     * other than metres or feet throws from setLenUnit before any file is opened; write failures
     * are printed and otherwise ignored.
     */
    private static void store(File texDir, String texName, TextureInfo ti) {
        System.out.print("storing defaults for \"" + texName + "\"...");
        TexturePrefs tp = new TexturePrefs();

        UnitDouble tWid = ti.getWidth();
        UnitDouble tHt = ti.getHeight();
        Unit u = tWid.getUnit();
        tp.setLenUnit(tWid.getUnit());
        tp.setProperty(TexturePrefs.KEY_WID, Double.toString(tWid.getValue(u)));
        tp.setProperty(TexturePrefs.KEY_HT, Double.toString(tHt.getValue(u)));

        try {
            File f =  getPropsFile(texDir, texName);
            try (FileOutputStream fos = new FileOutputStream(f)) {
                tp.storeToXML(fos, texName);
            }
            System.out.println("done");
        } catch (IOException e) {
            System.out.println("failed");
            e.printStackTrace();
        }
    }

    /**
     * Holds a texture's .xml defaults, storing the length unit as a numeric code: 0 for metres, 1
     * for feet.
     */
    private static class TexturePrefs
    extends Properties {
        public static final int UNIT_METERS = 0;
        public static final int UNIT_FEET = 1;

        private static final String KEY_WID = "width";
        private static final String KEY_HT = "height";
        private static final String KEY_UNITS = "length_unit";

        /**
         * Returns defVal when the key is absent; a value that is present but not numeric throws
         * NumberFormatException.
         */
        public double getDouble(String key, double defVal) {
            String prop = getProperty(key);
            if (prop != null) {
                return Double.parseDouble(getProperty(key));
            } else {
                return defVal;
            }
        }

        /**
         * Only metres and feet are accepted; any other unit throws IllegalArgumentException, which
         * store does not catch.
         */
        public void setLenUnit(Unit u) {
            Unit m = SI.METER;
            Unit ft = NonSI.FOOT;
            if (m.equals(u))
                setProperty(KEY_UNITS, Integer.toString(UNIT_METERS));
            else if (ft.equals(u))
                setProperty(KEY_UNITS, Integer.toString(UNIT_FEET));
            else
                throw new IllegalArgumentException(u.toString());
        }

        /**
         * Returns null when the code is missing or unrecognised.
         */
        public Unit getLenUnit() {
            String prop = getProperty(KEY_UNITS);
            if (prop != null && prop.equals(Integer.toString(UNIT_METERS)))
                return SI.METER;
            else if (prop != null && prop.equals(Integer.toString(UNIT_FEET)))
                return NonSI.FOOT;
            else
                return null;
        }
    }

     public FilenameFilter getFilenameFilter() {
         // reuse the file chooser filters to decide which files are textures
         final FileFilter[] filters = getFileFilters();
         return new FilenameFilter() {
             @Override
             public boolean accept(File dir, String name) {
                 // Each candidate is tested as dir/name against every chooser filter, so the
                 // accepted set follows getFileFilters.
                 File file = new File(dir, name);
                 for (FileFilter filter : filters)
                     if (filter.accept(file))
                         return true;
                 return false;
             }
         };
     }

     /**
      * Registers every image file in the folder. A texture with a readable name.xml takes its
      * width, height and unit from that file, with width and height defaulting to 1. A texture
      * whose .xml is missing or unreadable gets fresh info, which setDefaultInfo writes back as a
      * new .xml.
      */
     private void scanDir(File texDir) {
         File[] texFn = texDir.listFiles(getFilenameFilter());
         String[] names = new String[texFn.length];
         for (int i=0; i<texFn.length; i++) {
             String texFile = texFn[i].getAbsolutePath();
             names[i] = texFn[i].getName();
            String texID = texFn[i].getName();
            Texture tex = new Texture(texID, Image.loadUncached(texFile));
             File infoFile = new File(texDir, names[i] + INFO_EXTN);
             if (infoFile.exists()) {
                 TexturePrefs tp = new TexturePrefs();
                 try (FileInputStream fis = new FileInputStream(infoFile)) {
                     tp.loadFromXML(fis);
                 } catch (IOException e) {
                     e.printStackTrace();
                     tp = null;
                 }
                 // tp is null only after a read failure, which leaves this texture to the
                 // fresh-info branch below.
                 if (tp != null) {
                     TextureInfo texInfo = new TextureInfo(texID);
                     Unit lenU = tp.getLenUnit();
                     double wid = tp.getDouble(TexturePrefs.KEY_WID, 1.f);
                     double ht = tp.getDouble(TexturePrefs.KEY_HT, 1.f);
                     texInfo.setWidth(new UnitDouble(wid, lenU));
                     texInfo.setHeight(new UnitDouble(ht, lenU));
                     d_db.setTexture(texID, tex);
                     d_db.setDefaultInfo(texID, texInfo);
                 }
             }
             // Reached for textures not registered above, meaning there was no info file or it
             // failed to load.
             if (!d_db.names().contains(texID)) {
                // create info
                TextureInfo texInfo = new TextureInfo(texID);
                d_db.setTexture(texID, tex);
                setDefaultInfo(texID, texInfo);
             }
         }
     }
}
