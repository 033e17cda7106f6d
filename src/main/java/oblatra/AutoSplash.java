/*
 * Shows an undecorated splash window that downloads an update and installs it while reporting
 * progress. The constructor reads the update list through Main, builds and centres the window,
 * prepares a dated download folder under the local path, and hands off to performUpdate.
 * performUpdate only prepares a worker thread; the thread starts when the window opens. The worker
 * registers a download listener, then runs Main.getFiles and Main.copyFiles. In every case it
 * finally hides the window, which ends the wait loop in MainNSTD.main so the updated program can
 * be launched.
 */
package oblatra;

import UNIBASE_UPDATER.Main;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import utils.DownloadEvent;
import utils.IDownloadListener;

/**
 * 
 * Could be considered the main splash form.  Handles all GUI stuff, workspace is created in here
 * as are the progress updaters
 * 
 * 
 */
public class AutoSplash extends JFrame 
{

    /**
     * Static and lowercased in the constructor before initComponents runs, because initComponents
     * loads the icon named after it.
     */
    private static String programName = null;
    private static String settingsFile = "";

    /**
     * Basic constructor, receives the location of the files to update
     */
    public AutoSplash(final Frame parent, String progName, String remotePath, String localPath, String[] proxySettings, String settingsxml) throws Exception 
    {
        setTitle(progName); //Set form name
        // This must stay above initComponents; otherwise the icon lookup at that point would use a
        // null name.
        programName = progName.toLowerCase();
        settingsFile = settingsxml;

        initComponents();
        // This fills Main's update data before getLatestVersion is read on the next line.
        Main.readXML(remotePath, proxySettings); //reading in the required updates

        //Setting labels to correct values
        programText.setText("<html>Updating To...<br></br>" + progName + " " + Main.getLatestVersion() + "</html>");
        
        // pack has to come first, because center works from getWidth and getHeight, which are only
        // the real size once the window is packed.
        pack();
        center();

        //Try to remove an update folder left over from an earlier run
        File updatePath = new File(localPath + System.getProperty("file.separator") 
                + "update_" + getDateTime() + System.getProperty("file.separator"));

        // This runs only when the same day's folder already exists, so each run on one day reuses
        // the one folder name.
        if(updatePath.exists())
        {
            updatePath.delete();
        }

        //Do the updating
        updatePath.mkdirs();

        // getPath drops the trailing separator, so it is added again before the path is passed on
        // as a folder prefix.
        performUpdate(localPath, remotePath, proxySettings, updatePath.getPath() + System.getProperty("file.separator"));

    }

    /**
     * Updates the elements of the progress bar, it needs value (To show progress)
     * and progString (To show whats going on)
     */
    private void updateProgress(int prog, final String progString)
    {
        //Swing components are changed on the event thread
        SwingUtilities.invokeLater(() ->
        {
            // Called from the worker thread, so the new values are posted to the event thread
            // instead of being set directly.
            progressBar.setValue(prog);
            progressLabel.setText(progString);
        });
    }

    /**
     * Centres the frame on the screen.
     */
    private void center()
    {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Point center = ge.getCenterPoint();
        // For a screen centre of (960, 540) and a 383 by 285 frame, x = 960 - 191 = 769 and y =
        // 540 - 142 = 398.
        int x = center.x - (getWidth() / 2);
        int y = center.y - (getHeight()/2);
        setLocation(x, y);
        validate();
    }

