package nextapp.fx.mu.ui;

public final class BuildConfig {
}
