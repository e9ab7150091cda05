/*
 * Plain mutable holder for three int counts and two long times.
 */
package app.render;

public final class Counters {
    public int countA;
    public int countB;
    public int countC;
    public long timeA;
    public long timeB;
}
