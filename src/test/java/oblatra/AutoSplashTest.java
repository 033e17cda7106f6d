package oblatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import UNIBASE_UPDATER.Main;

/**
 * 
 * Runs updates through AutoSplash, as MainNSTD does, against a local server that serves a folder;
 * the same server stands in for a proxy when the address it is asked for is absolute
 * 
 */
public class AutoSplashTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    private File site;
    private File program;
    private String base;

    /**
     * Serves a temporary site holding an update of two files, one in a sub-folder
     */
    @Before
    public void startServer() throws Exception
    {
        site = tmp.newFolder("site");
        program = tmp.newFolder("program");
        write(site, "update.xml", "<update><version>1.3</version><file>app.jar</file><file>lib/notes.txt</file></update>");
        write(site, "app.jar", "new program");
        write(site, "lib/notes.txt", "new notes");
        write(program, "app.jar", "old program");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            //Record the address asked for and the proxy login sent
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
            File file = new File(site, exchange.getRequestURI().getPath());
            if (file.isFile())
            {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            else
            {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Stops the server
     */
    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test(timeout = 30000)
    public void updateInstallsEachServedFile() throws Exception
    {
        //A program jar in the working folder, as the splash would start it
        File jar = new File("unijack.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Started.class.getName());
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, Started.class.getProtectionDomain().getCodeSource().getLocation().toString());
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        try
        {
            update(base + "update.xml", null);
            ProcessHandle.current().children().forEach(p -> p.onExit().join());
        }
        finally
        {
            jar.delete();
        }
        assertInstalled();
        assertFalse("the splash started the program, which MainNSTD starts after it", new File(program, "started").exists());
    }

    @Test(timeout = 30000)
    public void updateGoesThroughProxyWithLogin() throws Exception
    {
        update("http://updates.invalid/update.xml", new String[] {"127.0.0.1:" + server.getAddress().getPort(), "user", "secret", ""});
        assertInstalled();
        String login = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes("UTF-8"));
        assertEquals(List.of("http://updates.invalid/update.xml " + login, "http://updates.invalid/app.jar " + login,
                "http://updates.invalid/lib/notes.txt " + login), requests);
    }

    @Test(expected = ConnectException.class)
    public void unreachableDescriptionStopsTheUpdate() throws Exception
    {
        new AutoSplash(null, "Unijack", "http://127.0.0.1:1/update.xml", program.getPath(), null, "");
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileThrows() throws Exception
    {
        write(site, "update.xml", "<update><version>1.4</version><file>gone.txt</file></update>");
        Main.readXML(base + "update.xml", null);
        Main.getFiles(base + "update.xml", tmp.newFolder("update").getPath(), null);
    }

    @Test
    public void noLoginSendsNoProxyHeader() throws Exception
    {
        Main.readXML("http://updates.invalid/update.xml", new String[] {"127.0.0.1:" + server.getAddress().getPort(), "", "", ""});
        assertEquals("1.3", Main.getLatestVersion());
        assertEquals(List.of("http://updates.invalid/update.xml null"), requests);
    }

    /**
     * Runs an update into the program folder and waits until its window hides
     */
    private void update(String address, String[] proxySettings) throws Exception
    {
        AutoSplash splash = new AutoSplash(null, "Unijack", address, program.getPath() + File.separator, proxySettings,
                new File(program, "started").getPath());
        Thread.sleep(1000); //the window may be shown after a fast update has ended
        splash.setVisible(true);
        while (splash.isVisible())
        {
            Thread.sleep(50);
        }
    }

    /**
     * Checks that the served files stand in the program folder
     */
    private void assertInstalled() throws Exception
    {
        assertEquals("new program", Files.readString(new File(program, "app.jar").toPath()));
        assertEquals("new notes", Files.readString(new File(program, "lib/notes.txt").toPath()));
    }

    /**
     * Stand-in for the updated program: writes the file named by its first argument
     */
    public static class Started
    {
        /**
         * Notes the start
         */
        public static void main(String[] args) throws Exception
        {
            Files.writeString(Path.of(args[0]), "started");
        }
    }

    /**
     * Writes a text file, making its folders
     */
    private static void write(File folder, String name, String text) throws Exception
    {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
