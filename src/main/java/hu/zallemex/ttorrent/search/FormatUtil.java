/*
 * Turns a byte count into a short readable size using 1024-based units, with one decimal above
 * plain bytes.
 */
package hu.zallemex.ttorrent.search;

public class FormatUtil {

    /**
     * Example: 1536 gives 1536 / 1024f = 1.5, so "1.5 kB"; negative counts fall into the first
     * branch.
     */
    public static String formatBytes(long bytes){
        if (bytes < 1024){
            return String.format("%d B", bytes);
        } else if (bytes < 1024*1024){
            return String.format("%.1f kB", bytes / 1024f);
        } else if (bytes < 1024*1024*1024){
            return String.format("%.1f MB", bytes / (1024f*1024));
        } else {
            return String.format("%.1f GB", bytes / (1024f*1024*1024));
        }
    }
}
