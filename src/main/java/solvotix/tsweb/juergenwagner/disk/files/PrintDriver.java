/*
 * Abstract base for print drivers: subclasses implement page output, data writing and reading,
 * option queries, reset and finish. The base class itself keeps a status code, a label, a version
 * and a property map that starts empty. getStatus simply returns the stored status field.
 */
package solvotix.tsweb.juergenwagner.disk.files;

import java.util.HashMap;
import java.util.Map;

public abstract class PrintDriver
{
    public int status;
    public String label;
    public String version;
    public Map properties;
    
    public PrintDriver() {
        this.properties = new HashMap();
    }
    
    public abstract int printPage(final int p0, final int p1, final int p2, final int p3, final int[] p4, final String p5);
    
    public abstract int writeData(final int p0, final byte[] p1, final int p2, final int p3, final int[] p4);
    
    public abstract int readData(final int p0, final byte[] p1, final int p2, final int p3, final int[] p4);
    
    public abstract int queryOption(final int p0);
    
    public int getStatus() {
        return this.status;
    }
    
    public abstract void reset();
    
    public abstract void finish();
    
    protected abstract Map getProperties();
}
