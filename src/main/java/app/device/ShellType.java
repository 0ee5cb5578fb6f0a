package app.device;

/*
 * Type of shell (user or super user).
 */
public enum ShellType {
  /**
   * Each constant's first value is the binary that ShellExec starts.
   */
  USER("sh", "User"),
  ROOT("su", "Root");

  public final String binary;
  public final String label;

  private ShellType(String binary, String label) {
    this.binary = binary;
    this.label = label;
  }
}
