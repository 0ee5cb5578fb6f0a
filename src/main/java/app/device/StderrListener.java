package app.device;

import java.io.IOException;

/*
 * Listens to stderr stream being printed from {@link ShellExec}.
 */
public interface StderrListener {
  /**
   * This is called once with all collected stderr text, which is not empty.
   */
  public void onOutput(String message) throws IOException;
}
