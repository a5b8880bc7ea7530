/*
 * A plain holder pairing a string key with a string value.
 */
package solvotix.tsweb.juergenwagner.disk.files;

public final class KeyValue
{
    public String key;
    public String value;
}
