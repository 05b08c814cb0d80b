package io.lastcrash.sdk;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.time.Duration;

/**
 * Stateless static helpers. Each method only forwards to the named JDK constructor or factory,
 * adding no checks.
 */
public final class ApiModelHelper {

  /**
   * Create a {@link FileSystemException} with the supplied message.
   */
  public static FileSystemException newFileSystemException(String message) {
    return new FileSystemException(message);
  }

  /**
   * Create a {@link FileSystemLoopException} with the supplied message.
   */
  public static FileSystemLoopException newFileSystemLoopException(String message) {
    return new FileSystemLoopException(message);
  }

  /**
   * Creates a {@link java.time.Duration} from milliseconds, equivalent to {@code
   * Duration.ofMillis(long)}.
   */
  public static Duration durationOfMillis(long millis) {
    return Duration.ofMillis(millis);
  }

  /**
   * Does nothing.
   */
  public static void noop() {
  }
}
