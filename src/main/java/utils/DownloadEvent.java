package utils;

/**
 * 
 * One event of a file download, type 0 = started, 1 = progress, 2 = completed
 * 
 */
public class DownloadEvent
{
    private final int type;
    private final String fileName;
    private final long alreadyDownloaded;
    private final long totalSize;

    /**
     * Makes an event for the given file, with the bytes downloaded so far and the file's size
     */
    public DownloadEvent(int type, String fileName, long alreadyDownloaded, long totalSize)
    {
        this.type = type;
        this.fileName = fileName;
        this.alreadyDownloaded = alreadyDownloaded;
        this.totalSize = totalSize;
    }

    /**
     * Returns the type, 0 = started, 1 = progress, 2 = completed
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the name of the file being downloaded
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * Returns the bytes downloaded so far
     */
    public long getAlreadyDownloaded()
    {
        return alreadyDownloaded;
    }

    /**
     * Returns the size of the whole file
     */
    public long getTotalSize()
    {
        return totalSize;
    }
}
