/*
 * Static settings and values shared across the program; SyncThread sends hardwareCode, timeB and
 * timeC as request headers.
 */
package unnamed;

public final class SyncState {

  public static byte language;
  public static byte timeZone;
  public static long timeA;
  public static byte flagC;
  public static int hardwareCode;
  public static long timeB;
  public static long timeC;
  public static byte summerTime;
}
