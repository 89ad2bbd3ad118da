/*
 * Launches the external 3D results viewer for the current model file. The instance run reads the
 * filename under a read lock and passes it to the static run. That method builds a command line
 * from the executable path, "-debug" when the "dev" system property exists, and "-r" with the
 * results file when that file exists. It starts the process and copies its standard output on a
 * separate thread.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import melvotra.gui.Application;

public class Behemoth extends AMerlinOp
{
   public static final UIHook UI_HOOK = new UIHook(new Behemoth(), 
        Intl.__("View 3D &Results...")
    );
    
    private static File getDefaultFile(String basePath)
    {
        // A null base path gives no default file, so no "-r" argument is added.
        if (basePath != null)
        {
            final File baseFile = new File(basePath);
            final String fileRoot = InfernoUtil.rootFn(baseFile.getPath());
            return InfernoUtil.getResultsFn(baseFile.getParentFile(), fileRoot);
        }
        return null;
    }
    
    /**
     * Adds the flag and value as a pair, and only when the named file exists.
     */
    private static void getFileArg(String argname, String argval, List<String> args)
    {
        if (argval != null)
        {
            final File file = new File(argval);
            if (file.exists())
            {
                args.add(argname);
                args.add(argval);
            }
        }
    }
    
    public Behemoth() {}
    
    public void run(MerlinApp app, MerlinData data)
    {
        String filename = null;
        data.beginRead();
        try
        {
            filename = data.filename;
        }
        finally
        {
            data.endRead();
        }
        run(filename);
    }
    
    public static void run(String basePath)
    {
        Runtime runtime = Runtime.getRuntime();
        try
        {
            List<String> args = new ArrayList<String>();
            final String behemothLoc = getBehemothLoc();
            if (behemothLoc == null)
            {
                // Thrown so a missing executable goes through the same catch as a failed launch: a
                // stack trace and no process.
                throw new IOException("Behemoth.exe not found");
            }
            args.add(behemothLoc);
            
            // Any value of the "dev" property turns on "-debug".
            if (null != System.getProperty("dev"))
            {
                args.add("-debug");
            }
            
            File resFile = getDefaultFile(basePath);
            if (resFile != null)
            {
                getFileArg("-r", resFile.getPath(), args);
            }
            
            Process p = runtime.exec(args.toArray(new String[args.size()]));
            
            // Only the child's standard output is forwarded; the pipe runs on its own thread so
            // run returns right away.
            Pipe op = new Pipe( p.getInputStream(), System.out );
            Thread thOut = new Thread(op);
            thOut.start();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Looks for Behemoth.exe in the install directory, then in its behemoth subfolder. With
     * no install directory, both paths are relative to the working
     * directory.
     */
    private static String getBehemothLoc()
    {
        String dirPrefix = "";
        String altDirPrefix = "";
        final String installDir = Application.getApp().getInstallDir();
        if (null != installDir)
        {
            // Both prefixes get the same value, so the two candidate paths differ only by the
            // "behemoth" subfolder.
            dirPrefix = installDir+File.separator;
            altDirPrefix = installDir+File.separator;
        }
        String exeLoc = dirPrefix+"Behemoth.exe";
        String altExeLoc = altDirPrefix+"behemoth"+File.separator+"Behemoth.exe";
        File exe = new File(exeLoc);
        File altExe = new File(altExeLoc);
        if (exe.exists())
            return exe.getPath();
        else if (altExe.exists())
            return altExe.getPath();
        else
        {
            // Fails only when assertions are enabled; otherwise null is returned and the caller
            // throws an IOException.
            assert false;
            return null;
        }
    }
}
