package utils;

/**
 * 
 * Receives the events of a download: started, progress and completed
 * 
 */
public interface IDownloadListener
{
    /**
     * Called for each event of a download
     */
    void downloadEventOccured(DownloadEvent e);
}
