package oblatra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.JOptionPane;

/**
 * 
 * Main class, executed by the running program with the URL of the server, name of exe and proxy info
 * Params sent to the app will be
 * args[0] = full RESOURCE address
 * args[1] = Program name
 * args[2] = uncompressedsize
 * args[3] = proxy IP~Login~Password1~Password2 (Password2 May or may not be there 'depending on proxyLow')
 * 
 * 
 */
public class MainNSTD 
{
    private static AutoSplash updateForm;
    public static void main(String args[])
    {

        //Construct path of folder the application is running from (used as program path)
        final String localPath = System.getProperty("user.dir") + System.getProperty("file.separator");

        int nextIndex = 3;
        String[] proxySettings = null;
        
        
        if(args.length > 3)
        {
            String[] proxySave;
            if(args[3].contains("~"))
            {
                proxySave = args[3].split("~");
                proxySettings = new String[4];

                //Make sure no entries are null
                for(int i = 0; i < 4; i++)
                {
                    proxySettings[i] = "";
                }
                //Copy what we have
                System.arraycopy(proxySave, 0, proxySettings, 0, proxySave.length);

                nextIndex++; //Rest need to be settings not proxy settings (settings file is optional)
            }
        }
        String settingsFile = "";
        if(args.length > nextIndex)
        {
            settingsFile = args[nextIndex];
        }

        //Make GUI window
        try
        {
            updateForm = new AutoSplash(null, args[1], args[0], localPath, proxySettings, settingsFile);
            updateForm.setVisible(true);

        }
        catch(Exception exc)
        {
            JOptionPane.showMessageDialog(null, "Unable to complete Update - " + exc.getMessage(), "AutoUpdater", JOptionPane.ERROR_MESSAGE);
        }

        while (updateForm != null && updateForm.isVisible())
        {
            //Wait until the update window has closed
            java.util.concurrent.locks.LockSupport.parkNanos(100000000L); //pause so that the visibility is read again
        }
        
        //Do linux/windows check here for exe run
        try
        {
            if(!System.getProperty("os.name").equalsIgnoreCase("Linux"))
            {
                Runtime.getRuntime().exec("java -jar " + args[1] + ".jar " + settingsFile);
            }
            else
            {
                String cmd = "/usr/local/UnibaseSolutions/" +  args[1] + "/start " + settingsFile;
                Runtime.getRuntime().exec(cmd);
            }
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        
        System.exit(0);
    }


    /**
     * copies one file to the other, just copies over
     *
     * @param sourceFile src
     * @param destFile  dst
     * @throws Exception when reading or writing fails
     */
    private static void copyFile(File sourceFile, File destFile) throws Exception
    {
        FileInputStream in = null;
        FileOutputStream out = null;
        try
        {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(destFile);

            byte[] buf;
            int len;
            buf = new byte[1024000];

            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
        catch (Exception exc)
        {
            throw exc;
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
            if (out != null)
            {
                out.close();
            }
        }
    }
}
