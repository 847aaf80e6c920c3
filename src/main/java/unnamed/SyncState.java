package unnamed;

public final class SyncState {

  public static byte flagA;
  public static byte flagB;
  public static long timeA;
  public static byte flagC;
  public static int hardwareCode;
  public static long timeB;
  public static long timeC;
  public static byte flagD;
}
