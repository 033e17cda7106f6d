package UNIBASE_UPDATER;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import utils.DownloadEvent;
import utils.IDownloadListener;

/**
 * 
 * Reads the update description from the server, downloads the files it lists into the
 * update folder and installs them into the program folder
 * 
 */
public class Main
{
    private static String latestVersion = "";
    private static final List<String> files = new ArrayList<String>();
    private static final List<IDownloadListener> listeners = new ArrayList<IDownloadListener>();

    /**
     * Reads the update description at remotePath: the version and the files of the update
     */
    public static void readXML(String remotePath, String[] proxySettings) throws Exception
    {
        Document doc;
        try (InputStream in = open(new URL(remotePath), proxySettings).getInputStream())
        {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        latestVersion = doc.getElementsByTagName("version").item(0).getTextContent().trim();
        files.clear();
        NodeList list = doc.getElementsByTagName("file");
        for (int i = 0; i < list.getLength(); i++)
        {
            files.add(list.item(i).getTextContent().trim());
        }
    }

    /**
     * Returns the version read from the update description
     */
    public static String getLatestVersion()
    {
        return latestVersion;
    }

    /**
     * Adds a listener that is told of each download's progress
     */
    public static void addDownloadEventListener(IDownloadListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Downloads each file of the update, relative to remotePath, into updatePath
     */
    public static void getFiles(String remotePath, String updatePath, String[] proxySettings) throws Exception
    {
        for (String name : files)
        {
            URLConnection conn = open(new URL(new URL(remotePath), name), proxySettings);
            File target = new File(updatePath, name);
            target.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target))
            {
                long total = conn.getContentLengthLong();
                long done = 0;
                fire(new DownloadEvent(0, name, done, total));
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                    done += len;
                    fire(new DownloadEvent(1, name, done, total));
                }
                fire(new DownloadEvent(2, name, done, total));
            }
        }
    }

    /**
     * Installs each downloaded file from updatePath into localPath, replacing the old one
     */
    public static void copyFiles(String updatePath, String localPath) throws Exception
    {
        for (String name : files)
        {
            File target = new File(localPath, name);
            target.getParentFile().mkdirs();
            Files.copy(new File(updatePath, name).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Tells every listener of the event
     */
    private static void fire(DownloadEvent event)
    {
        for (IDownloadListener listener : listeners)
        {
            listener.downloadEventOccured(event);
        }
    }

    /**
     * Opens the address, through the proxy host:port~login~password when one is given
     */
    private static URLConnection open(URL url, String[] proxySettings) throws Exception
    {
        if (proxySettings == null)
        {
            return url.openConnection();
        }
        int colon = proxySettings[0].lastIndexOf(':');
        InetSocketAddress address = new InetSocketAddress(proxySettings[0].substring(0, colon),
                Integer.parseInt(proxySettings[0].substring(colon + 1)));
        URLConnection conn = url.openConnection(new Proxy(Proxy.Type.HTTP, address));
        if (!proxySettings[1].isEmpty())
        {
            String login = proxySettings[1] + ":" + proxySettings[2];
            conn.setRequestProperty("Proxy-Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        }
        return conn;
    }
}
