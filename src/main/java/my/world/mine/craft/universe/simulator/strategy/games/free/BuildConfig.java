package my.world.mine.craft.universe.simulator.strategy.games.free;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "my.world.mine.craft.universe.simulator.strategy.games.free";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.11.0";
  public static final int VERSION_CODE = 232620358;
}