    /**
     * Returns the current date in yyyyMMdd format
     */
    private String getDateTime()
    {
        //Used to name the update folder
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        return dateFormat.format(date);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() 
    {
        mainPanel = new JPanel();
        progressBar = new JProgressBar();
        programIcon = new JLabel();
        programText = new JLabel();
        progressLabel = new JLabel();
        picUnibase = new JLabel();
        picBackground = new JLabel();

        // Undecorated, so there is no title bar; the window closes only when performUpdate hides
        // it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setUndecorated(true);

        mainPanel.setBackground(new Color(255, 255, 255));
        // With no layout manager, every child is placed by its setBounds call. Swing paints
        // earlier-added children above later ones, so the background is added last to sit behind
        // the rest.
        mainPanel.setLayout(null);

        progressBar.setOpaque(true);

        progressBar.setStringPainted(true);
        mainPanel.add(progressBar);
        progressBar.setBounds(10, 230, 360, 19);
        mainPanel.add(programIcon);
        programIcon.setBounds(10, 10, 150, 140);
        System.out.println("Trying to get resource " + programName + ".png");
        // The resource is looked up relative to this class's package, so each program needs a
        // matching lowercase png beside it.
        programIcon.setIcon(new ImageIcon(getClass().getResource(programName + ".png")));

        programText.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 18));
        programText.setForeground(new Color(255, 255, 255));
        // Placeholder text only; the constructor replaces it once Main.readXML has given the
        // latest version.
        programText.setText("<html>Updating to...<br>Unijack v1.2</html>");
        mainPanel.add(programText);
        programText.setBounds(190, 20, 160, 140);

        progressLabel.setForeground(new Color(255, 255, 255));
        progressLabel.setText("Starting update...");
        mainPanel.add(progressLabel);
        progressLabel.setBounds(10, 250, 360, 14);

        picUnibase.setBackground(new Color(255, 255, 255));
        picUnibase.setIcon(new ImageIcon(getClass().getResource("unibase.png")));
        mainPanel.add(picUnibase);
        picUnibase.setBounds(90, 50, 340, 250);

        picBackground.setIcon(new ImageIcon(getClass().getResource("blueBackround.jpg")));
        mainPanel.add(picBackground);
        picBackground.setBounds(-3, 0, 390, 290);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Gives the content pane a preferred size of 383 by 285, which the pack calls use to size
        // the window.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE)
        );

        pack();
    }
    /**
     * Builds the worker and attaches it to windowOpened, but starts nothing itself.
     */
    private void performUpdate(String localPath, String remotePath, String[] proxySettings, String updatePath)
    {
        Thread thread;
        thread = new Thread(new Runnable() 
        {
            public void run() 
            {
                try
                {
                    // Registered before getFiles runs, so every event from the download reaches
                    // the bar and label.
                    Main.addDownloadEventListener(new IDownloadListener() 
                    {
                        public void downloadEventOccured(DownloadEvent e) 
                        {
                            //Swing components are changed on the event thread
                            SwingUtilities.invokeLater(() ->
                            {
                                int type = e.getType();
                                //0 = started, 1 = progress, 2 = completed
                                if(type == 0)
                                {
                                    progressLabel.setText("Downloading - " + e.getFileName());
                                }
                                else if(type == 1)
                                {
                                    double dprogress = e.getAlreadyDownloaded();
                                    // Example: 250 of 1000 bytes gives 0.25 × 100 = 25.0, shown as
                                    // 25. The bar's default model keeps any value within 0 to 100.
                                    double newprogress = (dprogress / e.getTotalSize())*100;
                                    progressBar.setValue((int)newprogress);
                                    progressBar.invalidate();
                                }
                                else if(type == 2)
                                {
                                    progressBar.setValue(100);
                                    // Appends to the label set by the last start event, giving
                                    // "Downloading - name Complete".
                                    progressLabel.setText(progressLabel.getText() + " Complete");
                                }
                            });
                        
                        }
                    });                   
                    // Files go to the dated folder first, and only once every download returns
                    // does copyFiles move them into the local path.
                    Main.getFiles(remotePath, updatePath, proxySettings);
                    updateProgress(0, "Installing Updates...");
                    Main.copyFiles(updatePath, localPath); //Run through files doing updates!
                    // Not reached if getFiles or copyFiles throws; the catch then shows the
                    // exception message instead.
                    updateProgress(100, "Update Complete.");
                }
                catch(Exception e)
                {
                    
                    JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
                finally
                {
                    //MainNSTD starts the program once this window has closed
                    setFrameVisible(false);
                }
            }
        });
        //Start once the window is shown, so that the update's end hides a window that is open
        addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
                thread.start();
            }
        });
    }
    private void setFrameVisible(boolean b)
    {
        setVisible(b);
    }
    // Variables declaration
    private JLabel picBackground;
    private JLabel picUnibase;
    private JLabel programIcon;
    private JLabel programText;
    private JPanel mainPanel;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    // End of variables declaration
}
